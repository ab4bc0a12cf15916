/*
 * Models the version-check response: a result code, separate version strings for html courseware
 * and exercise data, an exercise update time, and two download lists. Each list entry is a name
 * plus a downloadPath. The exercise entry type adds nothing to the html one, so both lists hold
 * the same shape under different element types. The lists stay null until set, so check them
 * before iterating.
 */
package com.galvanor.YFJYStudentWeb.db;

import java.util.List;

/**
 * 课件版本检查的返回结果
 */
public class CheckVersionBean {

    /**
     * Response status code; this class gives no meaning to its values.
     */
    private int code;
    private String htmlVersion;
    private String exerciseVersion;
    private String exerciseUpdateTime;
    /**
     * The getter returns the same list object that was set, not a copy, and returns null if none
     * was set.
     */
    private List<HtmlUrlListEntity> htmlUrlList;
    private List<ExerciseUrlListEntity> exerciseUrlList;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getHtmlVersion() {
        return htmlVersion;
    }

    public void setHtmlVersion(String htmlVersion) {
        this.htmlVersion = htmlVersion;
    }

    public String getExerciseVersion() {
        return exerciseVersion;
    }

    public void setExerciseVersion(String exerciseVersion) {
        this.exerciseVersion = exerciseVersion;
    }

    public String getExerciseUpdateTime() {
        return exerciseUpdateTime;
    }

    public void setExerciseUpdateTime(String exerciseUpdateTime) {
        this.exerciseUpdateTime = exerciseUpdateTime;
    }

    public List<HtmlUrlListEntity> getHtmlUrlList() {
        return htmlUrlList;
    }

    public void setHtmlUrlList(List<HtmlUrlListEntity> htmlUrlList) {
        this.htmlUrlList = htmlUrlList;
    }

    public List<ExerciseUrlListEntity> getExerciseUrlList() {
        return exerciseUrlList;
    }

    public void setExerciseUrlList(List<ExerciseUrlListEntity> exerciseUrlList) {
        this.exerciseUrlList = exerciseUrlList;
    }

    /**
     * html课件包的下载信息
     */
    public static class HtmlUrlListEntity {
        private String downloadPath;
        private String name;

        public String getDownloadPath() {
            return downloadPath;
        }

        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * 练习数据包的下载信息
     */
    public static class ExerciseUrlListEntity extends HtmlUrlListEntity {
    }
}

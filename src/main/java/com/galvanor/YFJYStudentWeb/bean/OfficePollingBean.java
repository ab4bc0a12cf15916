/*
 * Wraps PollingBean, one courseware record whose fields mirror the columns that
 * ELianDBManager.saveOne writes. The outer class has no members of its own, so all data is reached
 * as OfficePollingBean.PollingBean. Getters and setters do no validation, so null strings and zero
 * ints pass straight through to the database.
 */
package com.galvanor.YFJYStudentWeb.bean;

/**
 * 课件轮询结果，字段对应 polling_office 表
 */
public class OfficePollingBean {

    /**
     * 单个课件
     */
    public static class PollingBean {
        /**
         * saveOne ignores this value and stores its separate id argument in the office id column
         * instead.
         */
        private int id;
        private String name;
        /**
         * Every ELianDBManager lookup and delete by url keys on this, so those methods cannot tell
         * apart two records that share a sourceUrl.
         */
        private String sourceUrl;
        private String htmlUrl;
        /**
         * Returned by ELianDBManager.getLocalPath for this sourceUrl.
         */
        private String downloadPath;
        private int status;
        private int userId;
        private int classId;
        private int topicId;
        private int shareId;
        /**
         * Kept as a string rather than a boolean, and stored unchanged as TEXT.
         */
        private String isshare;
        /**
         * Returned as stored by ELianDBManager.getType, with no case normalisation.
         */
        private String sourceType;
        /**
         * Distinct from the OFFICE_CREATE_TIME column, which saveOne fills with local current
         * milliseconds instead.
         */
        private String createTime;
        private String updateTime;
        /**
         * A string flag stored verbatim; nothing here interprets its value.
         */
        private String isDownload;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        public void setSourceUrl(String sourceUrl) {
            this.sourceUrl = sourceUrl;
        }

        public String getHtmlUrl() {
            return htmlUrl;
        }

        public void setHtmlUrl(String htmlUrl) {
            this.htmlUrl = htmlUrl;
        }

        public String getDownloadPath() {
            return downloadPath;
        }

        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public int getClassId() {
            return classId;
        }

        public void setClassId(int classId) {
            this.classId = classId;
        }

        public int getTopicId() {
            return topicId;
        }

        public void setTopicId(int topicId) {
            this.topicId = topicId;
        }

        public int getShareId() {
            return shareId;
        }

        public void setShareId(int shareId) {
            this.shareId = shareId;
        }

        public String getIsshare() {
            return isshare;
        }

        public void setIsshare(String isshare) {
            this.isshare = isshare;
        }

        public String getSourceType() {
            return sourceType;
        }

        public void setSourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        public String getIsDownload() {
            return isDownload;
        }

        public void setIsDownload(String isDownload) {
            this.isDownload = isDownload;
        }
    }
}

/*
 * Pairs one stored row's insertion-time string with its id, the same two keys that
 * ELianDBManager.deleteOne(context, createTime, id) matches on.
 */
package com.galvanor.YFJYStudentWeb.bean;

/**
 * 课件清理用：一条记录的入库时间(dbCreateTime)和id
 */
public class OfficeClearBean {

    private String createTime;
    private int id;

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}

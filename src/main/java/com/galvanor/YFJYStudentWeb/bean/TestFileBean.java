/*
 * One exercise-file line: an integer id plus a data payload kept as Object, so it can hold any
 * parsed value.
 */
package com.galvanor.YFJYStudentWeb.bean;

/**
 * 练习文件中的一行，如 {"id":12,"data":{...}}
 */
public class TestFileBean {

    private int id;
    private Object data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

/*
 * Defines the content URI and column names for the polling_file table. It offers save (logged
 * first), an existence check and delete by id, each forwarded to the TestFileDBManager singleton.
 */
package com.galvanor.YFJYStudentWeb.db;

import android.content.Context;
import android.net.Uri;

import com.galvanor.YFJYStudentWeb.util.LogUtils;

public class TestFileDao {

    public static final String AUTHORITY = "com.galvanor.studentweb.db.data";
    static final String TEST_ID = "id";
    static final String TEST_DATA = "data";
    static final String Data_TABLE_NAME = "polling_file";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Data_TABLE_NAME);

    /**
     *保存单个文件
     * @param context
     */
    public void saveOneData(Context context, String id,String data ){
        LogUtils.d("awj==awj==", "saveOneData==" + id + "====data=" + data);
        TestFileDBManager.getInstance().saveOne(context,id,data);
    }

    /**
     * 查询文件是否存在
     * @param context
     * @param id
     */
    public boolean searchTestExist(Context context, String id){
        return  TestFileDBManager.getInstance().isExist(context, id);
    }

    /**
     *删除一条数据
     * @param context
     */
    public void deleteOneTest(Context context, String id){
        TestFileDBManager.getInstance().deleteOne(context, id);
    }
}

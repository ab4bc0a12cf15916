/*
 * Stores and looks up id/data pairs in the polling_file table through the content resolver, using
 * TestFileDao's URI and column names. One lazily created instance is shared. Its constructor gets
 * the TestFileOpenHelper from the application context, but every read and write goes through the
 * resolver, not the helper. closeDB closes the helper and clears the instance, so the next
 * getInstance builds a new manager and fetches the helper again.
 */
package com.galvanor.YFJYStudentWeb.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galvanor.YFJYStudentWeb.YFWebApplication;
import com.galvanor.YFJYStudentWeb.util.LogUtils;

public class TestFileDBManager {

    private static TestFileDBManager dbMgr = null;

    public static synchronized TestFileDBManager getInstance() {
        if (dbMgr == null) {
            dbMgr = new TestFileDBManager();
        }
        return dbMgr;
    }


    /**
     *保存单个文件
     * @param context
     */
    public synchronized void saveOne(Context context, String id, String data) {
        Uri uri = TestFileDao.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(TestFileDao.TEST_ID, id);
        values.put(TestFileDao.TEST_DATA, data);
        resolver.insert(uri, values);
    }

    /**
     * 删除一条数据
     * @param context
     * @param id
     */
    public synchronized void deleteOne(Context context, String id){
        Uri uri = TestFileDao.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // Removes every row whose id matches, not just the first.
        resolver.delete(uri, TestFileDao.TEST_ID + " = ? ", new String[] {id});
    }


    /**
     * 查询文件是否存在
     * @param context
     * @param id
     */
    public synchronized boolean isExist(Context context, String id){
        LogUtils.d("awj===awj===id=="+id);
        boolean flag = false;
        Uri uri = TestFileDao.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{TestFileDao.TEST_ID};
        Cursor cursor = resolver.query(uri, projection, TestFileDao.TEST_ID + " = ? ", new String[] {id}, null);
        // Any match counts, so one row or several both give true, and a null cursor gives false.
        if(cursor != null && cursor.getCount() > 0){
            flag = true;
        }
        if(cursor != null){
            cursor.close();
        }
        return flag;
    }

    public synchronized void closeDB(){
        if(dbHelper != null){
            dbHelper.closeDB();
        }
        dbMgr = null;

    }

    private TestFileOpenHelper dbHelper;

    private TestFileDBManager() {
        dbHelper = TestFileOpenHelper.getInstance(YFWebApplication.getInstance().getApplicationContext());
    }
}

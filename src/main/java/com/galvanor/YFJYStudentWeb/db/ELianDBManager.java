/*
 * Reads and writes courseware rows through a ContentResolver on OfficeDao.CONTENT_URI, which
 * PollingProvider maps to the office table. It is a lazily created singleton, and every public
 * instance method is synchronized on it, so calls from different threads run one at a time. Rows
 * are added by saveOne, looked up by sourceUrl for path, type or existence, listed by insertion
 * time and id, and removed either by sourceUrl or by that time-and-id pair.
 */
package com.galvanor.YFJYStudentWeb.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galvanor.YFJYStudentWeb.bean.OfficeClearBean;
import com.galvanor.YFJYStudentWeb.bean.OfficePollingBean;

import java.util.ArrayList;
import java.util.List;

/**
 * polling_office 表的单例管理类，全部通过 ContentResolver 访问 OfficeDao.CONTENT_URI
 */
public class ELianDBManager {

    private static ELianDBManager dbMgr = null;

    /**
     * Lazy creation under the class lock, so concurrent first calls still get a single instance.
     */
    public static synchronized ELianDBManager getInstance() {
        if (dbMgr == null) {
            dbMgr = new ELianDBManager();
        }
        return dbMgr;
    }

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private ELianDBManager() {
    }

    /**
     * 保存单个课件，dbCreateTime 为当前毫秒值
     * @param context
     * @param bean
     * @param id
     */
    public synchronized void saveOne(Context context, OfficePollingBean.PollingBean bean, String id) {
        Uri uri = OfficeDao.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Stores the id argument rather than bean.getId(); the String goes into an INTEGER column
        // and is converted by SQLite type affinity.
        values.put(OfficeDao.OFFICE_ID, id);
        values.put(OfficeDao.OFFICE_NAME, bean.getName());
        values.put(OfficeDao.OFFICE_SOURCEURL, bean.getSourceUrl());
        values.put(OfficeDao.OFFICE_HTMLURL, bean.getHtmlUrl());
        values.put(OfficeDao.OFFICE_DOWNLOAD_PATH, bean.getDownloadPath());
        values.put(OfficeDao.OFFICE_STATUS, bean.getStatus());
        values.put(OfficeDao.OFFICE_USERID, bean.getUserId());
        values.put(OfficeDao.OFFICE_CLASSID, bean.getClassId());
        values.put(OfficeDao.OFFICE_TOPICID, bean.getTopicId());
        values.put(OfficeDao.OFFICE_SHAREID, bean.getShareId());
        values.put(OfficeDao.OFFICE_ISSHARE, bean.getIsshare());
        values.put(OfficeDao.OFFICE_SOURCETYPE, bean.getSourceType());
        values.put(OfficeDao.OFFICE_CREATETIME, bean.getCreateTime());
        values.put(OfficeDao.OFFICE_UPDATETIME, bean.getUpdateTime());
        // Insertion stamp stored as the decimal text of System.currentTimeMillis(); getCreateTime
        // reads it back, and deleteOne(context, createTime, id) must match that exact text.
        values.put(OfficeDao.OFFICE_CREATE_TIME, String.valueOf(System.currentTimeMillis()));
        values.put(OfficeDao.OFFICE_IS_DOWNLOAD, bean.getIsDownload());
        // The returned Uri is dropped and no existing sourceUrl is checked first, so saving the
        // same url twice yields two rows.
        resolver.insert(uri, values);
    }

    /**
     * 获取本地路径，没有记录返回null
     * @param context
     * @param sourceUrl
     */
    public synchronized String getLocalPath(Context context, String sourceUrl) {
        return getColumn(context, sourceUrl, OfficeDao.OFFICE_DOWNLOAD_PATH);
    }

    /**
     * 获取文件类型，没有记录返回null
     * @param context
     * @param sourceUrl
     */
    public synchronized String getType(Context context, String sourceUrl) {
        return getColumn(context, sourceUrl, OfficeDao.OFFICE_SOURCETYPE);
    }

    /**
     * 按 sourceUrl 查询第一条记录的某一列
     */
    private String getColumn(Context context, String sourceUrl, String column) {
        // Stays null when the cursor is null or has no rows; with several matching rows only the
        // first returned is read.
        String value = null;
        Uri uri = OfficeDao.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{column};
        Cursor cursor = resolver.query(uri, projection, OfficeDao.OFFICE_SOURCEURL + " = ? ", new String[] {sourceUrl}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The projection holds only this column, so getColumnIndex finds it.
            value = cursor.getString(cursor.getColumnIndex(column));
        }
        // Closed outside the read branch so that an empty cursor is still released.
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    /**
     * 获取所有记录的入库时间和id
     * @param context
     */
    public synchronized List<OfficeClearBean> getCreateTime(Context context) {
        List<OfficeClearBean> list = new ArrayList<>();
        Uri uri = OfficeDao.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{OfficeDao.OFFICE_CREATE_TIME, OfficeDao.OFFICE_ID};
        // No selection is given, so every row is returned; an empty table gives an empty list, not
        // null.
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                OfficeClearBean bean = new OfficeClearBean();
                bean.setCreateTime(cursor.getString(cursor.getColumnIndex(OfficeDao.OFFICE_CREATE_TIME)));
                bean.setId(cursor.getInt(cursor.getColumnIndex(OfficeDao.OFFICE_ID)));
                list.add(bean);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 查询课件是否存在
     * @param context
     * @param sourceUrl
     */
    public synchronized boolean isExist(Context context, String sourceUrl) {
        boolean flag = false;
        Uri uri = OfficeDao.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{OfficeDao.OFFICE_SOURCEURL};
        Cursor cursor = resolver.query(uri, projection, OfficeDao.OFFICE_SOURCEURL + " = ? ", new String[] {sourceUrl}, null);
        // Any count above zero means true, so duplicate rows still report existence.
        if (cursor != null && cursor.getCount() > 0) {
            flag = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return flag;
    }

    /**
     * 删除一条数据（按bean的sourceUrl）
     * @param context
     * @param bean
     */
    public synchronized void deleteOne(Context context, OfficePollingBean.PollingBean bean) {
        // Delegates by the bean's sourceUrl, so every row sharing that url is removed, not just
        // one.
        deleteOne(context, bean.getSourceUrl());
    }

    /**
     * 按sourceUrl删除
     * @param context
     * @param sourceUrl
     */
    public synchronized void deleteOne(Context context, String sourceUrl) {
        Uri uri = OfficeDao.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(uri, OfficeDao.OFFICE_SOURCEURL + " = ? ", new String[] {sourceUrl});
    }

    /**
     * 按入库时间和id删除
     * @param context
     * @param createTime
     * @param id
     */
    public synchronized void deleteOne(Context context, String createTime, int id) {
        Uri uri = OfficeDao.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // Both values are bound as strings, so id 12 is sent as "12", and the time must be the
        // exact text that getCreateTime returned.
        resolver.delete(uri, OfficeDao.OFFICE_CREATE_TIME + " = ? and " + OfficeDao.OFFICE_ID + " = ? ",
                new String[] {createTime, String.valueOf(id)});
    }
}

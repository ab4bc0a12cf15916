/*
 * Names the columns and content URI of the polling_office table, and offers save, lookup and
 * delete operations on office file records. Each operation is passed straight to the
 * ELianDBManager singleton with the same arguments. The DAO holds no state of its own, so any
 * instance can be used.
 */
package com.galvanor.YFJYStudentWeb.db;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galvanor.YFJYStudentWeb.bean.OfficeClearBean;
import com.galvanor.YFJYStudentWeb.bean.OfficePollingBean;

import java.util.List;

public class OfficeDao implements BaseColumns{

    public static final String AUTHORITY = "com.galvanor.studentweb.db";
    /**
     * The column names are package-private, so only classes in this db package can refer to them.
     */
    static final String OFFICE_ID = "id";
    static final String OFFICE_NAME = "name";
    static final String OFFICE_SOURCEURL = "sourceUrl";
    static final String OFFICE_HTMLURL = "htmlUrl";
    static final String OFFICE_DOWNLOAD_PATH = "downloadPath";
    static final String OFFICE_TABLE_NAME = "polling_office";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" +OFFICE_TABLE_NAME);
    static final String OFFICE_STATUS = "status";
    static final String OFFICE_USERID = "userId";
    static final String OFFICE_CLASSID = "classId";
    static final String OFFICE_TOPICID="topicId";
    static final String OFFICE_SHAREID = "shareId";
    static final String OFFICE_ISSHARE = "isshare";
    static final String OFFICE_SOURCETYPE = "sourceType";
    /**
     * createTime and the dbCreateTime column below are two separate columns, so choose the
     * constant by its string value, not by its similar Java name.
     */
    static final String OFFICE_CREATETIME = "createTime";
    static final String OFFICE_UPDATETIME = "updateTime";
    static final String OFFICE_CREATE_TIME = "dbCreateTime";
    static final String OFFICE_IS_DOWNLOAD = "isDownload";

    /**
     *保存单个文件
     * @param context
     * @param bean
     */
    public void saveOneOffice(Context context, OfficePollingBean.PollingBean bean, String id){
        // The id is passed alongside the bean rather than read from it.
        ELianDBManager.getInstance().saveOne(context, bean, id);
    }

    /**
     *获取本地路径
     * @param context
     * @param sourceUrl
     */
    public String getLocalPath(Context context, String sourceUrl) {
        return ELianDBManager.getInstance().getLocalPath(context, sourceUrl);
    }

    /**
     * 获取文件类型
     * @param context
     * @param sourceUrl
     */
    public String getOfficeType(Context context, String sourceUrl) {
        return ELianDBManager.getInstance().getType(context, sourceUrl);
    }

    /**
     * 获取数据库创建时间
     * @param context
     */
    public List<OfficeClearBean> getOfficeCreateTime(Context context) {
        return ELianDBManager.getInstance().getCreateTime(context);
    }

    /**
     * 查询文件是否存在
     * @param context
     * @param sourceUrl
     */
    public boolean searchExist(Context context, String sourceUrl){
        return ELianDBManager.getInstance().isExist(context, sourceUrl);
    }

    /**
     *删除一条数据
     * @param context
     */
    public void deleteOneOffice(Context context, OfficePollingBean.PollingBean bean){
        ELianDBManager.getInstance().deleteOne(context, bean);
    }
    /**
     * The overloads pick the row by bean, by source URL, or by a create time paired with a numeric
     * id. Each one only forwards to the manager overload that matches.
     */
    public void deleteOneOffice(Context context, String sourceUrl){
        ELianDBManager.getInstance().deleteOne(context, sourceUrl);
    }
    public void deleteOneOffice(Context context, String createTime, int id){
        ELianDBManager.getInstance().deleteOne(context, createTime, id);
    }
}

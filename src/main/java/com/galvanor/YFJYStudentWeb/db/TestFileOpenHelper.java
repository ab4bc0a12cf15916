/*
 * Creates and owns the single polling.db SQLite database, which holds two tables: a file table
 * with text id and data columns, and an office table with an autoincrement row id plus one column
 * per courseware field. A single helper is shared process-wide through getInstance and built on
 * the application context. closeDB closes it and drops the reference, so the next getInstance
 * builds a fresh helper.
 */
package com.galvanor.YFJYStudentWeb.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用唯一的数据库：polling_file（习题数据）和 polling_office（课件）两张表
 */
public class TestFileOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "polling.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file on open to choose between
     * onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static TestFileOpenHelper instance;

    /**
     * No primary key or uniqueness constraint, so rows with duplicate ids can coexist.
     */
    private static final String CREATE_FILE_TABLE = "CREATE TABLE " + TestFileDao.Data_TABLE_NAME + " ("
            + TestFileDao.TEST_ID + " TEXT, "
            + TestFileDao.TEST_DATA + " TEXT);";

    private static final String CREATE_OFFICE_TABLE = "CREATE TABLE " + OfficeDao.OFFICE_TABLE_NAME + " ("
            + OfficeDao._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + OfficeDao.OFFICE_ID + " INTEGER, "
            + OfficeDao.OFFICE_NAME + " TEXT, "
            + OfficeDao.OFFICE_SOURCEURL + " TEXT, "
            + OfficeDao.OFFICE_HTMLURL + " TEXT, "
            + OfficeDao.OFFICE_DOWNLOAD_PATH + " TEXT, "
            + OfficeDao.OFFICE_STATUS + " INTEGER, "
            + OfficeDao.OFFICE_USERID + " INTEGER, "
            + OfficeDao.OFFICE_CLASSID + " INTEGER, "
            + OfficeDao.OFFICE_TOPICID + " INTEGER, "
            + OfficeDao.OFFICE_SHAREID + " INTEGER, "
            + OfficeDao.OFFICE_ISSHARE + " TEXT, "
            + OfficeDao.OFFICE_SOURCETYPE + " TEXT, "
            + OfficeDao.OFFICE_CREATETIME + " TEXT, "
            + OfficeDao.OFFICE_UPDATETIME + " TEXT, "
            + OfficeDao.OFFICE_CREATE_TIME + " TEXT, "
            + OfficeDao.OFFICE_IS_DOWNLOAD + " TEXT);";

    private TestFileOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized TestFileOpenHelper getInstance(Context context) {
        if (instance == null) {
            // The application context avoids holding on to an Activity; the Context passed on
            // later calls is ignored.
            instance = new TestFileOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FILE_TABLE);
        db.execSQL(CREATE_OFFICE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards all data in both tables instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TestFileDao.Data_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + OfficeDao.OFFICE_TABLE_NAME);
        onCreate(db);
    }

    /**
     * 关闭数据库，下次 getInstance 重新创建
     */
    public static synchronized void closeDB() {
        if (instance != null) {
            // This also closes the database returned by getWritableDatabase, so callers must not
            // keep that reference across closeDB.
            instance.close();
            instance = null;
        }
    }
}

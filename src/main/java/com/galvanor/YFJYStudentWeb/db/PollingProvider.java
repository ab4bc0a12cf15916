/*
 * Exposes the office and file tables of the shared TestFileOpenHelper database as a content
 * provider, mapping each Uri to a table through a static UriMatcher. Every operation resolves the
 * table first, so an unknown Uri throws before the database is touched. Successful inserts and
 * every delete or update notify observers of the Uri. Queries register for those notifications, so
 * cursors on either table see changes made through this provider.
 */
package com.galvanor.YFJYStudentWeb.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * polling_office（OfficeDao.AUTHORITY）和 polling_file（TestFileDao.AUTHORITY）的内容提供者
 */
public class PollingProvider extends ContentProvider {

    private static final int OFFICE = 1;
    private static final int FILE = 2;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the bare table path matches. A Uri with an appended row id, like the one insert
        // returns, is not registered and is rejected by getTable.
        sMatcher.addURI(OfficeDao.AUTHORITY, OfficeDao.OFFICE_TABLE_NAME, OFFICE);
        sMatcher.addURI(TestFileDao.AUTHORITY, TestFileDao.Data_TABLE_NAME, FILE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * 按uri取表名，未知uri抛 IllegalArgumentException
     */
    private String getTable(Uri uri) {
        switch (sMatcher.match(uri)) {
            case OFFICE:
                return OfficeDao.OFFICE_TABLE_NAME;
            case FILE:
                return TestFileDao.Data_TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private SQLiteDatabase getDb() {
        // Fetched on every call rather than cached, so after TestFileOpenHelper.closeDB the next
        // operation reopens through a new helper.
        return TestFileOpenHelper.getInstance(getContext()).getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTable(uri);
        Cursor cursor = getDb().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.galvanor." + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        // SQLite insert returns -1 on failure; the caller then gets null and no change is
        // notified.
        long rowId = getDb().insert(table, null, values);
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // For example, row 5 yields the request Uri with /5 appended.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        int count = getDb().delete(table, selection, selectionArgs);
        // Notifies even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        int count = getDb().update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}

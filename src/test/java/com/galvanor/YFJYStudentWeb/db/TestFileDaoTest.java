/*
 * Checks TestFileDao against the polling_file table through its provider: it saves data under an
 * id, tests whether an id exists, reads a row back with a direct content query, and deletes by id.
 */
package com.galvanor.YFJYStudentWeb.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** polling_file: the exercise table through its provider. */
@RunWith(RobolectricTestRunner.class)
public class TestFileDaoTest {

    /**
     * Closing both before and after keeps the static helper from carrying over between tests.
     */
    @Before
    @After
    public void closeDb() {
        TestFileDBManager.getInstance().closeDB(); // its helper is a static built on one test's application
    }

    @Test
    public void savesFindsAndDeletesByIdThroughTheProvider() {
        Context context = RuntimeEnvironment.getApplication();
        TestFileDao dao = new TestFileDao();
        assertFalse(dao.searchTestExist(context, "7"));
        dao.saveOneData(context, "7", "{\"q\":\"a\"}");
        // Id 7 is saved twice with different data; the delete below has to remove both rows.
        dao.saveOneData(context, "7", "{\"q\":\"a2\"}");
        dao.saveOneData(context, "8", "{\"q\":\"b\"}");
        assertTrue(dao.searchTestExist(context, "7"));
        // The row is read through the content resolver with the DAO's CONTENT_URI, selecting only
        // the data column.
        try (Cursor c = context.getContentResolver().query(TestFileDao.CONTENT_URI, new String[] {"data"},
                "id = ?", new String[] {"8"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("{\"q\":\"b\"}", c.getString(0));
        }

        dao.deleteOneTest(context, "7"); // every row of that id
        assertFalse(dao.searchTestExist(context, "7"));
        assertTrue(dao.searchTestExist(context, "8"));
    }
}

/*
 * Checks OfficeDao against the polling_office table behind its provider. save stores a ppt row
 * whose download path is built from the id. The test looks rows up by source url and reads them
 * back in insertion order with their creation times. It then deletes them by bean, by url, and by
 * creation time together with id, a pair that must match in both parts.
 */
package com.galvanor.YFJYStudentWeb.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvanor.YFJYStudentWeb.bean.OfficeClearBean;
import com.galvanor.YFJYStudentWeb.bean.OfficePollingBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** polling_office through OfficeDao and the provider. */
@RunWith(RobolectricTestRunner.class)
public class OfficeDaoTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final OfficeDao dao = new OfficeDao();

    @Before
    public void freshDatabase() {
        TestFileOpenHelper.closeDB(); // its static instance would keep the rows of earlier tests in this JVM
    }

    /**
     * For example, id "11" gives the path /sdcard/htmlFile/11.ppt under type "ppt".
     */
    private OfficePollingBean.PollingBean save(String url, String id) {
        OfficePollingBean.PollingBean bean = new OfficePollingBean.PollingBean();
        bean.setSourceUrl(url);
        bean.setDownloadPath("/sdcard/htmlFile/" + id + ".ppt");
        bean.setSourceType("ppt");
        dao.saveOneOffice(app, bean, id);
        return bean;
    }

    @Test
    public void savedRowsAreFoundAndEachDeleteRemovesWhatItNames() {
        // The time taken before saving is a lower bound for each row's createTime, which is stored
        // as milliseconds in a string.
        long before = System.currentTimeMillis();
        OfficePollingBean.PollingBean first = save("http://t/a.ppt", "11");
        save("http://t/b.ppt", "12");
        save("http://t/c.ppt", "13");
        assertEquals("/sdcard/htmlFile/11.ppt", dao.getLocalPath(app, "http://t/a.ppt"));
        assertEquals("ppt", dao.getOfficeType(app, "http://t/a.ppt"));
        assertTrue(dao.searchExist(app, "http://t/a.ppt"));
        assertFalse(dao.searchExist(app, "http://t/none.ppt"));
        assertNull(dao.getLocalPath(app, "http://t/none.ppt"));
        // Rows come back in insertion order, so index 2 is the one saved with id 13.
        List<OfficeClearBean> rows = dao.getOfficeCreateTime(app);
        assertEquals(3, rows.size());
        OfficeClearBean third = rows.get(2);
        assertEquals(13, third.getId());
        assertTrue(Long.parseLong(third.getCreateTime()) >= before);

        dao.deleteOneOffice(app, first);
        assertFalse(dao.searchExist(app, "http://t/a.ppt"));
        dao.deleteOneOffice(app, "http://t/b.ppt");
        assertFalse(dao.searchExist(app, "http://t/b.ppt"));
        dao.deleteOneOffice(app, third.getCreateTime(), 12); // that time with another id: nothing
        assertTrue(dao.searchExist(app, "http://t/c.ppt"));
        // Only the matching time and id pair removes the last row, leaving the table empty.
        dao.deleteOneOffice(app, third.getCreateTime(), 13);
        assertEquals(0, dao.getOfficeCreateTime(app).size());
    }
}

package com.galvanor.YFJYStudentWeb.activity;

import static com.galvanor.YFJYStudentWeb.TestSupport.POSTFIX;
import static com.galvanor.YFJYStudentWeb.TestSupport.callBridge;
import static com.galvanor.YFJYStudentWeb.TestSupport.desktop;
import static com.galvanor.YFJYStudentWeb.TestSupport.network;
import static com.galvanor.YFJYStudentWeb.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galvanor.YFJYStudentWeb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2: the learning pages the desktop opens, with their JS bridge and the no-network page. */
@RunWith(RobolectricTestRunner.class)
public class LearningPagesTest {

    private static final Object[][] PAGES = {
            {ChangeEnglishActivity.class, "http://www.learning-portal.example:8080/student/wordF/index.html"},
            {SelfLearningActivity.class, "http://www.learning.example:8080/student/practice.html"},
            {PreviewActivity.class, "http://www.edu-service.example:8080/student/wrongCenter.html"},
            {WrongActivity.class, "http://www.school-portal.example:8080/student/wrongCenter.html"},
            {HomeworkActivity.class, "http://www.homework-service.example:8080/student/studentHomeWork/homeWork.html"},
    };

    private static Activity start(Class<? extends Activity> type) {
        return Robolectric.buildActivity(type, desktop(type.getSimpleName())).setup().get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachPageLoadsWithTheBridgeAndBackOrGoHomeCloses() throws Exception {
        for (Object[] page : PAGES) {
            Activity activity = start((Class<? extends Activity>) page[0]);
            WebView wv = webView(activity);
            assertEquals(page[1] + POSTFIX, shadowOf(wv).getLastLoadedUrl());
            assertNotNull(shadowOf(wv).getJavascriptInterface("AndroidService"));
            callBridge(wv, "getUserToken");
            assertTrue(shadowOf(wv).getLastLoadedUrl().matches("javascript:getToken\\('\\w+'\\)"));
            callBridge(wv, "goHome");
            assertTrue(page[0] + " closes", activity.isFinishing());

            activity = start((Class<? extends Activity>) page[0]);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(page[0] + " closes on back", activity.isFinishing());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withoutNetworkTheErrorPageRetriesUntilItIsBack() {
        for (Object[] page : PAGES) {
            network(false, 0);
            Activity activity = start((Class<? extends Activity>) page[0]);
            assertNull(webView(activity));
            activity.findViewById(R.id.tv_connect_again).performClick(); // still offline: the error page again
            assertNull(webView(activity));
            network(true, ConnectivityManager.TYPE_WIFI);
            activity.findViewById(R.id.tv_connect_again).performClick();
            assertEquals(page[0] + " retried", page[1] + POSTFIX, shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }
}

/*
 * Checks the learning activities the desktop opens. Each one loads its page, registers the
 * AndroidService bridge, answers getUserToken, and closes on goHome or the back key. Each one
 * shows the no-network page until a retry finds network. Each one keeps links to its own site in
 * the WebView and hands any other site or scheme to an ACTION_VIEW intent. Each one swaps in the
 * error page only when the main frame fails. PAGES drives every loop, and the last test covers the
 * test link's back key, which steps back in history and stays open.
 */
package com.galvanor.YFJYStudentWeb.activity;

import static com.galvanor.YFJYStudentWeb.TestSupport.POSTFIX;
import static com.galvanor.YFJYStudentWeb.TestSupport.UNREACHABLE;
import static com.galvanor.YFJYStudentWeb.TestSupport.callBridge;
import static com.galvanor.YFJYStudentWeb.TestSupport.desktop;
import static com.galvanor.YFJYStudentWeb.TestSupport.keyListener;
import static com.galvanor.YFJYStudentWeb.TestSupport.network;
import static com.galvanor.YFJYStudentWeb.TestSupport.request;
import static com.galvanor.YFJYStudentWeb.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvanor.YFJYStudentWeb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The learning pages the desktop opens, with their JS bridge and the no-network page. */
@RunWith(RobolectricTestRunner.class)
public class LearningPagesTest {

    /**
     * Each row pairs an activity with the page URL it loads; POSTFIX is appended when the
     * desktop's postfix extra is present.
     */
    private static final Object[][] PAGES = {
            {ChangeEnglishActivity.class, "http://www.learning-portal.example:8080/student/wordF/index.html"},
            {SelfLearningActivity.class, "http://www.learning.example:8080/student/practice.html"},
            {PreviewActivity.class, "http://www.edu-service.example:8080/student/wrongCenter.html"},
            {WrongActivity.class, "http://www.school-portal.example:8080/student/wrongCenter.html"},
            {HomeworkActivity.class, "http://www.homework-service.example:8080/student/studentHomeWork/homeWork.html"},
    };

    /**
     * The desktop entry name is the activity's simple name, so each PAGES row launches its own
     * screen.
     */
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
            // The token comes back as javascript:getToken('...') with one run of word characters
            // inside the quotes.
            assertTrue(shadowOf(wv).getLastLoadedUrl().matches("javascript:getToken\\('\\w+'\\)"));
            callBridge(wv, "goHome");
            assertTrue(page[0] + " closes", activity.isFinishing());

            // A second instance is needed because goHome has already finished the first.
            activity = start((Class<? extends Activity>) page[0]);
            // onKeyDown is called directly with a back key-down event and must finish the
            // activity.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(page[0] + " closes on back", activity.isFinishing());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withoutNetworkTheErrorPageRetriesUntilItIsBack() {
        for (Object[] page : PAGES) {
            // Network is switched off on each pass because the previous pass left it on.
            network(false, 0);
            Activity activity = start((Class<? extends Activity>) page[0]);
            assertNull(webView(activity));
            // A retry while still offline rebuilds the error page, so there is still no WebView.
            activity.findViewById(R.id.tv_connect_again).performClick(); // still offline: the error page again
            assertNull(webView(activity));
            network(true, ConnectivityManager.TYPE_WIFI);
            activity.findViewById(R.id.tv_connect_again).performClick();
            assertEquals(page[0] + " retried", page[1] + POSTFIX, shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "deprecation"})
    public void otherSitesAndSchemeLinksOpenOutsideAndOnlyTheMainPagesErrorShowsTheErrorPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // One slot is added for YFWebActivity, reached through the TestLinkActivity entry, with
        // its bare test link URL.
        Object[][] pages = Arrays.copyOf(PAGES, PAGES.length + 1);
        pages[PAGES.length] = new Object[] {YFWebActivity.class, "http://www.school-portal.example:8080/"};
        for (Object[] page : pages) {
            Class<? extends Activity> type = (Class<? extends Activity>) page[0];
            // Started without the postfix (the test link needs it): the page alone, no "null" after it.
            Intent intent = desktop(type == YFWebActivity.class ? "TestLinkActivity" : type.getSimpleName());
            if (type != YFWebActivity.class) {
                intent.removeExtra("postfix");
            }
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            WebView wv = webView(activity);
            assertEquals(page[1], shadowOf(wv).getLastLoadedUrl());
            WebViewClient client = shadowOf(wv).getWebViewClient();

            // A link under the page's own URL returns false, so the WebView loads it itself and
            // nothing is started.
            assertFalse(type + " keeps its own site", client.shouldOverrideUrlLoading(wv, page[1] + "next.html"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Another host or a non-http scheme returns true and is passed on unchanged as the
            // data of an ACTION_VIEW intent.
            for (String url : new String[] {"http://www.elsewhere.example/page.html", "scheme://open?id=1"}) {
                assertTrue(type + " does not load " + url, client.shouldOverrideUrlLoading(wv, url));
                Intent outside = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, outside.getAction());
                assertEquals(url, outside.getDataString());
            }

            // A failed request that is not the main frame leaves the same WebView in place; the
            // main frame's failure below swaps in the error page, so webView returns null.
            client.onReceivedError(wv, request("http://www.elsewhere.example/missing.png", false), UNREACHABLE);
            assertSame(type + " keeps its page", wv, webView(activity));
            client.onReceivedError(wv, request((String) page[1], true), UNREACHABLE);
            assertNull(type + " shows the error page", webView(activity));
        }
    }

    @Test
    public void theTestLinksBackKeyGoesBackOncePerPressAndStays() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity activity = Robolectric.buildActivity(YFWebActivity.class, desktop("TestLinkActivity")).setup().get();
        WebView wv = webView(activity);
        // With history to go back to, the back key navigates inside the page and does not close
        // the activity.
        shadowOf(wv).setCanGoBack(true);
        View.OnKeyListener keys = keyListener(wv);
        // Both handled here (true), so the activity does not take the key too.
        assertTrue(keys.onKey(wv, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(keys.onKey(wv, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // The press's down and up events together cause one goBack, and the page is then told
        // through onBackBtnClicked.
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertEquals("javascript:onBackBtnClicked()", shadowOf(wv).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }
}

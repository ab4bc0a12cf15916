/*
 * Exercises the JavaScript bridge of YFWebActivity's page under Robolectric, where every bridge
 * method answers by loading a javascript: URL into the WebView. start reports Wi-Fi, builds the
 * activity from a desktop intent and keeps its WebView. call invokes a bridge method, drains the
 * main looper and returns the last loaded URL, so each assertion reads the callback the page would
 * get. The first test stores two courseware rows and checks the error codes, the document viewer
 * intent, the video player and its closing, the missing-courseware toast and the device-info JSON.
 * The second checks the navigation broadcast.
 */
package com.galvanor.YFJYStudentWeb.activity;

import static com.galvanor.YFJYStudentWeb.TestSupport.callBridge;
import static com.galvanor.YFJYStudentWeb.TestSupport.desktop;
import static com.galvanor.YFJYStudentWeb.TestSupport.network;
import static com.galvanor.YFJYStudentWeb.TestSupport.store;
import static com.galvanor.YFJYStudentWeb.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The courseware bridge of YFWebActivity's page. */
@RunWith(RobolectricTestRunner.class)
public class CoursewareBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private YFWebActivity activity;
    private WebView wv;

    /**
     * Network is reported before the activity is built, because setup runs its startup at once and
     * without network the error page replaces the WebView, leaving webView null.
     */
    private void start(String entry) {
        network(true, ConnectivityManager.TYPE_WIFI);
        activity = Robolectric.buildActivity(YFWebActivity.class, desktop(entry)).setup().get();
        wv = webView(activity);
    }

    private String call(String method, Object... args) throws Exception {
        callBridge(wv, method, args);
        // Idling the main looper runs what the bridge posted to the UI thread, so the callback URL
        // is loaded before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(wv).getLastLoadedUrl();
    }

    @Test
    public void testLinkPageOpensStoredCourseware() throws Exception {
        // Permission, device id and MAC are set before start so that getDeviceInfo at the end has
        // them to report.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("0a:1b:2c:3d:4e:5f");
        start("TestLinkActivity");
        assertEquals("http://www.school-portal.example:8080/", shadowOf(wv).getLastLoadedUrl());
        store("http://t/plan.doc", "/sdcard/htmlFile/plan.doc", "doc");
        store("http://t/lesson.mp4", "/sdcard/htmlFile/lesson.mp4", "MP4");
        // Both methods answer an empty url with code -4 and an unknown url with -1, passed as
        // cb('code','message') to the callback named in the last argument.
        for (String open : new String[] {"openLocalResource", "openTeacherResource"}) {
            assertEquals("javascript:cb('-4','Resource url is empty')", call(open, "", "cb"));
            assertEquals("javascript:cb('-1','Resource is not founded')", call(open, "http://t/none.doc", "cb"));
        }
        // both open a stored file the same way (openResource)
        shadowOf(app).checkActivities(true); // no office viewer installed
        // With checkActivities(true), Robolectric fails startActivity when no activity resolves
        // the intent, so the document can't be shown and code -2 comes back.
        assertEquals("javascript:cb('-2','Open resource exception')", call("openLocalResource", "http://t/plan.doc", "cb"));
        shadowOf(app).checkActivities(false);
        // With the check off the start succeeds and the callback gets code 0 and an empty message.
        assertEquals("javascript:cb('0','')", call("openLocalResource", "http://t/plan.doc", "cb"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The stored type "doc" becomes the Word MIME type and the stored path becomes a file URI.
        assertEquals("application/msword", view.getType());
        assertEquals("file:///sdcard/htmlFile/plan.doc", view.getDataString());

        // The "MP4" row goes to PlayVideoActivity instead of a viewer, with the local path as the
        // "path" extra.
        assertEquals("javascript:cb('0','')", call("openLocalResource", "http://t/lesson.mp4", "cb"));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("/sdcard/htmlFile/lesson.mp4", play.getStringExtra("path"));
        // outOfOffice after the video (of type "MP4") closes the player
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        call("outOfOffice");
        assertTrue(player.isFinishing());

        // A url that has no row gives a toast and opens nothing.
        call("enterOffice", "http://t/none.doc");
        assertEquals("该课件未下载或已过期--", ShadowToast.getTextOfLatestToast());

        // The callback receives a JSON string with the IMEI, MAC and Build.FINGERPRINT, wrapped in
        // single quotes.
        assertEquals("javascript:info('{\"IMEI\":\"358240051111110\",\"MAC\":\"0a:1b:2c:3d:4e:5f\",\"FINGERPRINT\":\""
                + Build.FINGERPRINT + "\"}')", call("getDeviceInfo", "info"));
    }

    @Test
    public void isInClassOnTheInteractionEntryHidesTheNavigation() throws Exception {
        start("YFWebActivity"); // routes to ChangeEnglishActivity and finishes; its page's bridge is still there
        call("isInClass", 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, the one sent by the isInClass call.
        Intent hide = sent.get(sent.size() - 1);
        assertEquals("broadcast.systemui.control", hide.getAction());
        assertFalse(hide.getBooleanExtra("showNavigation", true));
    }
}

/*
 * Checks how YFWebActivity treats a launch from the desktop. The postfix and classId extras decide
 * between forwarding to a learning screen and finishing, loading the test link, or toasting and
 * closing. The READ_PHONE_STATE permission decides between saving the device info at once and
 * first showing an explanation dialog. start builds and sets up the activity from an intent.
 * assertRoutes checks the screen started next, that both extras are carried over, and that
 * YFWebActivity finishes.
 */
package com.galvanor.YFJYStudentWeb.activity;

import static com.galvanor.YFJYStudentWeb.TestSupport.CLASS_ID;
import static com.galvanor.YFJYStudentWeb.TestSupport.POSTFIX;
import static com.galvanor.YFJYStudentWeb.TestSupport.desktop;
import static com.galvanor.YFJYStudentWeb.TestSupport.network;
import static com.galvanor.YFJYStudentWeb.TestSupport.webView;
import static com.galvanor.YFJYStudentWeb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.util.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The desktop starts YFWebActivity or one of its aliases. */
@RunWith(RobolectricTestRunner.class)
public class DesktopStartTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup drives the activity through create, start and resume, so routing and permission checks
     * have already run when it returns.
     */
    private YFWebActivity start(Intent intent) {
        return Robolectric.buildActivity(YFWebActivity.class, intent).setup().get();
    }

    /**
     * For example, assertRoutes("HomeWorkActivity", HomeworkActivity.class) expects
     * HomeworkActivity started with the same POSTFIX and CLASS_ID, and the launcher finishing.
     */
    private void assertRoutes(String entry, Class<?> screen) {
        YFWebActivity activity = start(desktop(entry));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(POSTFIX, next.getStringExtra("postfix"));
        assertEquals(CLASS_ID, next.getIntExtra("classId", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachEntryOpensItsScreenWithTheDesktopsExtras() {
        // The entry named YFWebActivity itself forwards to ChangeEnglishActivity; the other two
        // map to screens whose names differ from the entry.
        assertRoutes("YFWebActivity", ChangeEnglishActivity.class);
        assertRoutes("PrepareGuidanceActivity", PreviewActivity.class);
        assertRoutes("HomeWorkActivity", HomeworkActivity.class);
    }

    @Test
    public void anotherEntryLoadsTheTestLinkOrWithoutNetworkTheErrorPageWhoseRetryLoadsIt() {
        // Offline, the test link entry shows the error page, so there is no WebView until the
        // retry button is clicked with network back.
        network(false, 0);
        YFWebActivity activity = start(desktop("TestLinkActivity"));
        assertNull(webView(activity));
        network(true, ConnectivityManager.TYPE_WIFI);
        activity.findViewById(R.id.tv_connect_again).performClick();
        assertEquals("http://www.school-portal.example:8080/", shadowOf(webView(activity)).getLastLoadedUrl());
        // The test link entry stays in this activity and starts no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutTheDesktopsExtrasItToastsAndClosesAndGoesNoFurther() {
        Intent intent = desktop("YFWebActivity");
        // Dropping only postfix is enough for the launch to be refused: toast, finish, nothing
        // started and no WebView built.
        intent.removeExtra("postfix");
        YFWebActivity activity = start(intent);
        assertEquals("请从桌面进入该应用", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(webView(activity));

        // a new intent without the class id to the running test-link page: the same, the page stays
        activity = start(desktop("TestLinkActivity"));
        String page = shadowOf(webView(activity)).getLastLoadedUrl();
        // The reset makes sure the toast checked next can only come from onNewIntent.
        ShadowToast.reset();
        // A classId of -1 counts as missing and is refused the same way; the page already loaded
        // is not reloaded.
        activity.onNewIntent(desktop("PrepareGuidanceActivity").putExtra("classId", -1));
        assertEquals("请从桌面进入该应用", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(page, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void withPhoneStateGrantedTheDeviceInfoIsSaved() {
        // Granted before start, so no dialog is shown and the IMEI, MAC and fingerprint are saved
        // under phoneIMEI, phoneMac and fingerPrint.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        ShadowWifiInfo wifi = shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo());
        wifi.setMacAddress("0a:1b:2c:3d:4e:5f");
        start(desktop("HomeWorkActivity"));
        assertEquals("358240051111110", SpUtils.getString(app, "phoneIMEI", null));
        assertEquals("0a:1b:2c:3d:4e:5f", SpUtils.getString(app, "phoneMac", null));
        assertEquals(Build.FINGERPRINT, SpUtils.getString(app, "fingerPrint", null));
    }

    @Test
    public void agreeingToTheExplanationRequestsPhoneState() throws Exception {
        final YFWebActivity activity = start(desktop("HomeWorkActivity"));
        // The negative button of the explanation dialog is the agreeing one here; the request may
        // arrive after the click, so it is awaited for up to 5000 ms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null, 5000);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The shadow grant is set before the result is delivered, so it agrees with the
        // PERMISSION_GRANTED array passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A saved fingerprint shows that the granted result leads to the device info being stored.
        assertEquals(Build.FINGERPRINT, SpUtils.getString(app, "fingerPrint", null));
    }

    @Test
    public void withoutPhoneStateItExplainsAndRefusingCloses() {
        YFWebActivity activity = start(desktop("HomeWorkActivity"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without the permission the dialog carries per_text_phone, and nothing is saved while it
        // is open.
        assertEquals(app.getString(R.string.per_text_phone),
                shadowOf(dialog).getMessage().toString());
        assertNull(SpUtils.getString(app, "phoneIMEI", null));
        // The positive button is the refusing one and closes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}

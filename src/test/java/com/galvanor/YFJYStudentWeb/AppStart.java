/*
 * Walks a chain of the app's activities inside Robolectric, building each one from the intent the
 * previous one started and reporting what it did, until nothing further is started or the next
 * intent leaves the app's package. Each step idles the main looper first so posted work has run
 * before the WebView, toasts and dialogs are read.
 */
package com.galvanor.YFJYStudentWeb;

import static com.galvanor.YFJYStudentWeb.TestSupport.PACKAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test: runs the app in its host, Robolectric, as the desktop
 * does. It starts the entry -Dentry names (YFWebActivity, one of its aliases, or an activity the
 * desktop starts directly) with -Dpostfix and -DclassId, follows the app from screen to screen and
 * prints each activity opened, the URL its WebView loaded, and the toasts and dialogs it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String entry = System.getProperty("entry", "YFWebActivity");
        Intent intent = new Intent().setComponent(new ComponentName(PACKAGE,
                entry.contains(".") ? entry : PACKAGE + ".activity." + entry));
        if (System.getProperty("postfix") != null) {
            intent.putExtra("postfix", System.getProperty("postfix"));
        }
        if (System.getProperty("classId") != null) {
            // classId is sent as an int extra, so a non-numeric value fails here with
            // NumberFormatException.
            intent.putExtra("classId", Integer.parseInt(System.getProperty("classId")));
        }
        // The toast count and last dialog carry across activities, so a toast or dialog is printed
        // once and not again by the activities after it.
        int toasts = 0;
        AlertDialog lastDialog = null;
        while (intent != null) {
            String name = intent.getComponent().getClassName();
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0);
            // An activity-alias names its real class in targetActivity; that class is built, while
            // the intent keeps the alias component.
            String target = info.targetActivity != null ? info.targetActivity : name;
            System.out.println("activity: " + name + (target.equals(name) ? "" : " (" + target + ")"));
            Activity activity = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent)
                    .setup().get();
            // Runs the work the activity posted during setup, such as loading its page or starting
            // the next screen, before its state is read.
            shadowOf(Looper.getMainLooper()).idle();
            WebView webView = TestSupport.webView(activity);
            if (webView != null && shadowOf(webView).getLastLoadedUrl() != null) {
                System.out.println("url: " + shadowOf(webView).getLastLoadedUrl());
            }
            // Only the latest toast is printed, even when several were shown during this step.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The same dialog is not printed twice, and one already dismissed is skipped.
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
            }
            if (activity.isFinishing()) {
                System.out.println("finished: " + name);
            }
            // Only the activity just built is asked for its next intent, and earlier ones are
            // never destroyed, so the walk follows a single chain.
            intent = shadowOf(activity).getNextStartedActivity();
            // An implicit intent or one into another package ends the walk, since there is no
            // class of this app to build for it.
            if (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(PACKAGE))) {
                System.out.println("started outside the app: " + intent);
                intent = null;
            }
        }
    }
}

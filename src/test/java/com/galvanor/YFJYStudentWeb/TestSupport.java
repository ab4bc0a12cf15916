package com.galvanor.YFJYStudentWeb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvanor.YFJYStudentWeb.bean.OfficePollingBean;
import com.galvanor.YFJYStudentWeb.db.OfficeDao;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

/** What the tests share: the desktop's intents, the network, the page's bridge and waiting. */
public final class TestSupport {

    public static final String PACKAGE = "com.galvanor.YFJYStudentWeb";
    public static final String POSTFIX = "?uid=7&token=abc";
    public static final int CLASS_ID = 3;

    private TestSupport() {
    }

    /** The intent the desktop starts an entry (an activity or an alias of YFWebActivity) with. */
    public static Intent desktop(String entry) {
        return new Intent().setComponent(new ComponentName(PACKAGE, PACKAGE + ".activity." + entry))
                .putExtra("postfix", POSTFIX).putExtra("classId", CLASS_ID);
    }

    /** Connected over Wi-Fi or mobile, or no network at all. */
    public static void network(boolean connected, int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A courseware row in polling_office, as the update service saves it. */
    public static void store(String url, String path, String type) {
        OfficePollingBean.PollingBean bean = new OfficePollingBean.PollingBean();
        bean.setSourceUrl(url);
        bean.setDownloadPath(path);
        bean.setSourceType(type);
        new OfficeDao().saveOneOffice(RuntimeEnvironment.getApplication(), bean, "1");
    }

    /**
     * Calls a method of the "AndroidService" object the page sees, as the page's script does: on a
     * thread of its own (a WebView calls its bridge off the main thread), then lets the main thread run.
     */
    public static void callBridge(WebView webView, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidService");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                Throwable[] failure = new Throwable[1];
                Thread thread = new Thread(() -> {
                    try {
                        method.invoke(bridge, args);
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }, "JavaBridge");
                thread.start();
                thread.join();
                if (failure[0] != null) {
                    throw new AssertionError(name + " failed on the bridge thread", failure[0]);
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The key listener the page's screen set on its WebView (the host's WebView hands it no key). */
    public static View.OnKeyListener keyListener(WebView webView) {
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(webView, "getListenerInfo"), "mOnKeyListener");
    }

    /** A request the WebView reports a load error for: the page itself (main frame) or one of its pictures. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public static final WebResourceError UNREACHABLE = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /** Runs the main looper until the condition holds: the app's callbacks arrive from other threads. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
        }
    }
}

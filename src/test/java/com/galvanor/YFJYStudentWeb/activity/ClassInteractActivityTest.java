/*
 * Runs ClassInteractActivity under Robolectric against one shared StandInServer that plays the
 * teacher, and checks which screen the activity shows (download wait, loading, page, error, no
 * network) as the network type, the courseware check, the TCP accept and the WebSocket change.
 * Most tests begin with startOnWifi, which builds the activity and then runs the captured
 * ExcelHtmlPollService by hand so the activity moves on to loading. teacherConnects then has the
 * server connect to the student on port 5307 and waits until the page is shown and a student is
 * registered. setUp resets the shared server and points WebSocketService's static hosts at
 * loopback before any activity exists, and tearDown destroys the activity and idles the main
 * looper.
 */
package com.galvanor.YFJYStudentWeb.activity;

import static com.galvanor.YFJYStudentWeb.TestSupport.POSTFIX;
import static com.galvanor.YFJYStudentWeb.TestSupport.UNREACHABLE;
import static com.galvanor.YFJYStudentWeb.TestSupport.callBridge;
import static com.galvanor.YFJYStudentWeb.TestSupport.desktop;
import static com.galvanor.YFJYStudentWeb.TestSupport.keyListener;
import static com.galvanor.YFJYStudentWeb.TestSupport.network;
import static com.galvanor.YFJYStudentWeb.TestSupport.request;
import static com.galvanor.YFJYStudentWeb.TestSupport.store;
import static com.galvanor.YFJYStudentWeb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.flowservice.AppStatusService;
import com.galvanor.YFJYStudentWeb.service.ExcelHtmlPollService;
import com.galvanor.YFJYStudentWeb.service.WebSocketService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import standin.StandInServer;

/** The classroom with the teacher's stand-in, over UDP, TCP 5307 and the WebSocket. */
@RunWith(RobolectricTestRunner.class)
public class ClassInteractActivityTest {

    /**
     * Target of the page's post bridge in teacherDrivesTheClassroom; the asserted reply echoes the
     * posted JSON under received, with code 0.
     */
    private static final String POST_URL = "http://www.school-portal.example:8080/eims/classroom/post";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance shared by every test, so setUp must reset it first; its students and uploads
     * lists are what the assertions read.
     */
    private final StandInServer teacher = StandInServer.shared();
    /**
     * Set by start; tearDown checks for null because a test can fail before start runs.
     */
    private ActivityController<ClassInteractActivity> controller;
    private ClassInteractActivity activity;

    @Before
    public void setUp() {
        teacher.reset();
        // These are static fields, so they must be set before the activity binds the service; they
        // point the UDP target and the WebSocket host at loopback.
        WebSocketService.UDP_URL = "127.0.0.1";
        WebSocketService.wsHost = "127.0.0.1:8080";
        // bindService creates, binds and connects the manifest's service for real (Robolectric 4.18)
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() {
        // Lifecycle order pause, stop, destroy; as
        // leftWhileWaitingForTheTeacherTheNextClassroomGetsHim relies on, destroying stops the old
        // service's announcement and TCP server.
        if (controller != null) controller.pause().stop().destroy();
        // Runs the main-thread work that destruction posted before the property is cleared for the
        // next test.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    private void start() {
        // setup() carries the activity through create, start, resume and visible, so the first
        // screen has already been chosen when start returns.
        controller = Robolectric.buildActivity(ClassInteractActivity.class, desktop("ClassInteractActivity")).setup();
        activity = controller.get();
    }

    /**
     * Returns false both for a missing id and for a hidden or gone view.
     */
    private boolean shown(int id) {
        View v = activity.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** The next service the app started (startService) of that class. */
    private Intent started(Class<? extends Service> type) {
        // Consumes the recorded startService queue in order and discards intents for other
        // classes, so a second call for the same class needs a second start.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** The teacher answers the UDP announcement on TCP 5307; the student's WebSocket opens. */
    private void teacherConnects() throws Exception {
        // Idling first runs whatever the activity posted to the main thread before the server
        // connects.
        shadowOf(Looper.getMainLooper()).idle();
        teacher.connectToStudent("127.0.0.1", 5307);
        // Both conditions are needed: the page view shown and at least one student held by the
        // server, meaning the WebSocket is open.
        waitFor(() -> shown(R.id.wv_yf) && !teacher.students().isEmpty(), 5000);
    }

    /** Wi-Fi: download wait, the courseware check (ExcelHtmlPollService as started), then the service is bound. */
    private void startOnWifi() throws Exception {
        network(true, ConnectivityManager.TYPE_WIFI);
        start();
        // On Wi-Fi the download wait view appears at once, before the courseware check has run.
        assertTrue(shown(R.id.status_download_wait_view));
        Intent poll = started(ExcelHtmlPollService.class);
        // The default false makes the assertion fail when the interaction extra is missing.
        assertTrue(poll.getBooleanExtra("fromInteraction", false));
        // Robolectric does not run a started service by itself, so it is built from the captured
        // intent and given one start command (flags 0, start id 1); that moves the activity to the
        // loading view.
        Robolectric.buildService(ExcelHtmlPollService.class, poll).create().startCommand(0, 1);
        waitFor(() -> shown(R.id.status_loading_view), 5000);
    }

    private Intent lastBroadcast() {
        // Returns the last broadcast the app sent; it throws if none was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private String lastUrl() {
        // The WebView's most recent loaded URL, javascript: calls included, which is how the tests
        // see what the activity hands to the page.
        return shadowOf((WebView) activity.findViewById(R.id.wv_yf)).getLastLoadedUrl();
    }

    @Test
    public void teacherDrivesTheClassroom() throws Exception {
        startOnWifi();
        teacherConnects();
        // The first registered student; its class id 4 and student id 137 come from what the
        // student sent on connecting.
        StandInServer.Student student = teacher.students().get(0);
        assertEquals("4", student.classId);
        assertEquals("137", student.studentId);
        assertEquals("http://www.school-portal.example:8080/student/index2.html" + POSTFIX, lastUrl()); // the interaction page
        // Taken now, before later service starts, and used at the end to build the floating-window
        // service.
        Intent flow = started(AppStatusService.class);
        ClassInteractActivity.mBinder.sendContent("{\"answer\":\"A\"}"); // the binder sends the caller's text to the teacher
        waitFor(() -> student.received.contains("{\"answer\":\"A\"}"), 5000);

        teacher.sendInstruction("{\"instruction\":\"start\"}");
        waitFor(() -> lastUrl().startsWith("javascript:onSyncStatus"), 5000);
        // The instruction reaches the page as one JSON-quoted string argument, so its inner quotes
        // arrive escaped.
        assertEquals("javascript:onSyncStatus(" + JSONObject.quote("{\"instruction\":\"start\"}") + ")", lastUrl());
        Intent hide = lastBroadcast();
        assertEquals("broadcast.systemui.control", hide.getAction());
        // start also broadcasts a request to hide navigation; the default true makes a missing
        // extra fail.
        assertFalse(hide.getBooleanExtra("showNavigation", true));

        // Registering the file at a local path first lets openCourseware resolve the teacher's URL
        // to that path for the player.
        store("http://teacher/lesson1.wmv", "/sdcard/htmlFile/lesson1.wmv", "wmv");
        teacher.sendInstruction("{\"instruction\":\"openCourseware\",\"url\":\"http://teacher/lesson1.wmv\"}");
        waitFor(() -> lastUrl().contains("openCourseware"), 5000);
        // getNextStartedActivity consumes the intent, so the office-file step later sees only its
        // own.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("/sdcard/htmlFile/lesson1.wmv", play.getStringExtra("path"));
        // The player has to exist so that closeOffice has a live activity to finish.
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        teacher.sendInstruction("{\"instruction\":\"closeOffice\"}");
        waitFor(player::isFinishing, 5000);
        // an office file opens in the viewer; closing it asks the system to remove the viewer's task
        store("http://teacher/plan.doc", "/sdcard/htmlFile/plan.doc", "doc");
        teacher.sendInstruction("{\"instruction\":\"openCourseware\",\"url\":\"http://teacher/plan.doc\"}");
        // peek waits without consuming; the next line then takes the intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        teacher.sendInstruction("{\"instruction\":\"closeOffice\"}");
        waitFor(() -> lastBroadcast().getAction().equals("broadcast.app.RemoveTaskReceiver"), 5000);
        // For an office file, closeOffice sends a broadcast naming the viewer's package instead of
        // finishing an activity.
        assertEquals("[com.yozo.office]", lastBroadcast().getStringArrayListExtra("package").toString());

        // the page's bridge posts to the teacher's server and gets its answer, or the failure JSON
        WebView wv = activity.findViewById(R.id.wv_yf);
        // Arguments are the bridge method, the URL, the body and the page callback that receives
        // the answer.
        callBridge(wv, "post", POST_URL, "{\"answer\":\"B\"}", "onPosted");
        waitFor(() -> lastUrl().startsWith("javascript:onPosted"), 5000);
        assertEquals("javascript:onPosted(" + JSONObject.quote("{\"code\":0,\"received\":{\"answer\":\"B\"}}") + ")", lastUrl());
        // Nothing should answer on port 9 at loopback, so the callback receives the fixed failure
        // JSON with code -1.
        callBridge(wv, "post", "http://127.0.0.1:9/", "{}", "onFailed");
        waitFor(() -> lastUrl().startsWith("javascript:onFailed"), 5000);
        assertEquals("javascript:onFailed(" + JSONObject.quote("{ \"code\" : -1, \"msg\" : \"网络调用失败\" }") + ")", lastUrl());

        // the floating window's click binds the service anew: announced again, the teacher reconnects
        Service flowService = Robolectric.buildService(AppStatusService.class, flow).create().get();
        // The floating window was added through this service's window manager, so its views are
        // found there.
        ShadowWindowManagerImpl wm = Shadow.extract(flowService.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) if (v.getId() == R.id.flow_window_view) v.performClick();
        // the old service's socket closes (the page shows the error view) before the teacher answers anew
        waitFor(() -> shown(R.id.status_error_view) && !teacher.students().contains(student), 5000);
        teacherConnects();
    }

    @Test
    public void thePageKeepsItsOwnLinksGoesBackOnceAndFailsOnlyForItself() throws Exception {
        startOnWifi();
        teacherConnects();
        WebView wv = activity.findViewById(R.id.wv_yf);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // a link of the page's own site loads in the page; another site's and a scheme: link go to the system
        assertFalse(client.shouldOverrideUrlLoading(wv, "http://www.school-portal.example:8080/student/lesson2.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // true means the link was handed to the system as an activity intent carrying the URL as
        // data.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://www.elsewhere.example/news"));
        assertEquals("https://www.elsewhere.example/news", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(wv, "scheme:open"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // one press of the back key goes back once; the screen stays
        shadowOf(wv).setCanGoBack(true);
        View.OnKeyListener keys = keyListener(wv);
        // Both the down and the up event are consumed, yet only one goBack happens and the page is
        // told through onBackBtnClicked.
        assertTrue(keys.onKey(wv, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(keys.onKey(wv, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertEquals("javascript:onBackBtnClicked()", lastUrl());
        assertFalse(activity.isFinishing());

        // a picture that fails keeps the page; the page failing shows the error view
        String picture = "http://www.school-portal.example:8080/student/logo.png";
        // The flag is false for the picture and true for the page itself; only the page's failure
        // switches to the error view.
        client.onReceivedError(wv, request(picture, false), UNREACHABLE);
        client.onReceivedHttpError(wv, request(picture, false), new WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null));
        assertTrue(shown(R.id.wv_yf));
        client.onReceivedError(wv, request("http://www.school-portal.example:8080/student/index2.html", true), UNREACHABLE);
        assertTrue(shown(R.id.status_error_view));
    }

    @Test
    public void aHandwrittenAnswerIsUploadedAndHandedToThePage() throws Exception {
        startOnWifi();
        teacherConnects();
        // Asks the bridge for a handwritten answer with 0 and 51; the callback later returns them
        // as '51','0'.
        callBridge(activity.findViewById(R.id.wv_yf), "handInput", 0, 51, "onHandInput");
        // Idling lets the activity start the drawing board for a result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent draw = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.galvanor.exercise.activity.DrawBoardActivity", draw.getComponent().getClassName());
        File drawing = new File(app.getCacheDir(), "drawing.png");
        // 100 zero bytes, so the server can report a size of exactly 100.
        Files.write(drawing.toPath(), new byte[100]);
        // url_key carries the drawing's path back as if the drawing board had finished with
        // RESULT_OK.
        shadowOf(activity).receiveResult(draw, Activity.RESULT_OK, new Intent().putExtra("url_key", drawing.getPath()));
        // A longer wait, since the upload runs before the page is called.
        waitFor(() -> lastUrl().startsWith("javascript:onHandInput"), 10000);
        StandInServer.Upload upload = teacher.uploads().get(0);
        assertEquals("/eims/resource/fileUpload_uploadMedia.action", upload.path);
        assertEquals("0", upload.type);
        assertEquals(100, upload.size);
        // The page gets 51, the type 0 and a JSON holding the server's upload id and a file URL
        // ending in the uploaded file's name.
        assertEquals("javascript:onHandInput('51','0','{\"id\":" + upload.id + ",\"url\":\"http://www.school-portal.example:8080/files/"
                + upload.file.getName() + "\"}')", lastUrl());
    }

    @Test
    public void tcpTimeoutShowsErrorAndItsRetryAnnouncesAgain() throws Exception {
        startOnWifi();
        waitFor(() -> shown(R.id.status_error_view), 15000); // the code's 10 s accept timeout
        // Retry goes back to loading and announces again, which is why teacherConnects can succeed
        // afterwards.
        activity.findViewById(R.id.error_retry_view).performClick();
        assertTrue(shown(R.id.status_loading_view));
        teacherConnects();
    }

    @Test
    public void theTeacherClosingTheSocketShowsErrorAndItsRetryReconnects() throws Exception {
        startOnWifi();
        teacherConnects();
        teacher.reset(); // closes the student's WebSocket
        waitFor(() -> shown(R.id.status_error_view), 5000);
        activity.findViewById(R.id.error_retry_view).performClick();
        // No new connectToStudent is issued here; the retry alone brings a student back to the
        // server.
        waitFor(() -> shown(R.id.wv_yf) && !teacher.students().isEmpty(), 5000);
    }

    @Test
    public void aBusyTcpPortShowsErrorAndItsRetryAnnouncesAgain() throws Exception {
        // The socket is closed when the block ends, freeing the port before the retry below.
        try (ServerSocket busy = new ServerSocket(5307)) { // another program holds the port
            network(true, ConnectivityManager.TYPE_WIFI);
            start();
            Robolectric.buildService(ExcelHtmlPollService.class, started(ExcelHtmlPollService.class)).create().startCommand(0, 1);
            waitFor(() -> shown(R.id.status_error_view), 15000); // as the accept timeout
        }
        activity.findViewById(R.id.error_retry_view).performClick();
        teacherConnects();
    }

    @Test
    public void leftWhileWaitingForTheTeacherTheNextClassroomGetsHim() throws Exception {
        startOnWifi();
        controller.pause().stop().destroy(); // the old service's announcement and TCP server stop with it
        // The earlier poll intent was consumed, so this startOnWifi finds the new activity's own
        // intent.
        startOnWifi();
        teacherConnects();
    }

    @Test
    public void onMobileDataTheTrafficDialogAsksBeforeTheDownload() {
        network(true, ConnectivityManager.TYPE_MOBILE);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is compared exactly as the activity sets it.
        assertEquals("您现在不是使用的wifi，您可以点击取消切换网络", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 确认
        // Idling runs the work the click posted before the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(R.id.status_download_wait_view));
        assertTrue(started(ExcelHtmlPollService.class).getBooleanExtra("fromInteraction", false));
    }

    @Test
    public void withoutNetworkItsRetryTriesAgain() {
        network(false, 0);
        start();
        assertTrue(shown(R.id.status_no_network_view));
        activity.findViewById(R.id.no_network_retry_view).performClick(); // still offline: the no-network view again
        assertTrue(shown(R.id.status_no_network_view));
        network(true, ConnectivityManager.TYPE_WIFI);
        // Now on Wi-Fi, the same retry goes on to the download wait.
        activity.findViewById(R.id.no_network_retry_view).performClick();
        assertTrue(shown(R.id.status_download_wait_view));
        // This only checks that the poll service was started; its intent is not run here.
        started(ExcelHtmlPollService.class);
    }
}

/*
 * Drives the page's answer inputs through each screen's JavaScript bridge and checks the whole
 * upload path: the permission dialog and requests, the recorder, camera or drawing-board activity
 * started for a result, the upload that StandInServer records, the success or failure toast and
 * the javascript callback loaded into the WebView. Each test starts screens with the desktop's
 * intent, answers the started activity with a result intent and then waits, because the upload
 * finishes on another thread and its toast is the only sign that it is done. The server is shared
 * and reset before every test.
 */
package com.galvanor.YFJYStudentWeb.activity;

import static com.galvanor.YFJYStudentWeb.TestSupport.callBridge;
import static com.galvanor.YFJYStudentWeb.TestSupport.desktop;
import static com.galvanor.YFJYStudentWeb.TestSupport.waitFor;
import static com.galvanor.YFJYStudentWeb.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.okhttp.dao.daoImpl.FileTransferImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.List;

import okhttp3.OkHttpClient;
import standin.StandInServer;

/** Voice, photo and handwriting answers uploaded to the stand-in, then the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class AnswerUploadTest {

    /**
     * Package of the separate exercise app whose recorder and drawing-board activities the screens
     * start; exerciseApp registers or leaves out activities under this name.
     */
    private static final String EXERCISE = "com.galvanor.exercise";
    /**
     * Path the tests expect when a bridge call's first argument is 0; with 1 the answer goes to an
     * /api/student/answer path instead.
     */
    private static final String INTERACTION = "/eims/resource/fileUpload_uploadMedia.action";

    /** Each screen with the page bridge's inputs: its class, the desktop's entry and its progress bar. */
    private static final Object[][] SCREENS = {
            {ChangeEnglishActivity.class, "ChangeEnglishActivity", R.id.pb_yf_self},
            {SelfLearningActivity.class, "SelfLearningActivity", R.id.pb_yf_self},
            {PreviewActivity.class, "PreviewActivity", R.id.pb_yf_preview},
            {WrongActivity.class, "WrongActivity", R.id.pb_yf_wrong},
            {HomeworkActivity.class, "HomeworkActivity", R.id.pb_yf_self},
            {YFWebActivity.class, "TestLinkActivity", R.id.pb_yf},
    };

    /**
     * A single server shared by all tests; it is reset before each one so the hit and upload
     * counts asserted below cover only that test.
     */
    private final StandInServer server = StandInServer.shared();

    @Before
    public void setUp() {
        server.reset();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Object[] screen, String... granted) {
        // The unchecked cast is needed because SCREENS holds its entries as Object: screen[0] is
        // the class and screen[1] the desktop entry name.
        return start((Class<? extends Activity>) screen[0], (String) screen[1], granted);
    }

    private static <T extends Activity> T start(Class<T> type, String entry, String... granted) {
        // Permissions are granted before the activity is built, so its setup already sees them;
        // permissions granted earlier in the same test stay granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // setup() runs the lifecycle through resume, so the page is loaded and its bridge
        // registered when this returns.
        return Robolectric.buildActivity(type, desktop(entry)).setup().get();
    }

    /** The exercise app: absent (starting it fails) or with the activity and its intent filter installed. */
    private static void exerciseApp(String activity, boolean installed) {
        // With checkActivities on, starting a component the package manager does not know throws
        // ActivityNotFoundException, which is how an absent exercise app is shown to the screens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        if (installed) {
            ComponentName component = new ComponentName(EXERCISE, EXERCISE + ".activity." + activity);
            ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            pm.addActivityIfNotPresent(component);
            // Registers the activity and an action made of the package, ".activity." and the
            // upper-cased class name, so both the component and that action resolve.
            pm.addIntentFilterForActivity(component, new IntentFilter(EXERCISE + ".activity." + activity.toUpperCase()));
        }
    }

    /**
     * Writes size zero bytes under the given name in the cache dir, overwriting any earlier file
     * of that name; the content matters only for byte-for-byte comparison with the upload.
     */
    private static File answerFile(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** Answers the activity the page's input started, then waits for the toast that ends the upload. */
    private static Intent answer(Activity activity, Intent result, String toast) throws Exception {
        // Takes the intent the screen started for a result; if the screen started nothing this
        // fails with a NullPointerException.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The count is read before the result is delivered so the wait below ends only on a toast
        // shown afterwards.
        int toasts = ShadowToast.shownToastCount();
        // Delivers the result to the screen's onActivityResult with the request code the screen
        // used.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        // Allows up to 10 seconds because the upload runs off the main thread; waitFor idles the
        // main looper between checks so the toast can be posted.
        waitFor(() -> ShadowToast.shownToastCount() > toasts, 10_000);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        return started;
    }

    /** The one upload the stand-in received, its path and type, and the page's callback with its id and url. */
    private StandInServer.Upload assertUploaded(Activity activity, String path, String type, String host, String callback, int qid) {
        // Exactly one upload must have been stored; a second or repeated upload fails here.
        assertEquals(1, server.uploads().size());
        StandInServer.Upload upload = server.uploads().get(0);
        assertEquals(path, upload.path);
        assertEquals(type, upload.type);
        String json = "{\"id\":" + upload.id + ",\"url\":\"http://" + host + ":8080/files/" + upload.file.getName() + "\"}";
        // The callback is the last URL the WebView loaded, e.g.
        // javascript:onVoiceInput('11','0','{...}').
        assertEquals("javascript:" + callback + "('" + qid + "','0','" + json + "')",
                shadowOf(webView(activity)).getLastLoadedUrl());
        return upload;
    }

    /** Waits for the activity to ask for the permission, then grants it and answers as the system does. */
    private static void grantWhenRequested(Activity activity, String permission) throws Exception {
        // Waits until the latest request asks for this permission first, since the screen may ask
        // only after it has handled the previous grant.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null
                && shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(permission), 5_000);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is recorded before the result is delivered, so a screen that checks
        // permissions again in its handler finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Answers with a single grant, matching the one permission checked above.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    private static int progressBar(Activity activity, int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE; the tests expect GONE once an upload has ended,
        // whether it succeeded or not.
        return activity.findViewById(id).getVisibility();
    }

    /**
     * One screen through three stages: no permissions, permissions but no recorder app, then the
     * recorder installed and its answer uploaded.
     */
    @Test
    public void voiceAnswerAsksForStorageThenOpensTheRecorderAndUploadsItsFile() throws Exception {
        ChangeEnglishActivity activity = start(ChangeEnglishActivity.class, "ChangeEnglishActivity");
        WebView wv = webView(activity);
        // The first argument 0 selects the interaction upload, 11 is the question id and the last
        // argument the page's callback; with nothing granted the call only shows the explanation
        // dialog.
        callBridge(wv, "voiceInput", 0, 11, "onVoiceInput");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.per_text_write), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Both permissions granted but the recorder app absent: starting it fails and the screen
        // shows its missing-plugin toast instead.
        exerciseApp("RecordDialogActivity", false);
        callBridge(wv, "voiceInput", 0, 11, "onVoiceInput");
        assertEquals("pad中还没有安装语音插件，赶紧下载安装吧", ShadowToast.getTextOfLatestToast());

        exerciseApp("RecordDialogActivity", true);
        callBridge(wv, "voiceInput", 0, 11, "onVoiceInput");
        File voice = answerFile("voice.amr", 1234);
        // The recorder answers with the recorded file's path under url_key, and the screen uploads
        // that file.
        Intent started = answer(activity, new Intent().putExtra("url_key", voice.getPath()), "上传成功");
        assertEquals(EXERCISE + ".activity.RecordDialogActivity", started.getComponent().getClassName());
        // The voice goes to the interaction path with type "1", and the callback carries question
        // id 11.
        StandInServer.Upload upload = assertUploaded(activity, INTERACTION, "1", "www.learning-portal.example", "onVoiceInput", 11);
        // The stored file must match the recording byte for byte.
        assertArrayEquals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(upload.file.toPath()));
        assertEquals(View.GONE, progressBar(activity, R.id.pb_yf_self));
    }

    /**
     * For every screen, a denied start, agreement in the dialog and two grants in turn must lead
     * to the recorder, and a later call with everything granted must go there directly.
     */
    @Test
    public void agreeingToTheExplanationAsksForEachMissingPermissionAndTheGrantsOpenTheRecorder() throws Exception {
        // The recorder is left out, so reaching it shows up as the missing-plugin toast.
        exerciseApp("RecordDialogActivity", false); // the attempt to open it shows its toast
        for (Object[] screen : SCREENS) {
            // Denied again on each pass because grants from the previous screen persist in the
            // shared application.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
            // Only READ_PHONE_STATE is granted, so storage and microphone are both missing.
            Activity activity = start(screen, Manifest.permission.READ_PHONE_STATE);
            callBridge(webView(activity), "voiceInput", 1, 51, "onVoiceInput");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.per_text_write), shadowOf(dialog).getMessage().toString());
            int toasts = ShadowToast.shownToastCount();
            // In these screens the negative button is the one that goes on to request the
            // permissions.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Storage is requested first; no toast may appear yet, because the microphone is still
            // missing.
            grantWhenRequested(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertEquals(screen[0] + " waits for the microphone", toasts, ShadowToast.shownToastCount());
            // The second grant completes the set, so the screen tries the recorder and the absent
            // app gives exactly one toast.
            grantWhenRequested(activity, Manifest.permission.RECORD_AUDIO);
            assertEquals(screen[0] + " opens the recorder", toasts + 1, ShadowToast.shownToastCount());
            assertEquals("pad中还没有安装语音插件，赶紧下载安装吧", ShadowToast.getTextOfLatestToast());

            callBridge(webView(activity), "voiceInput", 1, 52, "onVoiceInput"); // all granted: straight to the recorder
            // Exactly one more toast and no request in between confirms the dialog was skipped.
            assertEquals(toasts + 2, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void photoAnswerUploadsTheCamerasBitmapOrTheFileItSaved() throws Exception {
        String[] granted = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // The camera hands back a bitmap in "data": saved under /sdcard/bitName, then uploaded.
        SelfLearningActivity self = start(SelfLearningActivity.class, "SelfLearningActivity", granted);
        // First argument 1 on SelfLearningActivity sends the photo to uploadImage with no type
        // part.
        callBridge(webView(self), "cameraInput", 1, 21, "onCameraInput");
        // A 40x30 bitmap returned in the data extra, as a camera returns a thumbnail.
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Intent started = answer(self, new Intent().putExtra("data", shot), "上传成功");
        // The camera is started by action, not by component.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        StandInServer.Upload upload = assertUploaded(self, "/api/student/answer/uploadImage", null,
                "www.learning.example", "onCameraInput", 21);
        // The screen saved the bitmap under /sdcard/bitName with the uploaded name; both files
        // must hold the same bytes.
        File saved = new File("/sdcard/bitName", upload.filename);
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(upload.file.toPath()));
        assertEquals(40, bounds(upload.file).outWidth);

        // No "data": the photo is read from the file the camera saved where the activity asked.
        server.reset();
        PreviewActivity preview = start(PreviewActivity.class, "PreviewActivity", granted);
        // Before starting the camera the screen inserted a MediaStore row whose DATA column is the
        // path the camera should save to.
        callBridge(webView(preview), "cameraInput", 0, 22, "onCameraInput");
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(preview.getContentResolver()).getInsertStatements();
        // The last insert is the one made for this photo.
        String path = rows.get(rows.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.DATA);
        new File(path).getParentFile().mkdirs();
        // Writes a 64x48 JPEG at that path, doing the camera's part.
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null result intent, so the screen must read the photo from the path it asked for.
        answer(preview, null, "上传成功");
        // First argument 0 selects the interaction path, with type "0" for a photo.
        upload = assertUploaded(preview, INTERACTION, "0", "www.edu-service.example", "onCameraInput", 22);
        assertTrue(new File("/sdcard/bitName", upload.filename).isFile());
        // The 64x48 size arrives unchanged.
        assertEquals(64, bounds(upload.file).outWidth);
        assertEquals(48, bounds(upload.file).outHeight);
    }

    /** The path the screen asked the camera to save its photo at; the camera saves a photo there. */
    private static void cameraSaves(Activity activity, int width) throws Exception {
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The DATA column of the last MediaStore insert is the path the screen handed to the
        // camera.
        String path = rows.get(rows.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.DATA);
        // The directory may not exist yet in the test file system.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void aPhotoReturnedWithoutExtrasOrAfterTheScreenWasRebuiltIsReadFromItsFile() throws Exception {
        String[] granted = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // The camera saved the photo and answers with an intent that holds no extras.
        WrongActivity wrong = start(WrongActivity.class, "WrongActivity", granted);
        callBridge(webView(wrong), "cameraInput", 1, 24, "onCameraInput");
        // Saves a 72-pixel-wide photo, then answers with an intent that has no data extra, so the
        // screen must fall back to the file.
        cameraSaves(wrong, 72);
        answer(wrong, new Intent(), "上传成功");
        assertEquals(72, bounds(assertUploaded(wrong, "/api/student/answer/uploadImage", null,
                "www.school-portal.example", "onCameraInput", 24).file).outWidth);

        // The screen is rebuilt (turned) while the camera is open; its answer still reaches the page's callback.
        server.reset();
        // The controller is kept so the same screen can be recreated below.
        ActivityController<SelfLearningActivity> controller = Robolectric.buildActivity(SelfLearningActivity.class,
                desktop("SelfLearningActivity")).setup();
        callBridge(webView(controller.get()), "cameraInput", 1, 25, "onCameraInput");
        cameraSaves(controller.get(), 80);
        // Destroys the screen and builds a new instance, as a rotation does; the new instance must
        // still know the pending photo's path and the callback, since both are checked below.
        SelfLearningActivity rebuilt = controller.recreate().get();
        int toasts = ShadowToast.shownToastCount();
        // Goes straight to onActivityResult with request code 8 and no intent; the test relies on
        // 8 being the code the screen handles as the camera's answer.
        shadowOf(rebuilt).callOnActivityResult(8, Activity.RESULT_OK, null);
        // The count was read before the result, so only the upload's toast ends the wait.
        waitFor(() -> ShadowToast.shownToastCount() > toasts, 10_000);
        // A width of 80 shows that the file written before the rebuild is the one uploaded, and
        // the callback still names question 25.
        assertEquals(80, bounds(assertUploaded(rebuilt, "/api/student/answer/uploadImage", null,
                "www.learning.example", "onCameraInput", 25).file).outWidth);
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the header is read, so dimensions are checked without decoding pixels; a file that
        // is not an image leaves width and height at -1.
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Test
    public void handwritingAnswerUploadsTheDrawBoardsImageOrSaysTheAppIsMissing() throws Exception {
        HomeworkActivity activity = start(HomeworkActivity.class, "HomeworkActivity", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView wv = webView(activity);
        // Without the drawing-board app the call ends in its missing-plugin toast.
        exerciseApp("DrawBoardActivity", false);
        callBridge(wv, "handInput", 1, 31, "onHandInput");
        assertEquals("pad中还没有安装画板插件，赶紧下载安装吧", ShadowToast.getTextOfLatestToast());

        exerciseApp("DrawBoardActivity", true);
        callBridge(wv, "handInput", 1, 31, "onHandInput");
        File drawing = answerFile("drawing.png", 2048);
        // The drawing board answers with the image's path under url_key, as the recorder does.
        Intent started = answer(activity, new Intent().putExtra("url_key", drawing.getPath()), "上传成功");
        assertEquals(EXERCISE + ".activity.DrawBoardActivity", started.getComponent().getClassName());
        // First argument 1 sends the drawing to uploadImage with no type part.
        StandInServer.Upload upload = assertUploaded(activity, "/api/student/answer/uploadImage", null,
                "www.homework-service.example", "onHandInput", 31);
        // The upload keeps the file's own name and all 2048 bytes.
        assertEquals("drawing.png", upload.filename);
        assertEquals(2048, upload.size);
    }

    @Test
    public void aRefusedUploadAMissingFileAnUnreachableServerOrAnErrorStatusShowsItsToastAndNoCallback() throws Exception {
        // The server answers a code other than 0 (the file is empty): 网络繁忙, no callback.
        WrongActivity wrong = start(WrongActivity.class, "WrongActivity",
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The page's URL before any upload; after a failure it must still be the last loaded URL,
        // which shows no callback ran.
        String page = shadowOf(webView(wrong)).getLastLoadedUrl();
        exerciseApp("RecordDialogActivity", true);
        callBridge(webView(wrong), "voiceInput", 1, 41, "onVoiceInput");
        // A 0-byte file makes the server answer a nonzero code, and the screen shows its busy
        // toast.
        answer(wrong, new Intent().putExtra("url_key", answerFile("empty.amr", 0).getPath()), "网络繁忙");
        // The request reached the voice path and counts as a hit, but nothing was stored.
        assertEquals("/api/student/answer/uploadVoice", server.hits().get(0).path);
        assertTrue(server.uploads().isEmpty());
        assertEquals(page, shadowOf(webView(wrong)).getLastLoadedUrl());
        assertEquals(View.GONE, progressBar(wrong, R.id.pb_yf_wrong));

        // The file the exercise app named is missing: refused too; the next upload on the shared client still goes through.
        callBridge(webView(wrong), "voiceInput", 1, 43, "onVoiceInput");
        // The file is never created, so the path the exercise app names does not exist.
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.amr");
        answer(wrong, new Intent().putExtra("url_key", missing.getPath()), "网络繁忙");
        assertEquals(page, shadowOf(webView(wrong)).getLastLoadedUrl());
        // Reset so the next assertUploaded counts only the upload that follows.
        server.reset();
        // A third upload on the same screen succeeds, showing the earlier failures left the shared
        // client usable.
        callBridge(webView(wrong), "voiceInput", 1, 44, "onVoiceInput");
        answer(wrong, new Intent().putExtra("url_key", answerFile("voice.amr", 100).getPath()), "上传成功");
        assertUploaded(wrong, "/api/student/answer/uploadVoice", null, "www.school-portal.example", "onVoiceInput", 44);

        // The server's name does not resolve (no network to it): 上传失败, progress bar hidden.
        OkHttpClient client = FileTransferImpl.client;
        // Every DNS lookup throws UnknownHostException, so requests fail before reaching the
        // server.
        FileTransferImpl.client = client.newBuilder().dns(host -> {
            throw new UnknownHostException(host);
        }).build();
        try {
            YFWebActivity testLink = start(YFWebActivity.class, "TestLinkActivity", Manifest.permission.READ_PHONE_STATE);
            page = shadowOf(webView(testLink)).getLastLoadedUrl();
            // TestLinkActivity opens YFWebActivity; its page URL is checked so the unchanged-URL
            // check below has a known value to compare.
            assertEquals("http://www.school-portal.example:8080/", page);
            exerciseApp("DrawBoardActivity", true);
            callBridge(webView(testLink), "handInput", 0, 42, "onHandInput");
            answer(testLink, new Intent().putExtra("url_key", answerFile("drawing.png", 10).getPath()), "上传失败");
            // The single hit is the successful upload above; the failed request added none.
            assertEquals(1, server.hits().size());
            assertEquals(page, shadowOf(webView(testLink)).getLastLoadedUrl());
            assertEquals(View.GONE, progressBar(testLink, R.id.pb_yf));
        } finally {
            // The original client is restored even if an assertion fails, so later tests use the
            // real one.
            FileTransferImpl.client = client;
        }

        server.reset();
        // The server answers an error status (here 404: every upload goes to a path it does not serve): 上传失败, progress bar hidden.
        FileTransferImpl.client = client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().encodedPath("/api/student/answer/gone").build()).build())).build();
        exerciseApp("DrawBoardActivity", true);
        try {
            // Each screen runs both uploads against the rewritten path.
            for (Object[] screen : SCREENS) {
                Activity activity = start(screen, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                for (int appType = 0; appType <= 1; appType++) { // the interaction upload, then the homework upload
                    // The question id stays 45; only the toast and the progress bar are checked.
                    callBridge(webView(activity), "handInput", appType, 45, "onHandInput");
                    // A fresh 10-byte drawing each time, overwriting the same cache file.
                    answer(activity, new Intent().putExtra("url_key", answerFile("drawing.png", 10).getPath()), "上传失败");
                    assertEquals(screen[0] + " hides its progress bar", View.GONE, progressBar(activity, (Integer) screen[2]));
                }
            }
            // Two requests per screen, each answered with an error status and none stored: 2 x 6 =
            // 12 hits.
            assertEquals(2 * SCREENS.length, server.hits().size());
            assertTrue(server.uploads().isEmpty());
        } finally {
            // Restored even when an assertion fails, so later tests get the real client.
            FileTransferImpl.client = client;
        }
    }
}

/*
 * Checks the voiceSdk bridge method of ChangeEnglishActivity. With both permissions granted it
 * shows a recording dialog. A tap stops the recording and sends it for scoring. The server's
 * answer then reaches the page through the named callback. The back key cancels without scoring,
 * and a missing RECORD_AUDIO permission gives a toast. callVoiceSdk starts the activity, calls the
 * bridge and drains the looper. The shared server records each evaluation for the assertions.
 */
package com.galvanor.YFJYStudentWeb.activity;

import static com.galvanor.YFJYStudentWeb.TestSupport.callBridge;
import static com.galvanor.YFJYStudentWeb.TestSupport.desktop;
import static com.galvanor.YFJYStudentWeb.TestSupport.waitFor;
import static com.galvanor.YFJYStudentWeb.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.recordview.WaveMp3Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandInServer;

/** The page's voiceSdk records, the tap stops, the evaluation's answer reaches the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class SpokenEnglishTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The bridge gets 0, the text to read and the callback name onScore, so any score arrives as
     * javascript:onScore('...').
     */
    private WebView callVoiceSdk(String text) throws Exception {
        WebView wv = webView(Robolectric.buildActivity(ChangeEnglishActivity.class,
                desktop("ChangeEnglishActivity")).setup().get());
        callBridge(wv, "voiceSdk", 0, text, "onScore");
        shadowOf(Looper.getMainLooper()).idle();
        return wv;
    }

    @Test
    public void grantedItRecordsAndTheTapSendsTheEvaluationToThePage() throws Exception {
        StandInServer server = StandInServer.shared();
        // The reset clears earlier evaluations, so lastEvaluation can only come from this test.
        server.reset();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView wv = callVoiceSdk("it's a fine day");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("正在录音...", ((TextView) dialog.findViewById(R.id.tv_record)).getText().toString());
        assertTrue(((WaveMp3Recorder) dialog.findViewById(R.id.waveLineView)).isRecording());
        // The microphone's shadow writes nothing: these bytes stand for the recording.
        byte[] audio = new byte[24000];
        // 24000 zero bytes are written to the file that is uploaded, so audioSize must come back
        // as 24000.
        Files.write(new File(app.getFilesDir(), "sdkwav.m4a").toPath(), audio);

        // The tap on ll_voice stops recording; the label switches to the scoring text while the
        // evaluation runs.
        dialog.findViewById(R.id.ll_voice).performClick();
        assertEquals("正在打分...", ((TextView) dialog.findViewById(R.id.tv_record)).getText().toString());
        // Scoring finishes off the main thread, so the callback URL is polled for up to 10
        // seconds.
        waitFor(() -> String.valueOf(shadowOf(wv).getLastLoadedUrl()).startsWith("javascript:onScore("), 10000);

        StandInServer.Evaluation got = server.lastEvaluation();
        assertEquals("it's a fine day", got.text);
        assertEquals("demo_user", got.user);
        assertEquals(app.getString(R.string.token), got.token);
        assertEquals(audio.length, got.audioSize);
        // The answer is quoted for the page with its single quotes escaped, so it's becomes it\'s.
        assertEquals("javascript:onScore('" + got.answer.replace("'", "\\'") + "')", shadowOf(wv).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theBackKeyClosesTheDialogAndEndsTheRecordingWithoutAScore() throws Exception {
        StandInServer server = StandInServer.shared();
        server.reset();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView wv = callVoiceSdk("good morning");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WaveMp3Recorder recorder = dialog.findViewById(R.id.waveLineView);

        // Back both closes the dialog and stops the recorder.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertFalse(recorder.isRecording());
        // Past the 20 s countdown: nothing is evaluated and the page gets no callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertNull(server.lastEvaluation());
        assertFalse(String.valueOf(shadowOf(wv).getLastLoadedUrl()).startsWith("javascript:onScore("));
    }

    @Test
    public void theRecordersStartRecordingRecords() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The recorder is built directly on the application, with no dialog or page around it.
        WaveMp3Recorder recorder = new WaveMp3Recorder(app);
        recorder.startRecording("good morning");
        assertTrue(recorder.isRecording());
        // The recording started here is ended before the test returns.
        recorder.stopRecord(false);
    }

    @Test
    public void deniedItToastsAndShowsNoDialog() throws Exception {
        // Only storage is granted, so the missing RECORD_AUDIO permission gives the toast and no
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        callVoiceSdk("good morning");
        assertEquals("权限被拒绝,请前往设置界面手动开启", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}

/*
 * Drives the speech SDK the way a caller does, under Robolectric with FedMediaRecorder shadowing
 * MediaRecorder, so each test sets the microphone level and reads back the recorder that last
 * started. Every listener appends to one shared events list, so a test asserts the order of
 * record, voice and evaluation callbacks in one comparison. The voice-activity tests run real time
 * and the main looper together through recordUntilStopped, and the evaluation tests wait on the
 * answer with waitFor. The static recorder state is reset before each test, so a recorder from one
 * test is never seen by the next.
 */
package com.galvanor.YFJYStudentWeb.speech;

import static com.galvanor.YFJYStudentWeb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.talsatec.library.AudioRecordManager;
import com.talsatec.library.HandleFileWhenRecord;
import com.talsatec.library.OnEvaluateListener;
import com.talsatec.library.OnRecordListener;
import com.talsatec.library.OnVoiceEvaluateListener;
import com.talsatec.library.SyllaConverter;
import com.talsatec.library.TalsaTecSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** The speech SDK as a caller uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedMediaRecorder.class)
public class SpeechSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, because the evaluation answer may be appended off the test thread
     * while waitFor reads the size.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Both evaluating listeners store the raw result string as an event, so a test can compare it
     * with the server's answer or parse its err_code.
     */
    private final OnVoiceEvaluateListener voice = new OnVoiceEvaluateListener() {
        public void onEvaluating() { events.add("evaluating"); }
        public void onEvaluateCallback(String result) { events.add(result); }
        public void onBeginRecord() { events.add("voice begin"); }
        public void onStopRecord() { events.add("voice stop"); }
    };
    /**
     * Labels its events "record ..." rather than "voice ...", so a test can tell which listener
     * the SDK told about a start or stop.
     */
    private final OnRecordListener record = new OnRecordListener() {
        public void onBeginRecord() { events.add("record begin"); }
        public void onStopRecord() { events.add("record stop"); }
    };
    private final OnEvaluateListener evaluate = new OnEvaluateListener() {
        public void onEvaluating() { events.add("evaluating"); }
        public void onEvaluateCallback(String result) { events.add(result); }
    };

    @Before
    public void quietMicrophone() {
        // last and level are static and outlive a test; clearing last lets a test assert that no
        // recorder was started.
        FedMediaRecorder.last = null;
        FedMediaRecorder.level = 10; // above zero, well under the 62 dB of speech
    }

    /**
     * The two permissions beginRecord checks before it reads the text.
     */
    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** The SDK times its VAD with the real clock: polls the microphone every 20 ms until it stops. */
    private long recordUntilStopped(TalsaTecSdk sdk, long speechMillis) throws Exception {
        long start = System.currentTimeMillis();
        sdk.beginRecord();
        assertTrue(sdk.isRecording());
        // The 8000 ms cap ends a loop whose VAD never stops; the caller gets the elapsed time and
        // judges it.
        while (sdk.isRecording() && System.currentTimeMillis() - start < 8000) {
            Thread.sleep(10);
            // 5000 while inside speechMillis, then 10, so speechMillis 0 is silence from the start
            // and Long.MAX_VALUE is speech throughout.
            FedMediaRecorder.level = System.currentTimeMillis() - start < speechMillis ? 5000 : 10;
            // The real 10 ms sleep moves the wall clock the SDK times with, and idling 20 ms runs
            // the main-looper tasks that are due, letting the next poll run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return System.currentTimeMillis() - start;
    }

    @Test
    public void beginRecordChecksStorageThenAudioThenText() {
        // Permissions granted in one row stay granted, so each row leaves exactly the next check
        // failing: the null row grants nothing, so storage fails first, and the last row fails
        // only on the text.
        String[][] cases = {
                {null, "请先获取写存储权限"},
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, "请先获取录音权限"},
                {Manifest.permission.RECORD_AUDIO, "还未设置语音文字，请使用 setText(String content)"},
                {" ", "评测文字不能为空，请检查并使用 setText(String content)"},
        };
        TalsaTecSdk sdk = new TalsaTecSdk(app);
        for (String[] c : cases) {
            // The " " row sets whitespace-only text instead of granting; its expected message is
            // the empty-text one, so whitespace counts as empty.
            if (" ".equals(c[0])) {
                sdk.setText(" \t ");
            } else if (c[0] != null) {
                shadowOf(app).grantPermissions(c[0]);
            }
            sdk.beginRecord();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(sdk.isRecording());
            // None of the failed checks got as far as starting a recorder.
            assertNull(FedMediaRecorder.last);
        }
    }

    @Test
    public void startAndStopTellTheRecordListenerBeforeTheEvaluateListener() {
        grant();
        TalsaTecSdk sdk = new TalsaTecSdk(app).setText("hello").setCallbackListener(voice).setRecordListener(record);
        sdk.beginRecord();
        assertTrue(sdk.isRecording());
        // With no voice path set, the recorder writes to the generate_sDkFileName path.
        assertEquals(HandleFileWhenRecord.generate_sDkFileName(app), FedMediaRecorder.last.getOutputPath());
        sdk.stopRecord();
        assertFalse(sdk.isRecording());
        // While a record listener was set, the voice listener got no begin or stop; with it
        // cleared, the second take's begin and stop go to the voice listener.
        sdk.setRecordListener(null).setVoicePath(app.getFilesDir() + "/mine.m4a").beginRecord();
        assertEquals(app.getFilesDir() + "/mine.m4a", FedMediaRecorder.last.getOutputPath());
        sdk.stopRecord();
        assertEquals(Arrays.asList("record begin", "record stop", "voice begin", "voice stop"), events);
    }

    @Test
    public void aRecorderThatCannotPrepareIsDroppedAndTheNextStartRecords() {
        grant();
        // The directory does not exist, so FedMediaRecorder.prepare throws on opening the file;
        // the SDK must not be recording afterwards, and a later begin with a good path must still
        // start.
        TalsaTecSdk sdk = new TalsaTecSdk(app).setText("hello").setVoicePath(app.getFilesDir() + "/no/such/dir.m4a");
        sdk.beginRecord();
        assertFalse(sdk.isRecording());
        sdk.setVoicePath(app.getFilesDir() + "/mine.m4a").beginRecord();
        assertTrue(sdk.isRecording());
        sdk.stopRecord();
    }

    @Test
    public void aCallersStopEndsTheVadPolling() {
        grant();
        TalsaTecSdk sdk = new TalsaTecSdk(app).setText("hello");
        sdk.beginRecord();
        sdk.stopRecord();
        // Duration.ZERO means the main looper has nothing scheduled, so stopRecord also removed
        // the pending VAD poll.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void theVadStopsIdleWithoutEvaluatingAndAfterSpeechEvaluates() throws Exception {
        grant();
        // Silence from the start with vad_bos 300: the take ends after at least 300 ms, reporting
        // begin and stop but no evaluation.
        TalsaTecSdk sdk = new TalsaTecSdk(app).setText("hello").setCallbackListener(voice).setVadbos(300);
        assertTrue(recordUntilStopped(sdk, 0) >= 300);
        assertEquals(Arrays.asList("voice begin", "voice stop"), events);

        // Speech for 200 ms, then silence past vad_eos: stop and evaluate what was recorded.
        events.clear();
        // Gets the shared server before the take whose stop sends an evaluation.
        StandInServer.shared();
        // FedMediaRecorder.prepare opens this path in "rw" mode, which does not truncate, so these
        // 4000 bytes are still there to upload when the take stops.
        Files.write(new File(HandleFileWhenRecord.generate_sDkFileName(app)).toPath(), new byte[4000]);
        // vad_bos 60000 keeps the begin-silence limit from ending the take, leaving vad_eos 300 to
        // end it.
        sdk.setVadbos(60000).setVadeos(300);
        // 200 ms of speech plus 300 ms of trailing silence gives at least 500 ms.
        assertTrue(recordUntilStopped(sdk, 200) >= 500);
        assertEquals(Arrays.asList("voice begin", "voice stop", "evaluating"), events.subList(0, 3));
        // The answer arrives after stopRecord as the fourth event.
        waitFor(() -> events.size() == 4, 10000);
        assertEquals(0, new JSONObject(events.get(3)).getInt("err_code"));

        // Speech time limit 0: 1800 ms + 350 per character and per gap, here 3550 ms for "a b c".
        events.clear();
        // Speech throughout with vad_eos 60000, so only the text-length limit can end this take.
        sdk.setText("a b c").setSpeechTimeout(0).setVadeos(60000);
        long took = recordUntilStopped(sdk, Long.MAX_VALUE);
        assertTrue("stopped after " + took, took >= 3550 && !sdk.isRecording());
        assertEquals(Arrays.asList("voice begin", "voice stop", "evaluating"), events.subList(0, 3));
    }

    @Test
    public void doEvaluatingSendsTextFileUserAndTokenAndAFailureAnswers9999() throws Exception {
        // reset clears the recorded hits, so hits().size() counts only this test's requests.
        StandInServer server = StandInServer.shared();
        server.reset();
        File voiceFile = new File(app.getFilesDir(), "answer.m4a");
        Files.write(voiceFile.toPath(), new byte[8000]);
        // The text is padded with spaces and the server receives "hello", so the text is trimmed
        // before it is sent.
        TalsaTecSdk sdk = new TalsaTecSdk(app).setText(" hello ").setVoicePath(voiceFile.getPath());
        sdk.setUserId("u9");
        sdk.setToken("tk");

        sdk.doEvaluating(null);
        sdk.doEvaluating(evaluate);
        // "evaluating" is reported before the call returns; the answer follows later.
        assertEquals(Arrays.asList("evaluating"), events);
        waitFor(() -> events.size() == 2, 10000);
        StandInServer.Evaluation got = server.lastEvaluation();
        // The listener gets the server's answer string unchanged.
        assertEquals(got.answer, events.get(1));
        assertEquals(1, server.hits().size()); // the null listener sent nothing
        assertEquals("hello", got.text);
        assertEquals("u9", got.user);
        assertEquals("tk", got.token);
        // All 8000 bytes written above were uploaded.
        assertEquals(8000, got.audioSize);

        // A missing voice file still answers the listener, with err_code 9999, as the fourth
        // event.
        sdk.setVoicePath(app.getFilesDir() + "/missing.m4a").doEvaluating(evaluate);
        waitFor(() -> events.size() == 4, 10000);
        assertEquals(9999, new JSONObject(events.get(3)).getInt("err_code"));
    }

    @Test
    public void audioRecordManagerWritesThePcmItReadsAndReleaseMakesANewOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read fills the chunk with the read's count, 1, 2 then 3, and the fourth read
        // returns 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                if (reads == 3) {
                    return 0; // the end of the input ends the reading
                }
                Arrays.fill(buffer, offset, offset + size, (byte) ++reads);
                return size;
            }
        });
        AudioRecordManager manager = AudioRecordManager.getAudioRecordManger();
        int chunk = manager.getMinBufferSize();
        File pcm = new File(app.getFilesDir(), "take.pcm");
        manager.startRecord(pcm.getPath());
        // The manager writes on another thread, so wait until three chunks have reached the file
        // before stopping.
        waitFor(() -> pcm.length() == 3L * chunk, 5000);
        manager.stopRecord();
        byte[] bytes = Files.readAllBytes(pcm.toPath());
        assertEquals(3 * chunk, bytes.length);
        // The first byte comes from read 1 and the last from read 3, so the chunks are written in
        // the order read.
        assertEquals(1, bytes[0]);
        assertEquals(3, bytes[bytes.length - 1]);
        manager.release();
        // release drops the held instance, so the next getAudioRecordManger builds a new one.
        assertNotSame(manager, AudioRecordManager.getAudioRecordManger());
    }

    @Test
    public void recordingPathsAndThePhoneticTable() {
        String files = app.getFilesDir().toString();
        assertEquals(files + "/sdkwav.m4a", HandleFileWhenRecord.generate_strFileName(app));
        assertEquals(files + "/sdkwav.wav", HandleFileWhenRecord.generate_strFileNameWav(app));
        // All three recording paths lie directly in the app's files directory.
        assertEquals(files + "/ise.m4a", HandleFileWhenRecord.generate_sDkFileName(app));
        File temp = new File(Environment.getExternalStorageDirectory(), "AudioRecorder/record_temp.raw");
        assertEquals(temp.getAbsolutePath(), HandleFileWhenRecord.getTempFilename());
        // getTempFilename also creates the AudioRecorder directory on external storage.
        assertTrue(temp.getParentFile().isDirectory());

        Map<String, String> ipa = SyllaConverter.getPhonetic();
        // 41 entries; "ix" and "ih" map to the same symbol, so several codes can share one value.
        assertEquals(41, ipa.size());
        assertEquals("ɪ", ipa.get("ix"));
        assertEquals("ɪ", ipa.get("ih"));
        assertEquals("θ", ipa.get("th"));
        assertEquals("ŋ", ipa.get("ng"));
        assertEquals("dʒ", ipa.get("jh"));
    }
}

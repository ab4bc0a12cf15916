/*
 * Wave-line view that records voice through the TalsaTec SDK and animates while recording. The
 * constructor configures the SDK through initRecorder. startRecord sets the evaluation text,
 * begins recording and starts a self-reposting task that refreshes the volume. stopRecord cancels
 * that task and stops the animation and recording. When the user stopped the recording, it also
 * requests evaluation. The SDK then calls back with a result, which is forwarded with the recorded
 * file path to the registered listener.
 */
package com.galvanor.YFJYStudentWeb.recordview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.talsatec.library.HandleFileWhenRecord;
import com.talsatec.library.OnVoiceEvaluateListener;
import com.talsatec.library.TalsaTecAudioFormat;
import com.talsatec.library.TalsaTecSdk;
import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.dialog.RecorderDialog;
import com.galvanor.YFJYStudentWeb.util.LogUtils;

public class WaveMp3Recorder extends WaveLineView {

    /**
     * Delay in milliseconds between volume refreshes scheduled by mRecordProgressTask.
     */
    private int UPDATE_TIME = 200;

    private Handler mHandler = new Handler();
    /**
     * Static, so every instance reports the path generated by the most recent initRecorder call.
     */
    private static String m4aFile;
    private TalsaTecSdk mTestSdk;
    /**
     * onEvaluateCallback uses this without a null check, so setOnRecordFinishListener must be
     * called before an evaluation result arrives.
     */
    private RecorderDialog.OnRecordListener mOnRecordListener;

    public WaveMp3Recorder(Context context) {
        this(context, null);
    }

    public WaveMp3Recorder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveMp3Recorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initRecorder(context);
    }

    private void updateRecordingUI() {
        if (mTestSdk != null) {
            // Sets a fixed level of 50 on each tick rather than a measured input level.
            setVolume(50);
        }
    }

    private void updateStopRecordUI() {
        stopAnim();
    }

    private void updateStartRecordUI() {
        startAnim();
    }

    public void setOnRecordFinishListener(RecorderDialog.OnRecordListener onRecordFinishListener) {
        mOnRecordListener = onRecordFinishListener;
    }

    /**
     * 设置评测文本
     */
    private void setPrameter(String content) {

        mTestSdk.setText(content);
    }

    /**
     * Generates a new file name, then points the SDK at it in m4a format with fixed user id and
     * resource token. Calling it again replaces mTestSdk and the shared path.
     */
    public void initRecorder(Context context) {
        m4aFile = HandleFileWhenRecord.generate_strFileName(context.getApplicationContext());

        mTestSdk = new TalsaTecSdk(context);
        mTestSdk.setCallbackListener(voiceEvaluateListener);
        mTestSdk.setAudioFormat(TalsaTecAudioFormat.m4a);
        mTestSdk.setVoicePath(m4aFile);
        mTestSdk.setUserId("demo_user");
        mTestSdk.setToken(context.getString(R.string.token));

    }

    /**
     * Like startRecord but without starting the wave animation. If setPrameter or beginRecord
     * throws, the exception is printed and no progress task is posted.
     */
    public void startRecording(String content) {
        try {
            setPrameter(content);
            mTestSdk.beginRecord();
            if (mHandler != null) {
                mHandler.post(mRecordProgressTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void stopRecord(boolean isFromUser) {
        if (mHandler != null) {
            // A null token removes every pending message, which ends the repeating
            // mRecordProgressTask; without it the task would keep reposting every 200 ms.
            mHandler.removeCallbacksAndMessages(null);
        }

        updateStopRecordUI();

        // Stops only while the SDK reports it is recording, so a repeated stop only updates the UI;
        // evaluates only a stop from the user (a tap or the time limit), not a closed dialog.
        if (mTestSdk != null && mTestSdk.isRecording()) {
            mTestSdk.stopRecord();
            if (isFromUser) {
                mTestSdk.doEvaluating();
            }
        }
    }

    /**
     * Stops without evaluation, since isFromUser is false.
     */
    public void stopRecord() {
        stopRecord(false);
    }

    public void startRecord(String content) {
        updateStartRecordUI();

        try {
            setPrameter(content);
            mTestSdk.beginRecord();
            if (mHandler != null) {
                mHandler.post(mRecordProgressTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRecording() {
        return mTestSdk != null && mTestSdk.isRecording();
    }

    /**
     * Runs once when posted at start, then reposts itself every UPDATE_TIME ms until stopRecord
     * clears the handler queue.
     */
    private Runnable mRecordProgressTask = new Runnable() {
        @Override
        public void run() {
            updateRecordingUI();
            if (mHandler != null) {
                mHandler.postDelayed(mRecordProgressTask, UPDATE_TIME);
            }
        }
    };

    private OnVoiceEvaluateListener voiceEvaluateListener = new OnVoiceEvaluateListener() {
        @Override
        public void onEvaluating() {
            LogUtils.e("=====onEvaluating=====");
        }

        @Override
        public void onEvaluateCallback(String result) {
            // Reached only after doEvaluating in stopRecord(true); forwards the result string
            // together with the recorded file path.
            mOnRecordListener.onStopRecord(result, m4aFile);
        }

        @Override
        public void onBeginRecord() {
            LogUtils.e("======onBeginRecord==");
        }

        @Override
        public void onStopRecord() {
            LogUtils.e("=======onStopRecord");
        }
    };
}

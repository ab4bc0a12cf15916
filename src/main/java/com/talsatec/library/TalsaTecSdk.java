/*
 * Records the user reading a set text to an AAC file with MediaRecorder, watches the microphone
 * level to stop on its own, and uploads the text and file through UploadWordWaveTask. beginRecord
 * checks permissions and text, then startOrStopAudioRecord starts the recorder and vadCore.
 * vadCore reposts itself every SPACE ms on mMicHandler. stopRecord, called by the client or by
 * vadCore, ends the polling and stops the recorder through the same toggle. doEvaluating uploads
 * the file that m4aFileName names and passes the first response string to a listener. setText must
 * be called before beginRecord.
 */
package com.talsatec.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import talsatec.com.library.R;

public class TalsaTecSdk {
    private final static String AUDIO_FORMAT = "audio_format";
    private final static String LANGUAGE = "language";
    private final static String ISE_CATEGORY = "category";
    private final static String VAD_BOS = "vad_bos";
    private final static String VAD_EOS = "vad_eos";
    private final static String ENGLISH_LEVEL = "english_level";
    private final static String FEEDBACK_TYPE = "feedback_type";

    /**
     * Insertion-ordered settings keyed by the constants above. vadCore parses VAD_BOS and VAD_EOS
     * back to millisecond ints on every poll, so both must hold integer strings.
     */
    private HashMap<String, String> mSetting = new LinkedHashMap<>();
    private OnVoiceEvaluateListener evaluateListener = null;
    private OnRecordListener recordListener = null;
    private boolean mRecording = false;
    /**
     * These two flags form vadCore's four states. Neither set means waiting for speech. Only _1
     * means one loud sample awaiting confirmation. Only _2 means confirmed speech. Both mean
     * speech followed by quiet since mEffectiveStartTime.
     */
    private boolean isEffectiveRecording_1 = false;
    private boolean isEffectiveRecording_2 = false;
    /**
     * Set only by resetStatus at the start of a recording. Both the idle limit and the speech caps
     * are therefore measured from that moment, not from the last sound.
     */
    private long mIdleStartTime = 0;
    private long mEffectiveStartTime = 0;
    private long mEffectiveDescendTime = 0;
    private long mTotalAlowTimeStamp = 1800;
    /**
     * Caps recording time once sound is detected. A value above 0 is the limit in ms. A value of 0
     * selects mTotalAlowTimeStamp, which getAllowTimeStamp recomputes from the text at each start.
     * The default of -1 sets no cap.
     */
    private int mSpeechTimeOut = -1;
    private String mUserId = "guest";
    /**
     * Loudness threshold on vadCore's scale of 20·log10 of the peak amplitude over BASE. A value
     * of 62 dB matches a peak of about 1259.
     */
    private int mEnvNoiseDB = 62;
    private int BASE = 1;
    private int SPACE = 20;// 间隔取样时间
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the SDK, and vadCore runs on that thread.
     */
    private Handler mMicHandler = new Handler();

    private String mContent;
    private String mVoicePath;
    private Context mContext;
    private MediaRecorder mMediaRecorder;
    private String mToken;

    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            vadCore();
        }
    };

    private static String TALSATEC_URL;
    private static String TALSATEC_EVALUATE_TYPE;
    private static String TALSATEC_VOICE_FILE_EXT;
    private static String TALSATEC_USER;

    public TalsaTecSdk(Context context) {
        this.mContext = context;
        Log.w("sdklog", "TALSATEC_URL");
        // These static fields are shared by every instance and overwritten by each construction.
        // mToken belongs to this instance and setToken can replace it.
        TALSATEC_URL = mContext.getString(R.string.url_t02);
        mToken = mContext.getString(R.string.TOKEN);
        TALSATEC_EVALUATE_TYPE = mContext.getString(R.string.TALSATEC_EVALUATE_TYPE);
        TALSATEC_VOICE_FILE_EXT = mContext.getString(R.string.TALSATEC_VOICE_FILE_EXT);
        TALSATEC_USER = mContext.getString(R.string.TALSATEC_USER);
        mSetting.put(VAD_BOS, "5000");
        mSetting.put(VAD_EOS, "1800");
        mSetting.put(AUDIO_FORMAT, TalsaTecAudioFormat.m4a.name());
    }

    public TalsaTecSdk setCallbackListener(OnVoiceEvaluateListener listener) {
        // 设置监听器回调事件
        this.evaluateListener = listener;
        return this;
    }

    public TalsaTecSdk setRecordListener(OnRecordListener listener) {
        // 设置监听器回调事件
        this.recordListener = listener;
        return this;
    }

    //提交评测服务
    public void doEvaluating() {
        Log.w("sdklog", mContent + ":  " + m4aFileName);
        if (evaluateListener == null) {
            Log.w("sdklog", "evaluateListener 不能为空");
        } else {
            // The eight arguments are positional and must stay in the order UploadWordWaveTask
            // reads them. The reply arrives on the UI thread, while onEvaluating fires as soon as
            // the task is queued, before any reply.
            new UploadWordWaveTask(new UploadWordWaveTask.AsyncResponse() {
                @Override
                public void iComeFromServer(List<String> result) {
                    evaluateListener.onEvaluateCallback(result.get(0));
                }
            }).execute(TALSATEC_URL, TALSATEC_EVALUATE_TYPE, mContent, TALSATEC_VOICE_FILE_EXT, m4aFileName, mToken,
                    TALSATEC_USER, mUserId);
            evaluateListener.onEvaluating();
        }
    }

    //提交评测服务（使用指定的监听器）
    public void doEvaluating(final OnEvaluateListener listener) {
        if (listener != null) {
            new UploadWordWaveTask(new UploadWordWaveTask.AsyncResponse() {
                @Override
                public void iComeFromServer(List<String> result) {
                    listener.onEvaluateCallback(result.get(0));
                }
            }).execute(TALSATEC_URL, TALSATEC_EVALUATE_TYPE, mContent, TALSATEC_VOICE_FILE_EXT, m4aFileName, mToken,
                    TALSATEC_USER, mUserId);
            listener.onEvaluating();
        }
    }

    //开始录音
    public void beginRecord() {
        // Ignored while recording. Otherwise the checks run in this order: write permission,
        // record permission, null text, empty text. The first that fails shows a toast, and
        // nothing starts.
        if (!mRecording) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, "请先获取写存储权限", Toast.LENGTH_LONG).show();
            } else if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission
                    .RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, "请先获取录音权限", Toast.LENGTH_LONG).show();
            } else if (mContent == null) {
                Toast.makeText(mContext, "还未设置语音文字，请使用 setText(String content)", Toast.LENGTH_LONG).show();
            } else if (mContent.length() == 0) {
                Toast.makeText(mContext, "评测文字不能为空，请检查并使用 setText(String content)", Toast.LENGTH_LONG).show();
            } else {
                startOrStopAudioRecord();

            }
        }
    }

    //结束录音
    public void stopRecord() {
        if (mRecording) {
            // The VAD's polling ends with the recording, so a later start begins the only chain.
            mMicHandler.removeCallbacks(mUpdateMicStatusTimer);
            startOrStopAudioRecord();
        }
    }

    private String m4aFileName;

    /**
     * Toggles between starting and stopping, and flips mRecording only at the end, so a failed
     * prepare leaves it false. Start and stop events go to recordListener when it is set, and to
     * evaluateListener otherwise.
     */
    private void startOrStopAudioRecord() {

        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        if (!mRecording) {
            if (recordListener != null) {
                recordListener.onBeginRecord();
            } else {
                if (evaluateListener != null) {
                    evaluateListener.onBeginRecord();
                }
            }

            // MediaRecorder needs the source, then the output format, then the encoder and its
            // parameters, then the output file, all before prepare. This setup gives mono AAC at
            // 22050 Hz and 64 kbps, about 8 KB a second, in an MPEG-4 container.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioChannels(1);
            mMediaRecorder.setAudioSamplingRate(22050);
            mMediaRecorder.setAudioEncodingBitRate(64000);

            // An explicit voice path wins. Otherwise every recording reuses the same ise.m4a in
            // app storage and overwrites the previous take.
            if (this.mVoicePath != null) {
                this.m4aFileName = this.mVoicePath;
            } else {
                this.m4aFileName = HandleFileWhenRecord.generate_sDkFileName(mContext);
            }
            mMediaRecorder.setOutputFile(this.m4aFileName);
            try {
                mMediaRecorder.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                // Unprepared, it cannot start: it is released so the next start builds a new one,
                // and this start ends here, not recording.
                mMediaRecorder.release();
                mMediaRecorder = null;
                return;
            }
            mMediaRecorder.start();
            // 开始检测语音活动
            resetStatus();
            // resetStatus must run first so the timers start now. This first call also starts the
            // polling chain.
            vadCore();
        } else {
            try {
                // The calling thread sleeps 200 ms before stop, so another 200 ms of audio is
                // captured. When vadCore triggers the stop, this sleep blocks the handler's
                // thread.
                Thread.sleep(200);
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                mMediaRecorder.reset();
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            if (recordListener != null) {
                recordListener.onStopRecord();
            } else {
                if (evaluateListener != null) {
                    evaluateListener.onStopRecord();
                }
            }
        }
        mRecording = !mRecording;

    }

    private void vadCore() {
        if (mMediaRecorder != null) {
            // getMaxAmplitude returns the peak since its previous call, so each poll sees the peak
            // of its own window. A peak of 0 or 1 gives a ratio of at most 1, which skips every
            // check, timeouts included, and only reschedules. For example, a peak of 12600 gives
            // 20·log10(12600) ≈ 82 dB.
            double ratio = (double) mMediaRecorder.getMaxAmplitude() / BASE;
            if (ratio > 1) {
                double db = 20 * Math.log10(ratio);
                if (!isEffectiveRecording_1 && !isEffectiveRecording_2) {
                    //检测语音状态
                    //首先检测是否空闲是否超过了允许时间
                    int vad_b = Integer.parseInt(mSetting.get(VAD_BOS));
                    // Idle limit: while no sound has passed the threshold, reaching VAD_BOS ms
                    // (5000 by default) after the start stops the recording without evaluating it.
                    if (System.currentTimeMillis() - mIdleStartTime > vad_b) {
                        Log.w("sdklog", "空闲超过5s，自动停止：");
                        stopRecord();
                        return;
                    }
                    if (db > mEnvNoiseDB) {//当声波检测器声音大于噪音阈值
                        isEffectiveRecording_1 = true;
                    }
                } else {
                    if (mSpeechTimeOut > 0) {
                        if (System.currentTimeMillis() - mIdleStartTime > mSpeechTimeOut) {
                            Log.w("sdklog", "非空闲超过最大时间，自动停止：");
                            stopRecord();
                            doEvaluating();
                            return;
                        }
                    } else if (mSpeechTimeOut == 0) {
                        if (System.currentTimeMillis() - mIdleStartTime > mTotalAlowTimeStamp) {
                            Log.w("sdklog", "非空闲超过最大时间，自动停止：");
                            stopRecord();
                            doEvaluating();
                            return;
                        }
                    }

                    // A first loud sample counts as speech only if the next sample is loud too. A
                    // quiet second sample drops back to waiting.
                    if (isEffectiveRecording_1 && !isEffectiveRecording_2) {
                        //再次高于阈值则确认进入有效语音
                        if (db > mEnvNoiseDB) {
                            isEffectiveRecording_2 = true;
                        }
                        isEffectiveRecording_1 = false;

                    } else if (!isEffectiveRecording_1 && isEffectiveRecording_2) {
                        //低于阈值时记录静音开始时间
                        if (db <= mEnvNoiseDB) {
                            isEffectiveRecording_1 = true;
                            mEffectiveStartTime = System.currentTimeMillis();
                        }
                    } else if (isEffectiveRecording_1 && isEffectiveRecording_2) {
                        // During a quiet spell, a loud sample returns to speech, and the next
                        // quiet sample restarts the clock. Quiet lasting more than VAD_EOS ms
                        // (1800 by default) ends the take and submits it. At 20 ms per poll, that
                        // is about 90 quiet samples in a row.
                        if (db > mEnvNoiseDB) {
                            isEffectiveRecording_1 = false;
                        } else {
                            mEffectiveDescendTime = System.currentTimeMillis();
                            int vad_e = Integer.parseInt(mSetting.get(VAD_EOS));
                            if ((mEffectiveDescendTime - mEffectiveStartTime) > vad_e) {
                                resetStatus();
                                // 停止
                                Log.w("sdklog", "读完超过1.8s，自动停止：");
                                stopRecord();
                                doEvaluating();
                                return;
                            }
                        }
                    }

                }
            }
        }
        mMicHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
    }

    private void resetStatus() {
        // 恢复默认状态
        mIdleStartTime = System.currentTimeMillis();
        mTotalAlowTimeStamp = getAllowTimeStamp();
        isEffectiveRecording_1 = false;
        isEffectiveRecording_2 = false;
        mEffectiveStartTime = 0;
        mEffectiveDescendTime = 0;
    }

    /**
     * Allows 1800 ms plus 350 ms for each character and for each gap between space-separated
     * words. For example, "hello world" gives 1800 + 5·350 + 5·350 + 1·350 = 5650 ms. Repeated
     * spaces produce empty tokens, and each one adds a gap.
     */
    private long getAllowTimeStamp() {
        long timeStamp = 1800;
        if (mContent != null) {
            String[] sList = mContent.split(" ");
            for (int i = 0; i < sList.length; i++) {
                timeStamp += (sList[i].length() * 350);
            }
            timeStamp += (sList.length - 1) * 350;
        }
        return timeStamp;
    }

    //   ---------------------设置项-------------------------------------------
    public TalsaTecSdk setText(String content) {
        // content must not be null. Trimming turns whitespace-only text into an empty string,
        // which beginRecord then rejects.
        this.mContent = content.trim();
        return this;
    }

    public TalsaTecSdk setAudioFormat(TalsaTecAudioFormat format) {
        mSetting.put(AUDIO_FORMAT, format.name());
        return this;
    }

    /**
     * Also sets the file that doEvaluating uploads, so an existing file can be scored without
     * recording. A null path makes the next recording fall back to the default file.
     */
    public TalsaTecSdk setVoicePath(String path) {
        mVoicePath = path;
        this.m4aFileName = path;
        return this;
    }

    public TalsaTecSdk setLanguage(Language value) {
        mSetting.put(LANGUAGE, value.toString());
        return this;
    }

    public TalsaTecSdk setCategory(Category value) {
        mSetting.put(ISE_CATEGORY, value.name());

        return this;
    }

    /**
     * Both values are in milliseconds and vadCore re-reads them on every poll, so a change takes
     * effect even during a recording.
     */
    public TalsaTecSdk setVadbos(int millis) {
        mSetting.put(VAD_BOS, String.valueOf(millis));
        return this;
    }

    public TalsaTecSdk setVadeos(int millis) {
        mSetting.put(VAD_EOS, String.valueOf(millis));
        return this;
    }

    public TalsaTecSdk setFeedbackType(FeedBackType value) {
        mSetting.put(FEEDBACK_TYPE, String.valueOf(value));
        return this;
    }

    public TalsaTecSdk setEnglishLevel(EnglishLevel value) {
        mSetting.put(ENGLISH_LEVEL, String.valueOf(value));
        return this;
    }

    public TalsaTecSdk setSpeechTimeout(int value) {
        mSpeechTimeOut = value;
        return this;
    }

    //  ---------------------获取其它参数-------------------------------------------
    public double getAmplitude() {
        // Returns -1 when no recorder exists and 0 if the read fails. The read resets the peak
        // that vadCore's next poll sees, so calling this during a recording can hide loud samples
        // from speech detection.
        if (mMediaRecorder != null) {
            double amplitude = 0;
            try {
                amplitude = mMediaRecorder.getMaxAmplitude();
            } catch (Exception e) {

            }
            return amplitude;
        } else {
            return -1;
        }
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void setEnvDB(int value) {
        mEnvNoiseDB = value;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setToken(String token) {
        mToken = token;
    }
}

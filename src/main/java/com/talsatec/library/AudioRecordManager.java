/*
 * Records raw 16-bit mono PCM from the microphone at 44100 Hz into a file, using a background
 * thread. startRecord first ends any earlier session, then recreates the target file and opens a
 * stream on it. It then starts a thread running RecordRunnable, which copies each buffer read from
 * AudioRecord into that stream until the volatile misStart flag clears. stopRecord clears the
 * flag, stops the recorder, and flushes and closes the stream. release also frees the native
 * recorder and drops the shared instance.
 */
package com.talsatec.library;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 录音管理器
 * 使用AudioRecord录制PCM格式的音频，数据直接写入文件。
 */
public class AudioRecordManager {


    /**
     * 最小缓冲区大小
     */
    private int mMinBufferSize;
    private AudioRecord mAudioRecord;
    private DataOutputStream dos;
    /**
     * Loop flag the recording thread checks on every pass; it is volatile so that a clear made
     * from another thread is seen.
     */
    private volatile boolean misStart = false;
    private Thread mRecordThread;

    /**
     * Double-checked locking on the volatile static field creates one shared instance. After
     * release clears that field, the next call builds a new one.
     */
    public static AudioRecordManager getAudioRecordManger() {
        if (mAudioRecordManger == null) {
            synchronized (AudioRecordManager.class) {
                if (mAudioRecordManger == null) {
                    Log.w("sdklog", "new a Recorder");
                    mAudioRecordManger = new AudioRecordManager();
                }
            }
        }
        return mAudioRecordManger;
    }

    private static volatile AudioRecordManager mAudioRecordManger = null;

    public AudioRecordManager() {
        //本地的采样频率
        int sampleRateInHz = 44100;
        //本地的采样深度
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        //本地的声道
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        //录音音频数据源
        int audioSource = MediaRecorder.AudioSource.MIC;
        // Each read is sized to this minimum, while AudioRecord's own buffer is three times
        // larger. At 2 bytes per mono sample and 44100 samples a second the data rate is 88200
        // bytes a second, so a minimum of 3528 bytes would hold 40 ms.
        mMinBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        mAudioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, mMinBufferSize * 3);
    }

    Runnable RecordRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);//设置线程的优先级
                byte[] tempBuffer = new byte[mMinBufferSize];
                int bytesRecord = 0;

                // An AudioRecord that failed to initialize cannot record, so the session is shut
                // down and the thread ends without writing anything.
                if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    //初始化成功则进入录音循环
                } else {
                    //初始化失败则停止录音并结束线程
                    stopRecord();
                    return;
                }
                Log.w("sdklog", "开始录音.....");
                mAudioRecord.startRecording();
                while (misStart) {
                    if (mAudioRecord != null) {
                        bytesRecord = mAudioRecord.read(tempBuffer, 0, mMinBufferSize);
                        // These two error codes skip the chunk and read again. A zero count or the
                        // generic ERROR ends the loop instead. Any positive count is appended to
                        // the file.
                        if (bytesRecord == AudioRecord.ERROR_INVALID_OPERATION || bytesRecord == AudioRecord.ERROR_BAD_VALUE) {
                            continue;
                        }
                        if (bytesRecord != 0 && bytesRecord != AudioRecord.ERROR) {
                            dos.write(tempBuffer, 0, bytesRecord);
                        } else {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 关闭线程
     */
    private void destroyThread() {
        try {
            misStart = false;
            // The thread is interrupted only when it reports RUNNABLE, and only after a 100 ms
            // pause. The finally block nulls the reference in every case, so startThread always
            // builds a new thread.
            if (null != mRecordThread && Thread.State.RUNNABLE == mRecordThread.getState()) {
                try {
                    Thread.sleep(100);
                    mRecordThread.interrupt();
                } catch (Exception e) {
                    mRecordThread = null;
                }
                mRecordThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mRecordThread = null;
        }
    }

    /**
     * 启动录音线程
     */
    private void startThread() {
        destroyThread();
        misStart = true;

        if (mRecordThread == null) {
            mRecordThread = new Thread(RecordRunnable);
            mRecordThread.start();
        }
    }

    /**
     * 设置录音文件的保存路径
     *
     * @param path
     */
    private void setPath(String path) throws Exception {
        // Any old file is deleted and recreated, so the append-mode stream starts on an empty
        // file. The output holds bare PCM samples with no header.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        Log.w("sdklog", "录音时采用的暂存文件是：" + path);
        dos = new DataOutputStream(new FileOutputStream(file, true));
    }


    /**
     * 开始录音
     */
    public void startRecord(String path) {
        try {
            // A recording still running ends first, its stream flushed and closed.
            stopRecord();
            //设置录音文件的保存路径
            setPath(path);
            //启动线程开始录音
            startThread();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止录音
     */
    public void stopRecord() {
        try {
            destroyThread();
            if (mAudioRecord != null) {
                if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    Log.w("sdklog", "停止录音");
                    mAudioRecord.stop();
                }
            }
            if (dos != null) {
                dos.flush();
                dos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getMinBufferSize() {
        return mMinBufferSize;
    }

    public void release() {
        stopRecord();
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        mAudioRecordManger = null;
    }
}

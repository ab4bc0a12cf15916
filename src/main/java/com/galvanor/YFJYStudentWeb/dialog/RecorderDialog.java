/*
 * Bottom sheet dialog that starts recording the given content as soon as it is created and shows a
 * seconds countdown. The recording ends when the user taps the voice area or when the countdown
 * reaches zero, and both paths call stopRecord(true). The recorder's finish callback is forwarded
 * unchanged to the listener given to the constructor. A tap or onStop removes all pending Handler
 * callbacks, so no tick runs after either one.
 */
package com.galvanor.YFJYStudentWeb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.recordview.WaveMp3Recorder;

public class RecorderDialog extends Dialog {

    private OnRecordListener onRecordListener;
    private WaveMp3Recorder mWaveLineView;
    private LinearLayout llVoice;
    private TextView mTime;

    private String mContent;
    private boolean isRecording = false;
    /**
     * Seconds left on the countdown. It is reset to 20 when it expires, so a later run starts
     * again from full.
     */
    int timeCount = 20;

    public RecorderDialog(@NonNull Context context,String content, OnRecordListener onRecordListener) {
        super(context, R.style.CustomDialog);
        mContext = context;
        this.mContent = content;
        this.onRecordListener = onRecordListener;
    }

    private Context mContext;

    /**
     * Each message 0 schedules one tick a second later, and each tick sends message 0 again, so
     * the chain repeats until it ends itself or is removed. Starting at 20, the text shows 20s
     * after one second and 1s after twenty seconds, and the stop comes at the twenty-first second.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // At zero, the recording stops the same way a tap stops it and the timer
                        // is hidden. No further message is sent, which ends the chain.
                        if(timeCount == 0){
                            mWaveLineView.stopRecord(true);
                            mTime.setVisibility(View.GONE);
                            timeCount = 20;
                        }else {
                            mTime.setVisibility(View.VISIBLE);
                            mTime.setText(timeCount + "s");
                            timeCount--;
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                },1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recorder);
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.ActionSheetDialogAnimation);
        mWaveLineView = findViewById(R.id.waveLineView);
        llVoice = findViewById(R.id.ll_voice);
        TextView tvRecord = findViewById(R.id.tv_record);
        mTime = findViewById(R.id.time);
        isRecording = true;
        tvRecord.setText("正在录音...");
        mWaveLineView.startRecord(mContent);
        // Starts the countdown right after recording begins; the first visible tick comes one
        // second later.
        mHandler.sendEmptyMessage(0);

        mWaveLineView.setOnRecordFinishListener(new OnRecordListener() {
            @Override
            public void onStopRecord(String sound, String time) {
                onRecordListener.onStopRecord(sound, time);
            }
        });

        llVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRecording = false;
                tvRecord.setText("正在打分...");
                mWaveLineView.stopRecord(true);
                // Clears pending ticks so the countdown cannot call stopRecord a second time after
                // the tap.
                mHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * Runs on every dismissal: the back key, a touch outside, or the caller once the result is in.
     * The countdown ends, and a recording still running stops without being evaluated.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacksAndMessages(null);
        mWaveLineView.stopRecord(false);
    }

    public interface OnRecordListener{
        void onStopRecord(String sound, String time);
    }
}

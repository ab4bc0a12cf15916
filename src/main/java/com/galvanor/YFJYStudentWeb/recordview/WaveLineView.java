/*
 * Draws a horizontal waveform centred vertically. While it runs, a Runnable posted to the view's
 * queue advances the phase about every 16 ms and redraws, so the wave scrolls. setVolume scales
 * the wave's height, and stopAnim flattens it to a straight line. Calls must come from the UI
 * thread, because invalidate is called directly and the state is shared with onDraw without
 * locking.
 */
package com.galvanor.YFJYStudentWeb.recordview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音波形：startAnim 后按音量画移动的正弦波，stopAnim 后画一条直线
 */
public class WaveLineView extends View {

    /**
     * 刷新间隔（毫秒）
     */
    private static final int FRAME_TIME = 16;

    private Paint mPaint;
    private Path mPath = new Path();
    private boolean mRunning = false;
    /**
     * 音量 0..100，决定波形振幅
     */
    private int mVolume = 0;
    /**
     * 相位，每帧后移，让波形动起来
     */
    private float mPhase = 0;

    private Runnable mFrameTask = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                mPhase += 0.3f;
                invalidate();
                // Reposts itself only while running, so clearing the flag and calling
                // removeCallbacks in stopAnim together end the loop.
                postDelayed(this, FRAME_TIME);
            }
        }
    };

    public WaveLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.parseColor("#2196F3"));
    }

    /**
     * 开始波形动画
     */
    public void startAnim() {
        // The guard prevents posting a second frame task, which would double the animation speed.
        if (!mRunning) {
            mRunning = true;
            post(mFrameTask);
        }
    }

    /**
     * 停止动画，画直线
     */
    public void stopAnim() {
        mRunning = false;
        removeCallbacks(mFrameTask);
        invalidate();
    }

    /**
     * 设置音量 0..100
     */
    public void setVolume(int volume) {
        mVolume = volume;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float centerY = getHeight() / 2f;
        mPath.reset();
        mPath.moveTo(0, centerY);
        if (mRunning && width > 0) {
            // For example, height 100, stroke 3 and volume 50 give centerY 50 and amplitude
            // (50-3)*50/100 = 23.5 pixels; a volume outside 0..100 is not clamped.
            float amplitude = (centerY - mPaint.getStrokeWidth()) * mVolume / 100f;
            // Sampled every 4 px; the sin(4πx/width) term gives two full cycles across the width.
            for (int x = 0; x <= width; x += 4) {
                // 两端振幅为0，中间最大
                double scale = Math.sin(Math.PI * x / width);
                double y = centerY + amplitude * scale * Math.sin(4 * Math.PI * x / width + mPhase);
                mPath.lineTo(x, (float) y);
            }
        } else {
            mPath.lineTo(width, centerY);
        }
        canvas.drawPath(mPath, mPaint);
    }
}

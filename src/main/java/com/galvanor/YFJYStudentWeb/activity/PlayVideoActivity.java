/*
 * Plays the video file named by the intent's "path" extra in a VideoView as soon as the activity
 * is created, and stops playback when it is destroyed. A static field points at the most recently
 * created instance so that closePlayVideoActivity can finish it from any thread. onDestroy clears
 * that field only while it still refers to this instance.
 */
package com.galvanor.YFJYStudentWeb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.util.LogUtils;

/**
 * 播放本地视频课件，路径由 intent 的 "path" 传入
 */
public class PlayVideoActivity extends Activity {

    private static final String TAG = "PlayVideoActivity";

    /**
     * 当前运行的实例，供 closePlayVideoActivity 关闭
     */
    private static PlayVideoActivity instance;

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        instance = this;

        mVideoView = (VideoView) findViewById(R.id.video_view);
        String path = getIntent().getStringExtra("path");
        LogUtils.d(TAG, "path==" + path);
        // Without a path extra nothing is played and the view stays empty.
        if (path != null) {
            mVideoView.setVideoPath(path);
            mVideoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        // A newer instance may already have replaced the field, and clearing it unconditionally
        // would lose that reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * 关闭正在播放的视频页面（可在非UI线程调用）
     */
    public static void closePlayVideoActivity() {
        // Copied to a local so the Runnable finishes this same activity even if the field changes
        // before it runs.
        final PlayVideoActivity activity = instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}

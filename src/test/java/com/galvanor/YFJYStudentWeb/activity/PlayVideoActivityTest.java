/*
 * Checks that PlayVideoActivity plays the file named by its "path" extra and finishes when the
 * static closePlayVideoActivity is called, which needs no reference to the running instance.
 */
package com.galvanor.YFJYStudentWeb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.galvanor.YFJYStudentWeb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** The courseware video player. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

    @Test
    public void playsThePathAndClosesOnRequest() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class)
                .putExtra("path", "/sdcard/htmlFile/lesson.mp4");
        PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        VideoView video = activity.findViewById(R.id.video_view);
        assertEquals("/sdcard/htmlFile/lesson.mp4", shadowOf(video).getVideoPath());
        // START shows that playback was begun during setup, with no further call.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        PlayVideoActivity.closePlayVideoActivity();
        // The close takes effect only once the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

package com.galvanor.YFJYStudentWeb.speech;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Test-only microphone: getMaxAmplitude answers the level the test sets; the last recorder is kept. */
@Implements(MediaRecorder.class)
public class FedMediaRecorder extends ShadowMediaRecorder {

    static volatile int level;
    static volatile FedMediaRecorder last;

    @Implementation
    protected void start() {
        super.start();
        last = this;
    }

    @Implementation
    protected int getMaxAmplitude() {
        return level;
    }
}

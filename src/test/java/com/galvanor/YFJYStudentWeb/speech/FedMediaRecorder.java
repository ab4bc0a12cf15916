package com.galvanor.YFJYStudentWeb.speech;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/** Test-only microphone: getMaxAmplitude answers the level the test sets; the last recorder is kept. */
@Implements(MediaRecorder.class)
public class FedMediaRecorder extends ShadowMediaRecorder {

    static volatile int level;
    static volatile FedMediaRecorder last;

    /** As on a device, prepare opens the output file and start needs a prepared recorder. */
    @Implementation
    protected void prepare() {
        try {
            new RandomAccessFile(getOutputPath(), "rw").close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        super.prepare();
    }

    @Implementation
    protected void start() {
        if (getState() != STATE_PREPARED) {
            throw new IllegalStateException("start called in state " + getState());
        }
        super.start();
        last = this;
    }

    @Implementation
    protected int getMaxAmplitude() {
        return level;
    }
}

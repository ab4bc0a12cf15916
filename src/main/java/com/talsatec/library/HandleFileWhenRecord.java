/*
 * Builds fixed file paths for recordings. One is a temporary raw file in an AudioRecorder folder
 * on external storage, and the folder is created when missing. Three are named files in the app's
 * private files directory. Each call returns the same path, so a new recording there replaces the
 * previous one.
 */
package com.talsatec.library;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class HandleFileWhenRecord {

    private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
    private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.raw";

    public static String getTempFilename() {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);
        if (!file.exists()) {
            file.mkdirs();
        }

        return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_TEMP_FILE);
    }

    //产生语音路径
    public static String generate_strFileNameWav(Context context) {
        String strRecordDir = context.getFilesDir().toString();
        return strRecordDir + "/sdkwav.wav";

    }

    public static String generate_strFileName(Context context) {
        String strRecordDir = context.getFilesDir().toString();

        return strRecordDir + "/sdkwav.m4a";
    }

    /**
     * Default output file for TalsaTecSdk when no voice path is set.
     */
    public static String generate_sDkFileName(Context context) {
       return context.getFilesDir().toString() + "/ise.m4a";
    }
}

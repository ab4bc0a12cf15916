/*
 * Static helpers with no shared state: the active network's connection state, short and long
 * toasts, the JSON handed back to the page after an upload, saving a bitmap as a time-named JPEG,
 * decoding an image scaled so its longer side stays within MAX_SIDE, and simple file listing and
 * reading. Where they read or write streams, they catch their own IOException, log it through
 * LogUtils under TAG and return null or what they have so far instead of throwing, so callers
 * check the result rather than catch.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 通用工具：网络状态、提示、图片、文件读取
 */
public class ToolUtils {

    private static final String TAG = "ToolUtils";

    /** 压缩图片时最长边的像素上限 */
    private static final int MAX_SIDE = 1280;

    /**
     * 获取当前活动网络的连接状态，没有活动网络时返回DISCONNECTED
     */
    public static NetworkInfo.State getNWConnectedState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so both cases
        // yield DISCONNECTED.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return NetworkInfo.State.DISCONNECTED;
        }
        return info.getState();
    }

    /**
     * 短时间提示
     */
    public static void shortTimeToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时间提示
     */
    public static void ToastCustom(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 上传成功后返回给页面的数据 {"id":id,"url":"url"}
     */
    public static String getDataJson(int id, String url) {
        // The true argument makes fastjson keep insertion order, so id 5 and url "a.jpg" give
        // {"id":5,"url":"a.jpg"} with id first.
        JSONObject json = new JSONObject(true);
        json.put("id", id);
        json.put("url", url);
        return json.toJSONString();
    }

    /**
     * 把图片以JPEG保存到path目录下，返回文件的绝对路径；保存失败返回null
     */
    public static String ImageDisplay(Bitmap bm, String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if the directory cannot be created, opening the
            // file below fails and the method returns null.
            dir.mkdirs();
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 90; the stream is closed in finally whether or not writing
            // succeeded.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            LogUtils.e(TAG, "ImageDisplay - " + e);
            // Only a failure to open or flush the file reaches here; the finally block still runs
            // and closes the stream first.
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * 按比例缩小读取图片，最长边不超过1280像素
     */
    public static Bitmap getimage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header into outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Doubles the sample size until the longer side fits: for 4000x3000, 4000/1 and
        // 4000/2=2000 exceed 1280, 4000/4=1000 does not, so sampleSize is 4 and the bitmap is
        // 1000x750. An unreadable file leaves outWidth at -1, the loop is skipped and the second
        // decode returns null.
        while (longer / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 文件或文件夹是否存在
     */
    public static Boolean isExist(String path) {
        return new File(path).exists();
    }

    /**
     * 获取文件夹下的文件名(不含子文件夹)，没有时返回空数组
     */
    public static String[] getFileName(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles returns null when the path does not exist, is not a directory or cannot be
        // read; all of these give an empty array.
        if (files == null) {
            return new String[0];
        }
        List<String> names = new ArrayList<>();
        for (File file : files) {
            // Subdirectories are skipped, and names come in the order listFiles gives, unsorted.
            if (file.isFile()) {
                names.add(file.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * 读出流中的全部文字(UTF-8)并关闭流；读取失败返回null
     */
    public static String getString(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int len;
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 4 KB reads still decodes correctly.
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            LogUtils.e(TAG, "getString - " + e);
            return null;
        } finally {
            try {
                // The stream is closed on the failure path too, so the caller must not use it
                // after this call.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 按行读取文件(UTF-8)，跳过空行；读取失败返回已读到的行
     */
    public static String[] readLinedFile(String path) {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines holding only whitespace are skipped as well, but the lines kept are not
                // trimmed.
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // On a read error the lines read so far are still returned; a missing file gives an
            // empty array.
            LogUtils.e(TAG, "readLinedFile - " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lines.toArray(new String[lines.size()]);
    }
}

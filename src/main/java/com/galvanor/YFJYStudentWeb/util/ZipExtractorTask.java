/*
 * Extracts each entry of a zip file into an output directory on the calling thread, creating
 * directories as needed and either overwriting or skipping files that already exist. The
 * constructor only records the two paths and the overwrite flag; execute does all the work, and
 * copy streams each file entry and counts its bytes into the total that execute returns. Failures
 * are logged, not thrown, so a return of 0 can mean an empty archive, all files skipped or an
 * error before anything was written.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压zip文件到指定目录，execute()返回时已解压完毕
 */
public class ZipExtractorTask {

    private static final String TAG = "ZipExtractorTask";

    private final File mInput;
    private final File mOutput;
    private final boolean mReplaceAll;

    /**
     * @param zipPath    zip文件路径
     * @param outDir     解压目录
     * @param context    上下文
     * @param replaceAll true覆盖已存在的文件，false跳过已存在的文件
     */
    public ZipExtractorTask(String zipPath, String outDir, Context context, boolean replaceAll) {
        mInput = new File(zipPath);
        mOutput = new File(outDir);
        mReplaceAll = replaceAll;
    }

    /**
     * 解压，返回写入的字节数
     */
    public long execute() {
        long extractedSize = 0;
        ZipFile zip = null;
        try {
            if (!mOutput.exists()) {
                mOutput.mkdirs();
            }
            zip = new ZipFile(mInput);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(mOutput, entry.getName());
                // Directory entries only create the directory and add nothing to the byte count.
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                // Parents are created here too because an archive may list a file before its
                // directory entry, or have no directory entry at all.
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                // With mReplaceAll false an existing file is left untouched and its bytes are not
                // counted.
                if (target.exists() && !mReplaceAll) {
                    continue;
                }
                // copy closes both the entry stream and the file stream itself.
                extractedSize += copy(zip.getInputStream(entry), new FileOutputStream(target));
            }
        } catch (IOException e) {
            // An I/O error stops extraction at the current entry; the bytes already written are
            // still returned.
            LogUtils.e(TAG, "unzip - " + e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtils.d(TAG, "execute - " + mInput.getPath() + " -> " + mOutput.getPath() + " - bytes - " + extractedSize);
        return extractedSize;
    }

    /**
     * Copies in 8 KB chunks and returns the number of bytes written; both streams are closed in
     * finally even when a read or write fails.
     */
    private long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0;
        try {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                count += len;
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
        return count;
    }
}

/*
 * Builds absolute .pcm and .wav paths for a base name in one shared record folder, creating the
 * folder the first time it is needed.
 */
package com.torderel.golder_module.record;

import com.torderel.golder_module.common.C;

import java.io.File;

/**
 * 录音文件路径：应用外部文件目录下的 record 文件夹
 */
public class FileUtil {

    public static String getPcmFileAbsolutePath(String fileName) {
        return new File(recordDir(), fileName + ".pcm").getAbsolutePath();
    }

    public static String getWavFileAbsolutePath(String fileName) {
        return new File(recordDir(), fileName + ".wav").getAbsolutePath();
    }

    private static File recordDir() {
        // The folder sits under getExternalFilesDir(null) of the context returned by C.context().
        File dir = new File(C.context().getExternalFilesDir(null), "record");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}

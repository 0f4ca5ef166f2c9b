/*
 * Turns raw PCM files into a WAV file in three steps: it reserves a 44-byte header, appends each
 * file's bytes in list order, then goes back and writes a header whose sizes match what was
 * written. Single-file conversion is the same merge with a one-item list, with an option to delete
 * the source afterwards.
 */
package com.torderel.golder_module.record;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;

/**
 * pcm转wav：16kHz、单声道、16位
 */
public class PcmToWav {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS = 16;

    /**
     * 合并多个pcm文件为一个wav文件
     */
    public static boolean mergePCMFilesToWAVFile(List<String> filePaths, String destinationPath) {
        try (RandomAccessFile out = new RandomAccessFile(destinationPath, "rw")) {
            // Truncates any existing destination, so leftover bytes from a longer old file are not
            // counted as data.
            out.setLength(0);
            out.write(new byte[44]);
            byte[] buffer = new byte[8192];
            for (String path : filePaths) {
                try (InputStream in = new FileInputStream(path)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            // 头部最后写入，数据长度与实际写入的一致
            out.seek(0);
            out.write(header(out.length() - 44));
            return true;
        } catch (IOException e) {
            // Any read or write failure returns false, and the destination may be left partly
            // written.
            return false;
        }
    }

    /**
     * 单个pcm文件转wav文件
     */
    public static boolean makePCMFileToWAVFile(String pcmPath, String destinationPath, boolean deletePcmFile) {
        boolean ok = mergePCMFilesToWAVFile(Collections.singletonList(pcmPath), destinationPath);
        if (ok && deletePcmFile) {
            // The pcm file is deleted only after a successful merge.
            new File(pcmPath).delete();
        }
        return ok;
    }

    private static byte[] header(long dataSize) {
        // 16000 × 1 × 16 / 8 = 32000 bytes per second.
        int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        // The RIFF size is the data plus the 36 header bytes that follow this field, so 64000 data
        // bytes give 64036.
        putInt(h, 4, (int) (dataSize + 36));
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = CHANNELS;
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        // Block align is 1 × 16 / 8 = 2 bytes per sample frame.
        h[32] = CHANNELS * BITS / 8;
        h[34] = BITS;
        put(h, 36, "data");
        putInt(h, 40, (int) dataSize);
        return h;
    }

    private static void put(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] h, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Writes little-endian, lowest byte first, so 16000 (0x3E80) becomes 80 3E 00 00.
            h[at + i] = (byte) (v >> (8 * i));
        }
    }
}

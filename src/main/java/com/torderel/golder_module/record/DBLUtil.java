/*
 * Estimates loudness of little-endian 16-bit PCM as ten times log10 of the sum of squared samples
 * divided by the byte count.
 */
package com.torderel.golder_module.record;

/**
 * DBL 计算
 */
public class DBLUtil {

    public static int calcDBL(byte[] buffer, int readSize) {
        long v = 0;
        // 将 buffer 内容取出，进行平方和运算
        for (int i = 0; i < readSize - 1; i += 2) {
            short curr = byteToShort(buffer[i], buffer[i + 1]);
            v += curr * curr;
        }
        // 平方和除以数据总长度，得到音量大小。
        return (int) (10 * (Math.log10(v / (double) readSize)));
    }

     public static short byteToShort(byte b1,byte b2) {
         return (short) ((b1 & 0xff) | ((b2 & 0xff) << 8 ));
     }
}

/*
 * Converts a WAV file to raw PCM by reading the whole file into memory and writing everything
 * after the first 44 bytes, assuming a 44-byte header. inputStreamToByte does the reading, sizing
 * its chunk buffer from the file's channel size so that a normal file fits in one buffer.
 */
package com.torderel.golder_module.record;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

public class WavToPcm {

    /**
     * wav转pcm
     * @param srcPath 源文件路径
     * @param destPath 目标文件路径转换
     */
    public static String convertAudioFiles(String srcPath,String destPath) {
            // Any failure is printed, and null is returned in place of destPath.
            FileInputStream fin = null;
            FileOutputStream fout = null;
            try {
                // 原始文件
                fin = new FileInputStream(srcPath);
                // The destination is opened before the source is read, so it is created or
                // truncated even when the conversion then fails.
                fout = new FileOutputStream(destPath);
                // 读入原始文件
                byte[] buffer = inputStreamToByte(fin);
                // 去掉44个字节的wav头
                fout.write(Arrays.copyOfRange(buffer, 44, buffer.length));

            } catch (Exception e) {
                // A source shorter than 44 bytes makes copyOfRange throw and ends up here as well.
                System.out.println(e.getMessage());
                return null;
            } finally {
                IOUtils.closeQuietly(fin);
                IOUtils.closeQuietly(fout);
            }
       return destPath;
    }

    private static byte[] inputStreamToByte(FileInputStream stream) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
      byte[] buffer;
      long inSize=stream.getChannel().size();//返回此通道文件的当前大小
        if (inSize<=Integer.MAX_VALUE){//如果小于整数最大值（2147483647）
            buffer = new byte[(int) inSize];//转为整型
        }else{
           buffer = new byte[8]; //long为8字节
      // 由高位到低位
          for(int ix = 0; ix < 8; ++ix) {
            int offset = 64 - (ix + 1) * 8;
              buffer[ix]=(byte)((inSize >> offset) & 0xff);
          }
        }
        int num;
    // Reading stops at end of stream; for an empty file the buffer has length zero, read returns 0
    // and the result is an empty array.
    while((num=stream.read(buffer))>0){
       bytestream.write(buffer,0,num);
    }
       byte[] data= bytestream.toByteArray();
       IOUtils.closeQuietly(bytestream);
       return data;
    }




}

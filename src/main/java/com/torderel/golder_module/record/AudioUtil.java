/*
 * Records 16 kHz mono 16-bit PCM from the microphone in segments and merges each take into one WAV
 * file. startRecording builds a recorder if none exists, starts it and spawns a writer thread that
 * streams that segment to its own PCM file. pauseRecording stops and releases the recorder, which
 * ends the segment. stopRecording waits for the last writer, then compoundRecordFile merges the
 * listed segments on a background thread and resets. All of this shares static state with the
 * writer threads: status, recordState, the segment name list and the current recorder.
 */
package com.torderel.golder_module.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.torderel.golder_module.common.C;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AudioUtil {

    private AudioUtil() {}

    public enum Status {
        STATUS_NO_READY, STATUS_READY, STATUS_START, STATUS_PAUSE, STATUS_STOP
    }

    // 音频输入-麦克风
    private final static int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;

    // 音频采样率
    private final static int AUDIO_SAMPLE_RATE = 16000;

    // 音频通道 单声道
    private final static int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;

    // 音频格式：PCM编码
    private final static int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    // 录制缓冲
    private static int bufferSizeInBytes = 0;

    /**
     * Segment names of the current take in recording order: a new take clears it, each writer
     * appends its segment, and compoundRecordFile turns it into the merge list and clears it.
     */
    private static List<String> filesName = new ArrayList<>();

    // 录音对象
    private static AudioRecord audioRecord;

    // 录制状态
    private static Status status = Status.STATUS_NO_READY;

    // 文件名
    private static String currFileName2;
    /**
     * 0 idle, 1 recording, 2 paused; read together with status to accept or reject start, pause
     * and stop.
     */
    public static int recordState;

    // The writer thread of the current segment.
    private static Thread writer;

    /**
     * 创建录音对象
     *
     * @param audioSource    音频源
     * @param sampleRate     音频采样率
     * @param channelConfig  音频通道
     * @param audioFormat    音频格式
     */
    public void createAudio(String fileName_, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        // 获得缓冲区字节大小
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, audioFormat);
        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig,
                audioFormat, bufferSizeInBytes);
        C.setCurrFileName(fileName_);
    }

    /**
     * 创建默认的录音对象
     *
     */
    public static void createDefaultAudio() {
        // 获得缓冲区字节大小
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
                AUDIO_CHANNEL, AUDIO_ENCODING);
        audioRecord = new AudioRecord(AUDIO_INPUT, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL,
                AUDIO_ENCODING, bufferSizeInBytes);
        // Only this path marks the recorder READY, which stopRecording treats as not started.
        status = Status.STATUS_READY;
    }

    /**
     * 开始录音
     */

    public static void startRecording(RecordStreamListener recordStreamListener) {
        // Either flag counts as already recording, so a repeated start only sends a message and
        // spawns no second writer.
        if (status == Status.STATUS_START || recordState == 1) {
            C.sendData(0,"正在录音中...");
        } else {
             // A start from idle begins a new take: old segment names are dropped and the base
             // name becomes a yyyyMMddHHmmss timestamp, so two takes started in the same second
             // share a name.
             if(recordState == 0) {
                 C.sendData(0,"开始录音...");
                 filesName.clear();
                 C.setCurrFileName(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
             }
            // Resuming keeps the base name and segment list, so the new segment joins the same
            // take.
            if(recordState == 2) {
                C.sendData(0,"继续录音...");
            }
            // A pause releases the recorder and nulls the field, so every resume builds a fresh
            // one here.
            if (audioRecord == null) {
                createDefaultAudio();
            }
            // The writer keeps this exact recorder; once the shared field no longer points at it,
            // the writer's loop condition fails and it stops reading.
            final AudioRecord record = audioRecord;
            audioRecord.startRecording();
            recordState = 1;
            status = Status.STATUS_START;
            // One writer thread runs per started segment. It ends when status leaves STATUS_START
            // or its recorder is dropped.
            writer = new Thread(new Runnable() {

                @Override
                public void run() {
                  writeDataTOFile(record, recordStreamListener);
                }
            });
            writer.start();
        }
    }

    public static void pauseRecording() {

        // Pause is only valid while recording; from idle or an existing pause it just reports and
        // changes nothing.
        if(recordState == 0) {
            C.sendData(0,"尚未开始录音！");
            return;
        }
        if(recordState == 2) {
            C.sendData(0,"已暂停了录音！");
            return;
        }

        // Stopping, releasing and dropping the recorder ends the current segment and its writer
        // loop, which closes the file.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }

        // STOP, together with the null recorder, makes the running writer leave its loop.
        status = Status.STATUS_STOP;
        recordState = 2;
        // From now on segment names carry an index: the first segment is named T, and after this
        // pause the list holds one name, so the next becomes T1, then T2. While the flag stays 1,
        // a later take's first segment becomes T0.
        C.setRecorderState(1);
    }

    /**
     * 停止录音
     */

    public static void stopRecording() {
        // With NO_READY or READY no segment was started, so there is nothing to merge.
        if(recordState == 0 || status == Status.STATUS_NO_READY || status ==Status.STATUS_READY ) {
            C.sendData(0,"录音尚未开始");
        }else {

            // A paused take's recorder is already stopped and released; a live one is only stopped
            // here and released in compoundRecordFile.
            if(recordState == 1) {
                if (audioRecord != null) {

                    audioRecord.stop();
                }
            }

            recordState = 0;
            // Status must change before the join, because the writer's loop only ends when status
            // leaves STATUS_START; joining first would wait forever.
            status = Status.STATUS_STOP;
            // The last segment is merged only once its writer has closed it.
            try {
                writer.join();
            } catch (InterruptedException e) {
                C.sendData(0,e.getMessage());
            }
            //合成音频文件
            compoundRecordFile();
        }


    }



    /**
     * Builds segment paths in recording order and clears the list before handing the paths to the
     * merge thread. The merge runs asynchronously, so this returns and resets to idle before the
     * WAV exists, and the outcome arrives later through sendData. The recorder is released and the
     * state reset even after a caught IllegalStateException.
     */
    public static void compoundRecordFile() {

        try {
            if(filesName.size()>0) {
                List<String> filePaths = new ArrayList<>();
                for(String str:filesName) {
                    filePaths.add(FileUtil.getPcmFileAbsolutePath(str));
                }
                filesName.clear();
                mergePCMFilesToWAVFile(filePaths);
            }else {
                C.sendData(0,"没有录音文件！");
            }
        }catch (IllegalStateException e){
            C.sendData(0,e.getMessage());
        }


        // 释放资源

        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        recordState = 0;
        status = Status.STATUS_NO_READY;

    }

    /**
     * 合并多段音频
     */
    private static void mergePCMFilesToWAVFile(final List<String> filePaths) {
        // Success is reported only when both the merge and the header strip succeed; each failing
        // step sends its own message.
        final String fileName = C.getCurrFileName();
        // 合并多段音频
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writes <base>.wav, then strips its header into a PCM file named "7001"+base. The
                // base name is this take's, read before the thread starts.
                if (PcmToWav.mergePCMFilesToWAVFile(filePaths,
                        FileUtil.getWavFileAbsolutePath(fileName))) {
                    // 合并音频成功，再将wav转为pcm
                    if (WavToPcm.convertAudioFiles(FileUtil.getWavFileAbsolutePath(fileName), FileUtil.getPcmFileAbsolutePath("7001"+fileName)) != null) {
                        C.sendData(0,"文件转换成功！");
                    } else {
                        C.sendData(0,"convertAudioFiles fail！");
                    }

                } else {
                    // 合并音频失败
                    C.sendData(0,"mergePCMFilesToWAVFile fail！");
                }
            }
        }).start();
    }

    /**
     * 音频格式转换
     */
    private void makePCMFileToWAVFile() {
        // 音频格式转换
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (PcmToWav.makePCMFileToWAVFile(
                        FileUtil.getPcmFileAbsolutePath(C.getCurrFileName()),
                        FileUtil.getWavFileAbsolutePath(C.getCurrFileName()), true)) {
                    // 导样成功
                } else {
                    // 导样失败
                    C.sendData(0,"makePCMFileToWAVFile fail！");
                }
            }
        }).start();
    }

    /**
     * 将音频信息写入文件
     */
    private static void writeDataTOFile(AudioRecord record, RecordStreamListener recordStreamListener) {
        // new一个byte数组用来存一些字节数据，大小为缓冲区大小
        byte[] audiodata = new byte[bufferSizeInBytes];
        // If opening fails, the method returns before any data is read.
        FileOutputStream fos = null;

        int readsize = 0;
        try {
            //单个文件名格式：日期+片段数
            String currFileName = C.getCurrFileName();
            // With the flag set, the name is the base plus the count of segments already listed;
            // with two listed, base B becomes B2.
            if(C.getRecorderState() == 1) {
                currFileName = currFileName+String.valueOf(filesName.size());
            }

            C.sendData(0,"片段名称："+currFileName);
            // The name is listed before the file is opened, so the merge order follows the order
            // in which writers started.
            filesName.add(currFileName);
            File file = new File(FileUtil.getPcmFileAbsolutePath(currFileName));
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);// 建立一个可存取字节的文件
        } catch (IllegalStateException e) {
            C.sendData(0,e.getMessage());
            return;
        } catch (FileNotFoundException e) {
            C.sendData(0,e.getMessage());
            return;
        }

        // Each pass reads up to one buffer; a zero or negative return writes nothing and the loop
        // simply tries again.
        while (status == Status.STATUS_START && record == audioRecord) {
            readsize = record.read(audiodata, 0, bufferSizeInBytes);
            if (readsize > 0) {
                try {
                    fos.write(audiodata, 0, readsize);
                    // The listener gets the same bytes just written to the file, on this writer
                    // thread.
                    if(recordStreamListener != null) {
                        recordStreamListener.recordOfByte(audiodata, 0, readsize);
                    }

                } catch (IOException e) {
                    C.sendData(0,e.getMessage());
                }
            }
        }
        // Closing here completes the segment file that stopRecording's join waits for before
        // merging.
        try {
            fos.close();// 关闭写入流
        } catch (IOException e) {
            C.sendData(0,e.getMessage());
        }

    }

    public static Status status() {
        return status;
    }

    /**
     * Holder idiom: the single instance is created when getInstance first loads this class.
     */
    private static class AudioUtilHolder {
        private static AudioUtil instance = new AudioUtil();
    }

    public static AudioUtil getInstance() {
        return AudioUtil.AudioUtilHolder.instance;
    }

    public static void setRecordState(int recordState_) {
        recordState = recordState_;
    }

    public static int getRecordState() {
        return recordState;
    }

    public static void clearFilesName() {
        if(filesName != null && filesName.size()>0) {
            filesName.clear();
        }
    }
}

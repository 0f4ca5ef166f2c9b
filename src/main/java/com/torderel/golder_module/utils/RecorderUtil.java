/*
 * Offers static start, pause and stop calls for audio recording that delegate to AudioUtil and
 * report back through C.sendData. init stores the activity, context and callback in C, gives the
 * session a timestamp file name when none is set, and picks wav or pcm output. While recording,
 * each chunk is reported as a decibel level under code 1 and as a JSON byte array under code 2,
 * with notices and errors under code 0. stop returns the output path for the chosen format, or an
 * empty string when nothing was recording or stopping failed.
 */
package com.torderel.golder_module.utils;

import android.app.Activity;
import android.content.Context;

import com.torderel.golder_module.common.C;
import com.torderel.golder_module.record.AudioUtil;
import com.torderel.golder_module.record.DBLUtil;
import com.torderel.golder_module.record.FileUtil;
import com.torderel.golder_module.record.RecordStreamListener;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class RecorderUtil {
    private static AudioUtil recorder = null;
    /**
     * Only "wav" changes the path stop returns; the default and every other value give the pcm
     * path.
     */
    private static String fileFormat = "pcm";

    public static void init(String format, Activity activity, Context context, UniJSCallback callback) {
        C.activity(activity);
        C.context(context);
        C.callback(callback);

        if (null == recorder) {
            recorder = AudioUtil.getInstance();
        }
        String fileName = C.getCurrFileName();
        // init never replaces an existing name, so repeated init calls keep using the same one.
        if (fileName == null || "".equals(fileName)) {
            SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            C.setCurrFileName(nameFormat.format(new Date()));
        }
        // An empty or unrecognised format leaves the previous choice in place.
        if(format != null && !"".equals(format) && ("wav".equals(format)||"pcm".equals(format))){
            fileFormat = format;
        }
    }

    /**
     * 录音开始
     */
    public static void start() {
        try {
            // 1 表示正在录音
            if (AudioUtil.getRecordState() == 1) {
                C.sendData(0, "已在录音中...");
                return;
            }
            AudioUtil.startRecording(new RecordStreamListener() {
                @Override
                public void recordOfByte(byte[] data, int begin, int end) {
                    try {
                        // The level and the data sent cover only the bytes read, from begin to end.
                        byte[] read = Arrays.copyOfRange(data, begin, end);
                        // A negative level is not sent, but the bytes of the chunk still are.
                        int db = DBLUtil.calcDBL(read, read.length);
                        //录音分贝
                        if (db >= 0) {
                            C.sendData(1, db);
                        }
                        //录音音频数据
                        C.sendData(2, C.gson().toJson(read));
                    } catch (Exception e2) {
                        C.sendData(0, "在监听中出现了异常：" + e2.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            C.sendData(0, "开始录音中出现了异常：" + e.getMessage());
        }
    }

    /**
     * 录音暂停
     */
    public static void pause() {
            AudioUtil.pauseRecording();
    }

    /**
     * 录音结束
     *
     * @return String:文件路径
     */
    public static String stop() {
        // 0 表示没有录音
        if (AudioUtil.recordState == 0) {
            C.sendData(0, "暂无录音文件！");
            return "";
        }
        // The state is reset before stopping, so it is 0 even if stopRecording throws.
        C.setRecorderState(0);
        String url = "";
        try {
            AudioUtil.stopRecording();
            if ("wav".equals(fileFormat)) {
                url = FileUtil.getWavFileAbsolutePath(C.getCurrFileName());
            } else {
                url =FileUtil.getPcmFileAbsolutePath("7001" + C.getCurrFileName());
            }
        } catch (Exception e) {
            //如果出现异常就来到这里
            C.sendData(0, "停止中出现了异常：" + e.getMessage());
        }
        // The path stays empty after an exception, so the caller can tell that case apart from the
        // no-recording case only by the code 0 message.
        return url;
    }
}

/*
 * Exposes the mobile-ffmpeg library to JavaScript as a Weex module, where each method reads its
 * inputs from the JSON argument under the keys below and answers through a callback kept alive
 * with invokeAndKeepAlive. init installs process-wide Config hooks: it sends log lines to logcat
 * and forwards encoding statistics to a progress callback. Call init before running commands if
 * you want progress updates, because the statistics hook only exists after init and is shared by
 * every later run. The run methods execute FFmpeg or FFprobe synchronously or asynchronously and
 * map the return code to a "code"/"msg" result. stop, listExecutions and getMediaInfo cancel, list
 * or inspect those runs.
 */
package uni.dcloud.io.uniplugin_ffmpeg;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFmpegExecution;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.Level;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.Signal;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.List;

public class FFmpegModel extends WXModule {

    /**
     * Used only by the logging in listExecutions; every other method logs under Config.TAG.
     */
    private final static String TAG = "MoblieFFmpeg...";
    /**
     * JSON key that carries the full command line for the execute methods.
     */
    private final static String COMMEND = "cmd";
    /**
     * JSON key that stop reads, holding an id of the kind that listExecutions reports.
     */
    private final static String EXCUTIONID = "excutionid";
    private final static String PATH = "path";

    //初始化，回调文件处理进度
    @JSMethod(uiThread = false)
    public void init(JSONObject obj, JSCallback callback, JSCallback progressCallback) {


        obj.getString(COMMEND);

        // Sends every message FFmpeg emits to logcat, subject to the level set further down.
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                Log.d(Config.TAG, message.getText());
            }
        });
        // The hook is global, so a later init call replaces the progressCallback for all runs.
        // Each statistics update sends the current video frame number and time to JavaScript, and
        // keep-alive lets the same callback fire many times.
        Config.enableStatisticsCallback(new StatisticsCallback() {

            @Override
            public void apply(Statistics statistics) {
                JSONObject res = new JSONObject();
                res.put("frame", statistics.getVideoFrameNumber());
                res.put("time", statistics.getTime());
                progressCallback.invokeAndKeepAlive(res);
            }
        });

        // Asks the library not to handle SIGXCPU, so that signal is left to the host process.
        Config.ignoreSignal(Signal.SIGXCPU);

        // Sets FFmpeg's log level to fatal, so the log hook above receives far fewer messages.
        Config.setLogLevel(Level.AV_LOG_FATAL);

        JSONObject res = new JSONObject();
        res.put("code", "success");
        // Success is reported unconditionally, since none of the Config calls above returns a
        // status.
        callback.invokeAndKeepAlive(res);

    }

    /**
     * 同步执行音视频处理
     *
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void FFmpegExcuteSync(JSONObject obj, JSCallback callback) {
        // With no callback nothing is executed, because the caller would have no way to see the
        // outcome.
        if (callback == null) {
            return;
        }

        JSONObject res = new JSONObject();
        // Blocks this worker thread until FFmpeg finishes; uiThread = false keeps it off the UI
        // thread.
        int rc = FFmpeg.execute(obj.getString(COMMEND));
        String message = "";
        if (rc == 0) {
            message = "Command execution completed successfully.";
            res.put("code", "success");
            Log.i(Config.TAG, "Command execution completed successfully.");
        } else if (rc == 255) {
            message = "Command execution cancelled by user.";
            res.put("code", "cancel");
            Log.i(Config.TAG, "Command execution cancelled by user.");
        } else {
            message = String.format("Command execution failed with rc=%d and the output below.", rc);
            res.put("code", "error");
            Log.i(Config.TAG, message);
        }
        res.put("msg", message);
        callback.invokeAndKeepAlive(res);

    }

    //异步执行音视频处理
    @JSMethod(uiThread = true)
    public void FFmpegExcuteAsync(JSONObject obj, JSCallback callback) {
        // Returns at once and the callback below runs when the command ends. The execution id is
        // not put into the result, so JavaScript must use listExecutions to find an id for stop.
        FFmpeg.executeAsync(obj.getString(COMMEND), new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int rc) {

                JSONObject res = new JSONObject();
                String message = "";
                if (rc == 0) {
                    message = "Async command execution completed successfully.";
                    Log.i(Config.TAG, message);
                    res.put("code", "success");

                } else if (rc == 255) {
                    message = "Async command execution cancelled by user.";
                    Log.i(Config.TAG, message);
                    res.put("code", "cancel");
                } else {
                    message = String.format("Async command execution failed with rc=%d.", rc);
                    Log.i(Config.TAG, message);
                    res.put("code", "error");
                }
                res.put("msg", message);
                callback.invokeAndKeepAlive(res);
            }
        });
    }

    //视频探测
    @JSMethod(uiThread = false)
    public void FFprobeExcute(JSONObject obj, JSCallback callback) {

        JSONObject res = new JSONObject();
        // FFprobe results have no cancel branch, so every non-zero code is reported as "error".
        int rc = FFprobe.execute(obj.getString(COMMEND));
        String message = "";

        if (rc == 0) {

            message = "Command execution completed successfully.";
            res.put("code", "success");
            Log.i(Config.TAG, "Command execution completed successfully.");
        } else {
            message = String.format("Command execution failed with rc=%d and the output below.", rc);
            res.put("code", "error");
            Log.i(Config.TAG, message);
            // Writes the captured output of the failed probe to logcat at INFO level.
            Config.printLastCommandOutput(Log.INFO);
        }

        res.put("msg", message);
        callback.invokeAndKeepAlive(res);
    }

    /**
     * 停止某个处理进动
     *
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void stop(JSONObject obj, JSCallback callback) {
        JSONObject res = new JSONObject();
        // getLong gives null when the key is missing, which selects the id-less cancel below.
        Long executionId = obj.getLong(EXCUTIONID);
        if (executionId != null) {
            FFmpeg.cancel(executionId);
        } else {
            FFmpeg.cancel();
        }

        // Reports success whether or not anything was actually running to cancel.
        res.put("code", "success");
        callback.invokeAndKeepAlive(res);
    }

    /**
     * 录制视频
     *
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void recordVideo(JSONObject obj, JSCallback callback) {
        JSONObject res = new JSONObject();

        String path = obj.getString(PATH);
        String command = String.format("-f android_camera -i 0:0 -r 30 -pixel_format bgr0 -t 00:00:05 %s", path);
        obj.put(COMMEND, command);

        // Passing an argument array keeps path as a single argument even if it contains spaces.
        // The command records five seconds at 30 fps from android_camera input 0:0 in bgr0 format.
        String[] arguments = new String[]{
                "-f", "android_camera",
                "-i", "0:0",
                "-r", "30",
                "-pixel_format", "bgr0",
                "-t", "00:00:05",
                path
        };
        int rc = FFmpeg.execute(arguments);
        String message = "";

        if (rc == 0) {

            message = "Command execution completed successfully.";
            res.put("code", "success");
            Log.i(Config.TAG, "Command execution completed successfully.");
        } else if (rc == 255) {
            message = "Command execution cancelled by user.";
            res.put("code", "cancel");
            Log.i(Config.TAG, "Command execution cancelled by user.");
        } else {
            message = String.format("Command execution failed with rc=%d and the output below.", rc);
            res.put("code", "error");
            Log.i(Config.TAG, message);
        }
        res.put("msg", message);
        callback.invokeAndKeepAlive(res);

    }

    /**
     * 列出当前的执行任务
     *
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void listExecutions(JSCallback callback) {
        JSONObject res = new JSONObject();

        // Lists the executions the library currently tracks, which are the ones started by
        // executeAsync.
        final List<FFmpegExecution> executions = FFmpeg.listExecutions();

        for (int i = 0; i < executions.size(); i++) {
            final FFmpegExecution execution = executions.get(i);

            JSONObject item = new JSONObject();
            item.put("id", execution.getExecutionId());
            item.put("startTime", execution.getStartTime());
            item.put("command", execution.getCommand());

            // Entries are keyed "0", "1", and so on in list order; with no executions the result
            // is an empty object.
            res.put(String.valueOf(i), item);

            Log.d(TAG, String.format("Execution %d = id:%d, startTime:%s, command:%s.", i, execution.getExecutionId(), execution.getStartTime(), execution.getCommand()));
        }

        callback.invokeAndKeepAlive(res);
    }

    /**
     * 获取视频信息
     *
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void getMediaInfo(JSONObject obj, JSCallback callback) {
        JSONObject res = new JSONObject();
        String path = obj.getString(PATH);
        // A null result means probing failed, so "data" is null whenever "code" is "error".
        MediaInformation mediaInformation = FFprobe.getMediaInformation(path);
        res.put("code",mediaInformation != null ? "success" : "error");
        res.put("data",mediaInformation);
        callback.invokeAndKeepAlive(res);
    }
}

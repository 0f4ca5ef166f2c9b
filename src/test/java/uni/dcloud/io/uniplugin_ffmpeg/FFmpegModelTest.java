/*
 * Checks the ffmpeg module end to end through the host's callModule, with ffmpeg and ffprobe
 * running as real processes on temporary files. Every call passes two callbacks: replies go to a
 * blocking queue that reply() drains with a timeout, and progress goes to a list. Before each test
 * the host is initialized and init must answer success. Tests then build commands as {"cmd": ...}
 * JSON and check reply codes, progress times and probed media information.
 */
package uni.dcloud.io.uniplugin_ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The ffmpeg plug-in as a uni-app page drives it through the host, with Debian's ffmpeg behind it. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegModelTest {
    /**
     * A fresh folder for each test, deleted afterwards, holds every input and output file.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Filled by each call's first callback; it is a blocking queue because replies can come from
     * run threads while the test waits.
     */
    private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    /**
     * Gets the second callback's reports; it is a copy-on-write list because a run on another
     * thread may append while the test reads it.
     */
    private final List<JSONObject> progress = new CopyOnWriteArrayList<>();
    private WXSDKInstance page;

    @Before
    public void startHost() throws Exception {
        WXSDKEngine.initialize(RuntimeEnvironment.getApplication());
        page = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        call("init", "{}");
        assertEquals("success", reply().getString("code"));
    }

    private void call(String method, String json) throws Exception {
        page.callModule("FFmpegModel", method, json, callback(replies), callback(progress));
    }

    private static JSCallback callback(java.util.Collection<JSONObject> into) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                into.add((JSONObject) data);
            }
        };
    }

    private JSONObject reply() throws InterruptedException {
        // Waits at most 20 s, so a call that never answers fails the test instead of hanging it.
        JSONObject reply = replies.poll(20, TimeUnit.SECONDS);
        assertTrue("no reply", reply != null);
        return reply;
    }

    /** The stop's reply and the cancelled run's come from two threads, in either order. */
    private void assertStopAndCancelReplies() throws InterruptedException {
        // Takes two replies and checks them as a set, so success then cancel passes, and so does
        // the reverse.
        List<String> codes = Arrays.asList(reply().getString("code"), reply().getString("code"));
        assertTrue(codes.toString(), codes.contains("success") && codes.contains("cancel"));
    }

    private String tone() throws Exception {
        String path = dir.getRoot() + "/tone.wav";
        // Makes a 1 s sine tone; the path is single-quoted so the command splitter keeps it as one
        // word even if the folder path has spaces.
        call("FFmpegExcuteSync", cmd("-y -f lavfi -i sine=duration=1 '" + path + "'"));
        assertEquals("success", reply().getString("code"));
        return path;
    }

    private static String cmd(String command) {
        return new JSONObject().fluentPut("cmd", command).toJSONString();
    }

    @Test
    public void syncCommandConvertsAndReportsProgress() throws Exception {
        String mp3 = dir.getRoot() + "/tone.mp3";
        call("FFmpegExcuteSync", cmd("-y -i " + tone() + " " + mp3));
        assertEquals("Command execution completed successfully.", reply().getString("msg"));
        // Some progress report must reach at least 900 ms of the 1 s tone, which shows statistics
        // arrive during the run.
        assertTrue(progress.stream().anyMatch(p -> p.getIntValue("time") >= 900));
        call("getMediaInfo", "{\"path\":\"" + mp3 + "\"}");
        JSONObject info = reply().getJSONObject("data");
        assertEquals("mp3", info.getJSONObject("format").getString("format_name"));
        assertEquals(1.0, info.getJSONObject("format").getDoubleValue("duration"), 0.2);
    }

    @Test
    public void probeSucceedsOnMediaAndFailsOnNothing() throws Exception {
        call("FFprobeExcute", cmd("-i " + tone()));
        assertEquals("success", reply().getString("code"));
        call("FFprobeExcute", cmd("-i " + dir.getRoot() + "/missing.wav"));
        assertEquals("error", reply().getString("code"));
        call("getMediaInfo", "{\"path\":\"" + dir.getRoot() + "/missing.wav\"}");
        assertEquals("error", reply().getString("code"));
    }

    @Test
    public void failingCommandGivesError() throws Exception {
        call("FFmpegExcuteSync", cmd("-i " + dir.getRoot() + "/missing.wav " + dir.getRoot() + "/out.mp3"));
        assertEquals("error", reply().getString("code"));
        call("FFmpegExcuteAsync", cmd("-i " + dir.getRoot() + "/missing.wav " + dir.getRoot() + "/out.mp3"));
        assertEquals("error", reply().getString("code"));
    }

    @Test
    public void asyncRunIsListedAndCancelledById() throws Exception {
        // -re makes ffmpeg read the 30 s source at its own pace, so the run stays alive long
        // enough to be listed and stopped.
        call("FFmpegExcuteAsync", cmd("-y -re -f lavfi -i sine -t 30 " + dir.getRoot() + "/long.wav"));
        page.callModule("FFmpegModel", "listExecutions", callback(replies));
        // The first listed execution comes back under the key "0".
        JSONObject running = reply().getJSONObject("0");
        assertTrue(running.getString("command").contains("long.wav"));
        call("stop", "{\"excutionid\":" + running.getLongValue("id") + "}");
        assertStopAndCancelReplies();
        page.callModule("FFmpegModel", "listExecutions", callback(replies));
        // The list is empty after the cancel reply because the run's thread removes its execution
        // before calling back.
        assertTrue(reply().isEmpty());

        // A later async run must still succeed, so a cancel does not carry over to new runs.
        call("FFmpegExcuteAsync", cmd("-y -f lavfi -i sine=duration=1 " + dir.getRoot() + "/short.wav"));
        assertEquals("success", reply().getString("code"));
    }

    @Test
    public void stopWithoutIdCancelsASyncRun() throws Exception {
        // A sync call blocks until ffmpeg ends, so it runs on its own thread while this thread
        // stops it.
        Thread js = new Thread(() -> {
            try {
                call("FFmpegExcuteSync", cmd("-y -re -f lavfi -i sine -t 30 " + dir.getRoot() + "/long.wav"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        js.start();
        // The first progress report shows ffmpeg is running before stop is sent.
        while (progress.isEmpty()) {
            Thread.sleep(20);
        }
        // No execution id is given, because a sync run is never listed and so has no id to name.
        call("stop", "{}");
        assertStopAndCancelReplies();
        // Joining makes sure the run's thread has ended before the temporary folder is removed.
        js.join();
    }

    @Test
    public void recordVideoTakesFiveSecondsAt30FramesAndReportsFailure() throws Exception {
        String video = dir.getRoot() + "/camera.mp4";
        call("recordVideo", "{\"path\":\"" + video + "\"}");
        assertEquals("success", reply().getString("code"));
        call("getMediaInfo", "{\"path\":\"" + video + "\"}");
        JSONObject stream = reply().getJSONObject("data").getJSONArray("streams").getJSONObject(0);
        assertEquals("30/1", stream.getString("r_frame_rate"));
        // 150 frames at 30/1 is 5 s of video.
        assertEquals("150", stream.getString("nb_frames"));

        // A path inside a folder that does not exist makes the recording fail.
        call("recordVideo", "{\"path\":\"" + dir.getRoot() + "/no/such/dir/camera.mp4\"}");
        assertEquals("error", reply().getString("code"));
    }
}

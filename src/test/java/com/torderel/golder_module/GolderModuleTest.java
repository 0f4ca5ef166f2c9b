/*
 * Robolectric tests that call the GolderModule plug-in through a Weex page, with Microphone fed a
 * generated tone, and inspect the JSON messages the module sends back through callbacks. Every
 * call adds a callback as its last argument. All messages, whether from single-use or kept
 * callbacks, land in one thread-safe list that the tests search for type 0 texts, type 1 numbers
 * and type 2 arrays.
 */
package com.torderel.golder_module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.torderel.golder_module.record.WavToPcm;

import devices.Microphone;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The recording plug-in as a uni-app page drives it through the host. */
@RunWith(RobolectricTestRunner.class)
public class GolderModuleTest {
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private WXSDKInstance page;

    @Before
    public void startHost() throws Exception {
        File tone = File.createTempFile("tone", ".pcm");
        // Four seconds of 16 kHz, 16-bit mono audio: 16000 × 2 × 4 = 128000 bytes, stored
        // little-endian.
        ByteBuffer pcm = ByteBuffer.allocate(16000 * 2 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            // A 440 Hz sine at amplitude 8000, well inside the 16-bit range.
            pcm.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000)));
        }
        Files.write(tone.toPath(), pcm.array());
        Microphone.hear(tone.getPath());
        WXSDKEngine.initialize(RuntimeEnvironment.getApplication());
        page = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private Object call(String method, Object... args) throws Exception {
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // invoke forwards here, so single-use and kept callbacks are collected the same
                // way; each message arrives as a JSON string.
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                messages.add(JSON.parseObject((String) data));
            }
        };
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = callback;
        return page.callModule("GolderModule", method, all);
    }

    private boolean said(String text) {
        return messages.stream().anyMatch(m -> m.getIntValue("type") == 0 && text.equals(m.getString("data")));
    }

    private void awaitSaid(String text) throws InterruptedException {
        // Waits up to 100 × 50 ms, about 5 seconds, then fails with the text as the message.
        for (int i = 0; i < 100 && !said(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(text, said(text));
    }

    @Test
    public void takeWithPauseIsMergedIntoWavAndHeaderlessPcm() throws Exception {
        // Recording, pausing and resuming gives two pcm pieces, named base and base + "1". state
        // reads 1 while recording, 2 while paused and 0 after stop.
        call("init", "wav");
        call("start");
        Thread.sleep(600);
        call("pause");
        assertEquals(2, call("state"));
        call("start");
        assertEquals(1, call("state"));
        Thread.sleep(600);
        String path = (String) call("stop");
        // The wav and pcm files are read only after the success text has arrived.
        awaitSaid("文件转换成功！");
        assertEquals(0, call("state"));

        File wav = new File(path);
        String base = wav.getName().replace(".wav", "");
        byte[] first = Files.readAllBytes(new File(wav.getParent(), base + ".pcm").toPath());
        byte[] second = Files.readAllBytes(new File(wav.getParent(), base + "1.pcm").toPath());
        byte[] data = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(data, 0, 4, "ISO-8859-1"));
        // The RIFF size is the file length minus 8, and the data size is the sum of the two
        // pieces, so the header matches what was merged.
        assertEquals(data.length - 8, header.getInt(4));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(first.length + second.length, header.getInt(40));
        assertTrue(first.length > 0 && second.length > 0);
        // The first piece starts right after the 44-byte header, and the whole data section equals
        // the headerless pcm file whose name is the base with "7001" in front.
        assertArrayEquals(first, Arrays.copyOfRange(data, 44, 44 + first.length));
        assertArrayEquals(Arrays.copyOfRange(data, 44, data.length),
                Files.readAllBytes(new File(wav.getParent(), "7001" + base + ".pcm").toPath()));

        assertTrue(said("开始录音...") && said("继续录音...") && said("片段名称：" + base + "1"));
        assertTrue(messages.stream().anyMatch(m -> m.getIntValue("type") == 1 && m.getIntValue("data") > 0));
        // Type 1 messages must carry a positive number, and some type 2 message an array of
        // exactly 8000 entries.
        assertTrue(messages.stream().anyMatch(m -> m.getIntValue("type") == 2
                && m.getJSONArray("data").size() == 8000));
    }

    @Test
    public void mistakesAreReportedAndChangeNothing() throws Exception {
        // Out-of-order calls only produce type 0 texts: pause before start, stop with nothing
        // recorded (which returns ""), and a second start or pause. In each case state keeps its
        // previous value.
        call("init", "wav");
        call("pause");
        assertTrue(said("尚未开始录音！"));
        assertEquals("", call("stop"));
        assertTrue(said("暂无录音文件！"));
        call("start");
        call("start");
        assertTrue(said("已在录音中..."));
        assertEquals(1, call("state"));
        call("pause");
        call("pause");
        assertTrue(said("已暂停了录音！"));
        assertEquals(2, call("state"));
        Thread.sleep(300);
        call("start");
        assertTrue(said("继续录音..."));
        call("stop");
        assertEquals(0, call("state"));
    }

    @Test
    public void emptyWavIsNoPcm() throws Exception {
        File empty = File.createTempFile("empty", ".wav");
        // Runs on a daemon thread with a 10 s timeout, so a conversion that never returns fails
        // the test instead of hanging it; an empty file must give null.
        FutureTask<String> convert = new FutureTask<>(() -> WavToPcm.convertAudioFiles(empty.getPath(), empty.getPath() + ".pcm"));
        Thread thread = new Thread(convert);
        thread.setDaemon(true);
        thread.start();
        assertNull(convert.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void pcmFormatReturnsTheHeaderlessFile() throws Exception {
        // With the pcm format, stop returns the headerless file, named with "7001" before the
        // wav's base name and exactly 44 bytes shorter than that wav.
        call("init", "pcm");
        call("start");
        Thread.sleep(300);
        String path = (String) call("stop");
        awaitSaid("文件转换成功！");
        File pcm = new File(path);
        assertTrue(pcm.getName().startsWith("7001"));
        String base = pcm.getName().substring(4).replace(".pcm", "");
        assertEquals(new File(pcm.getParent(), base + ".wav").length() - 44, pcm.length());
    }
}

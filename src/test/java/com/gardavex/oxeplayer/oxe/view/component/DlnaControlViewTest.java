/*
 * Robolectric tests that drive the cast control view against a renderer served by DlnaScreen,
 * using a 3-second clip that ffmpeg makes once. Each test starts already casting and stops the
 * view and closes the renderer at the end. Checks use the coded events the view emits, which await
 * polls, along with view visibility, the local VideoView state and what the renderer reports.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;

import example.DlnaScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** The cast control view with the renderer stand-in and a 3-second clip. */
@RunWith(RobolectricTestRunner.class)
public class DlnaControlViewTest {
    private static String clip;
    private DlnaScreen screen;

    @BeforeClass
    public static void makeClip() throws Exception {
        // ffmpeg must be on the PATH; a non-zero exit fails the whole class before any test runs.
        clip = File.createTempFile("clip", ".mp4").getPath();
        // lavfi's testsrc makes a synthetic pattern, 3 seconds long at 10 frames per second.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=3:rate=10", "-pix_fmt", "yuv420p", clip).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
    }

    @Before
    public void cast() throws Exception {
        screen = new DlnaScreen(clip);
        screen.view.dlnaShow(screen.device);
    }

    @After
    public void end() {
        screen.view.stop();
        screen.renderer.close();
    }

    private long count(int code) {
        // Events without a code count as code 0 through optInt's default, which also affects
        // count(0).
        return screen.events.stream().filter(e -> e.optInt("code") == code).count();
    }

    private void await(int code, long times) throws InterruptedException {
        // Up to 200 rounds of 50 ms idle time, about 10 seconds, before failing with the list of
        // events seen.
        for (int i = 0; i < 200 && count(code) < times; i++) {
            screen.idle(50);
        }
        if (count(code) < times) {
            fail("no event " + code + " in " + screen.events);
        }
    }

    @Test
    public void castPlaysOnTheRendererUntilTheEnd() throws Exception {
        // Checked right after setup without waiting: the first event is code 22, the overlay is
        // shown, and the local player is hidden and paused.
        assertEquals(22, screen.events.get(0).getInt("code"));
        assertEquals(View.VISIBLE, screen.view.getVisibility());
        assertEquals(View.GONE, screen.player.getVisibility());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(screen.player).getCurrentVideoState());
        await(25, 1);
        assertEquals(clip, screen.renderer.uri());
        assertTrue(count(26) > 0);

        await(27, 1);
        // Progress 1000 is the end of the bar, which runs from 0 to 1000: the drag test maps 500
        // to 1500 ms of the 3000 ms clip. The code-28 events give position and duration in whole
        // seconds.
        assertEquals(1000, ((SeekBar) screen.view.findViewById(R.id.seekBar)).getProgress());
        assertTrue(screen.events.stream().anyMatch(e -> e.optInt("code") == 28 && e.optInt("position") == 1
                && e.optInt("duration") == 3));
        assertEquals(View.GONE, screen.view.getVisibility());
        assertEquals(View.VISIBLE, screen.player.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(screen.player).getCurrentVideoState());
    }

    @Test
    public void playButtonPausesAndResumesTheRenderer() throws Exception {
        await(25, 1);
        // Each act("play") toggles the renderer: the first pauses it, after which code 24 arrives
        // and the button is unselected; the second resumes it and brings a second code 25.
        screen.act("play");
        await(24, 1);
        assertEquals("PAUSED_PLAYBACK", screen.renderer.state());
        assertFalse(screen.view.findViewById(R.id.iv_play).isSelected());
        screen.act("play");
        await(25, 2);
        assertEquals("PLAYING", screen.renderer.state());
        assertTrue(screen.view.findViewById(R.id.iv_play).isSelected());
    }

    @Test
    public void dragHoldsProgressBackThenSeeksBothPlayers() throws Exception {
        await(25, 1);
        SeekBar bar = screen.view.findViewById(R.id.seekBar);
        // While the thumb is held, 1.5 s of idle time adds no code-28 events.
        screen.view.onStartTrackingTouch(bar);
        long progressEvents = count(28);
        screen.idle(1500);
        assertEquals(progressEvents, count(28));
        // 500 of 1000 is 1500 ms of the 3000 ms clip, shown as "00:01" because times are truncated
        // to whole seconds.
        bar.setProgress(500);
        screen.view.onProgressChanged(bar, 500, true);
        assertEquals("00:01", ((TextView) screen.view.findViewById(R.id.curr_time)).getText().toString());
        screen.view.onStopTrackingTouch(bar);
        // On release the local player seeks to exactly 1500 ms, while the renderer, which is given
        // whole seconds, lands between 1000 and 1500 ms.
        assertEquals(1500, screen.player.getCurrentPosition());
        screen.idle(100);
        assertTrue(screen.renderer.positionMs() >= 1000 && screen.renderer.positionMs() < 1500);
        await(28, progressEvents + 1);
    }

    @Test
    public void powerStopsTheRendererAndGivesThePlayerBack() throws Exception {
        await(25, 1);
        screen.act("power");
        // power sends code 23 as its last event right away and gives back a started local player.
        // The renderer then reaches STOPPED, and no code 29 follows.
        assertEquals(23, screen.events.get(screen.events.size() - 1).getInt("code"));
        assertEquals(View.GONE, screen.view.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(screen.player).getCurrentVideoState());
        screen.idle(1500);
        assertEquals("STOPPED", screen.renderer.state());
        assertEquals(0, count(29));
    }

    @Test
    public void stopFromTheRendererSideGives29() throws Exception {
        await(25, 1);
        // A stop made on the renderer's own side brings code 29 and hides the overlay.
        screen.renderer.remoteStop();
        await(29, 1);
        assertEquals(View.GONE, screen.view.getVisibility());
    }

    @Test
    public void rendererGoneGivesError() throws Exception {
        await(25, 1);
        // Closing the renderer in the middle of a cast must lead to code -2 within the await
        // window.
        screen.renderer.close();
        await(-2, 1);
    }

    @Test
    public void backLeavesFullscreenBeforeItReportsBack() throws Exception {
        // The first back only leaves full screen, restoring portrait and unselecting the button,
        // and sends no code-0 event; the second back sends one.
        screen.act("fullscreen");
        assertTrue(screen.wrapper.isFullScreen());
        assertTrue(screen.view.findViewById(R.id.fullscreen).isSelected());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.activity.getRequestedOrientation());
        screen.act("back");
        assertFalse(screen.wrapper.isFullScreen());
        assertFalse(screen.view.findViewById(R.id.fullscreen).isSelected());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.activity.getRequestedOrientation());
        assertEquals(0, count(0));
        screen.act("back");
        assertEquals(1, count(0));
        screen.act("fullscreen");
        screen.act("fullscreen");
        assertFalse(screen.wrapper.isFullScreen());
    }

    @Test
    public void mediaVolumeFollowsToTheRendererUntilUnregistered() throws Exception {
        // Media volume 10 shows up as renderer volume 70; after unregisterReceiver, volume 5
        // leaves it at 70.
        screen.act("volume 10");
        screen.idle(300);
        assertEquals(70, screen.renderer.volume());
        screen.view.unregisterReceiver();
        screen.act("volume 5");
        screen.idle(300);
        assertEquals(70, screen.renderer.volume());
    }

    @Test
    public void hiddenOverlayShowsAgainAndShowsTimes() throws Exception {
        screen.view.dlnaHide();
        assertEquals(View.GONE, screen.view.getVisibility());
        screen.view.dlnaShow();
        assertEquals(View.VISIBLE, screen.view.getVisibility());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(screen.player).getCurrentVideoState());
        // setProgress takes milliseconds: 3,723,000 shows "1:02:03" and 61,000 shows "01:01".
        screen.view.setProgress(3_723_000, 61_000);
        assertEquals("1:02:03", ((TextView) screen.view.findViewById(R.id.total_time)).getText().toString());
        assertEquals("01:01", ((TextView) screen.view.findViewById(R.id.curr_time)).getText().toString());
    }
}

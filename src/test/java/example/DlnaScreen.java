/*
 * Builds everything a cast needs in one object and turns scripted words into the calls that user
 * input would make. Field initializers create the activity, the local VideoView, the control view,
 * the wrapper and the renderer. The constructor then gives the player the file's length, lays out
 * the views, records the view's events and points the device at the renderer. act dispatches one
 * action by its first word, and idle advances real time and looper time together.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.view.component.DlnaControlView;
import com.gardavex.oxeplayer.upnp.upnp.Device;

import devices.Renderer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A screen as an app builds it to cast a video: an Activity with a VideoView as the local player and
 * a DlnaControlView attached through ControlWrapper, casting to the renderer stand-in. Actions are
 * the user's clicks, drags and keys.
 */
public class DlnaScreen {
    /**
     * setup() takes the activity through create, start and resume, so it can host views at once.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final VideoView player = new VideoView(activity);
    public final DlnaControlView view = new DlnaControlView(activity);
    public final ControlWrapper wrapper = new ControlWrapper(player, view);
    public final Renderer renderer = new Renderer();
    public final Device device;
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    public DlnaScreen(String video) throws Exception {
        video = new File(video).getAbsolutePath();
        // The shadow VideoView reports whatever duration it is given, so it gets the file's length
        // in ms as the renderer measures it; the int cast limits that to about 24 days.
        shadowOf(player).setDuration((int) Renderer.probeLengthMs(video));
        player.setVideoPath(video);
        player.start();
        FrameLayout root = new FrameLayout(activity);
        root.addView(player);
        root.addView(view);
        activity.setContentView(root);
        view.setOnActionListener(json -> {
            System.out.println("event: " + json);
            events.add(json);
        });
        view.setVideoBean(new VideoInfoModel(new File(video).getName(), video));
        // Field initializers run before this body, so the renderer already exists when its
        // description URL is read.
        device = new Device(renderer.descriptionUrl());
    }

    /** One of: sleep MS, play, seek PROGRESS (of 1000), volume INDEX, fullscreen, back, power. */
    public void act(String action) throws Exception {
        // Words are split on runs of whitespace, so "seek   500" gives ["seek", "500"]; a missing
        // word after sleep, seek or volume throws ArrayIndexOutOfBoundsException.
        String[] words = action.trim().split("\\s+");
        switch (words[0]) {
            case "sleep":
                idle(Long.parseLong(words[1]));
                break;
            case "play":
                view.findViewById(R.id.iv_play).performClick();
                break;
            case "fullscreen":
                view.findViewById(R.id.fullscreen).performClick();
                break;
            case "back":
                view.findViewById(R.id.tv_back).performClick();
                break;
            case "power":
                view.findViewById(R.id.iv_power).performClick();
                break;
            case "seek":
                SeekBar bar = view.findViewById(R.id.seekBar);
                // Drives the listener in the order a drag would: start tracking, then a progress
                // change flagged as from the user, then stop; setProgress first clamps the value
                // to the bar's range.
                view.onStartTrackingTouch(bar);
                bar.setProgress(Integer.parseInt(words[1]));
                view.onProgressChanged(bar, bar.getProgress(), true);
                view.onStopTrackingTouch(bar);
                break;
            case "volume":
                ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                        .setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(words[1]), 0);
                // The volume-changed intent is sent by hand after the stream volume is set, so
                // receivers of that action see the new index.
                activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                        .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
                // idle(0) still makes one 20 ms pass, which delivers the broadcast on the main
                // looper.
                idle(0);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** Lets ms of real time pass, running the main thread's work as it falls due. */
    public void idle(long ms) throws InterruptedException {
        // The do-while makes at least one pass. Each pass sleeps 20 ms so other threads can run,
        // then advances the paused main looper by 20 ms, so idle(300) makes about 15 passes.
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }
}

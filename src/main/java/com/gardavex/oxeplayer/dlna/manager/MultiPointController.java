/*
 * Sends each IController command to the renderer as UPnP SOAP actions through Device.action,
 * queued on one single-thread executor so they run in the order they were submitted. Outcomes
 * reach the PlayerMonitor on the main thread, and any IOException becomes onError. play and resume
 * start a one-second poll of position and transport state, which ends on stop or when the renderer
 * reports STOPPED after playback.
 */
package com.gardavex.oxeplayer.dlna.manager;

import android.os.Handler;
import android.os.Looper;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * UPnP AV control of a renderer. Actions run in order on one background thread; while casting, the
 * renderer's position and state are asked about once a second.
 */
public class MultiPointController implements IController {
    private static final String AV_TRANSPORT = "AVTransport";
    private static final String RENDERING_CONTROL = "RenderingControl";

    /**
     * Actions and polls run only on this one thread, and mPolling and mState are only touched from
     * it.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile PlayerMonitor mMonitor;
    private ScheduledFuture<?> mPolling;
    /**
     * Last reported transport state, null before the first answer.
     */
    private String mState;

    private interface Action {
        void run() throws IOException;
    }

    private void submit(Action action) {
        mExecutor.execute(() -> {
            try {
                action.run();
            } catch (IOException e) {
                tell(PlayerMonitor::onError);
            }
        });
    }

    /**
     * mMonitor is read on the main thread when the post runs, so a monitor cleared in between gets
     * nothing.
     */
    private void tell(Consumer<PlayerMonitor> call) {
        mHandler.post(() -> {
            if (mMonitor != null) {
                call.accept(mMonitor);
            }
        });
    }

    @Override
    public void play(Device device, String url) {
        submit(() -> {
            // If either call throws, startPolling is skipped and the monitor gets onError instead.
            device.action(AV_TRANSPORT, "SetAVTransportURI", "InstanceID", "0", "CurrentURI", url,
                    "CurrentURIMetaData", "");
            device.action(AV_TRANSPORT, "Play", "InstanceID", "0", "Speed", "1");
            startPolling(device);
        });
    }

    @Override
    public void pause(Device device) {
        submit(() -> device.action(AV_TRANSPORT, "Pause", "InstanceID", "0"));
    }

    @Override
    public void resume(Device device, int seconds) {
        submit(() -> {
            seekTo(device, seconds);
            device.action(AV_TRANSPORT, "Play", "InstanceID", "0", "Speed", "1");
            startPolling(device);
        });
    }

    @Override
    public void seek(Device device, int seconds) {
        submit(() -> seekTo(device, seconds));
    }

    private void seekTo(Device device, int seconds) throws IOException {
        // 3725 seconds gives 3725 / 3600 = 1, 3725 / 60 % 60 = 2 and 3725 % 60 = 5, so "1:02:05";
        // the hours field is not padded.
        String target = String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        device.action(AV_TRANSPORT, "Seek", "InstanceID", "0", "Unit", "REL_TIME", "Target", target);
    }

    @Override
    public void stop(Device device) {
        submit(() -> {
            // Cancelling first stops new polls from being scheduled; a poll already queued behind
            // this task still runs.
            stopPolling();
            device.action(AV_TRANSPORT, "Stop", "InstanceID", "0");
        });
    }

    @Override
    public void setVolume(Device device, int volume) {
        submit(() -> device.action(RENDERING_CONTROL, "SetVolume", "InstanceID", "0", "Channel", "Master",
                "DesiredVolume", String.valueOf(volume)));
    }

    @Override
    public void getTransportState(Device device) {
        submit(() -> onState(device.action(AV_TRANSPORT, "GetTransportInfo", "InstanceID", "0")));
    }

    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        mMonitor = monitor;
    }

    private void startPolling(Device device) {
        // A second play or resume keeps the running poll, along with the device that poll was
        // started for.
        if (mPolling == null) {
            // The scheduled task only submits the real work, so polls queue behind user actions
            // and their IOExceptions become onError.
            mPolling = mExecutor.scheduleWithFixedDelay(() -> submit(() -> {
                Map<String, String> position = device.action(AV_TRANSPORT, "GetPositionInfo", "InstanceID", "0");
                int duration = seconds(position.get("TrackDuration"));
                int relTime = seconds(position.get("RelTime"));
                tell(m -> {
                    m.onGetMediaDuration(duration);
                    m.onProgressUpdated(relTime);
                });
                // Reading the state on every poll is how a renderer that stops by itself ends the
                // polling through onState.
                onState(device.action(AV_TRANSPORT, "GetTransportInfo", "InstanceID", "0"));
            }), 0, 1, TimeUnit.SECONDS);
        }
    }

    private void stopPolling() {
        if (mPolling != null) {
            mPolling.cancel(false);
            mPolling = null;
        }
    }

    /**
     * Tells the monitor of a change in the transport state. A stop after playing or pausing ends
     * the polling.
     */
    private void onState(Map<String, String> transportInfo) {
        // A repeated state returns early. An answer without CurrentTransportState leaves mState
        // null, so the next real state counts as a change.
        String was = mState;
        mState = transportInfo.get("CurrentTransportState");
        if (mState == null || mState.equals(was)) {
            return;
        }
        // States not listed here are stored in mState without any callback.
        switch (mState) {
            case "TRANSITIONING":
                tell(PlayerMonitor::onPreparing);
                break;
            case "PLAYING":
                tell(PlayerMonitor::onPlay);
                break;
            case "PAUSED_PLAYBACK":
                tell(PlayerMonitor::onPause);
                break;
            case "STOPPED":
                // A STOPPED seen before playback, such as the first answer, is ignored and polling
                // goes on.
                if ("PLAYING".equals(was) || "PAUSED_PLAYBACK".equals(was)) {
                    stopPolling();
                    tell(PlayerMonitor::onStop);
                }
                break;
        }
    }

    /**
     * H:MM:SS (with an optional fraction) in whole seconds; 0 for anything else.
     */
    private static int seconds(String time) {
        // Null, or any string without exactly two colons, gives 0.
        String[] parts = time == null ? new String[0] : time.split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            // The cast drops any fraction: "0:01:30.5" gives 60 + 30.5, returned as 90.
            return (int) (Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2]));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

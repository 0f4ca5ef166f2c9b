/*
 * Declares the cast commands a controller sends to one Device, and the PlayerMonitor callbacks
 * that carry results back. The commands return nothing, so state, progress and failures arrive
 * only through the monitor given to setPlayMonitor.
 */
package com.gardavex.oxeplayer.dlna.manager;

import com.gardavex.oxeplayer.upnp.upnp.Device;

/**
 * Controls playback on a DLNA renderer. Times are in whole seconds.
 */
public interface IController {

    void play(Device device, String url);

    void pause(Device device);

    /**
     * Continues playing from the given position.
     */
    void resume(Device device, int seconds);

    void seek(Device device, int seconds);

    void stop(Device device);

    void setVolume(Device device, int volume);

    /**
     * No value comes back; MultiPointController reports the state only through the monitor's
     * callbacks.
     */
    void getTransportState(Device device);

    void setPlayMonitor(PlayerMonitor monitor);

    /**
     * What the renderer reports, told on the main thread.
     */
    interface PlayerMonitor {
        void onPreparing();

        void onPlay();

        void onPause();

        void onStop();

        void onComplete();

        void onError();

        void onSeekComplete();

        void onGetMediaDuration(int duration);

        void onProgressUpdated(int position);

        void onVolumeChanged(int volume);

        void onMuteStatusChanged(boolean mute);

        void onPlayItemChanged();

        void onGetMaxVolume(int volumeMax);
    }
}

/*
 * The callbacks a control view gets from ControlWrapper: attach at construction, then state
 * changes and progress pushed to it by the wrapper.
 */
package com.gardavex.oxeplayer.oxe.exo;

import android.view.View;
import android.view.animation.Animation;

/**
 * A view that ControlWrapper attaches to the player and keeps told of its state.
 */
public interface IControlComponent {

    void attach(ControlWrapper controlWrapper);

    View getView();

    void onVisibilityChanged(boolean isVisible, Animation anim);

    void onPlayStateChanged(int playState);

    /**
     * 10 normal, 11 fullscreen.
     */
    void onPlayerStateChanged(int playerState);

    /**
     * Both values are in milliseconds, because ControlWrapper passes the VideoView's duration and
     * current position.
     */
    void setProgress(int duration, int position);

    void onLockStateChanged(boolean isLocked);
}

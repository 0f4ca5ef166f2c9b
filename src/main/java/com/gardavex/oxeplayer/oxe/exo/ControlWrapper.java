/*
 * Gives control components one handle on a VideoView. Playback and visibility calls go straight to
 * the view, while full-screen changes and once-a-second progress are sent to every component in
 * the order the components were passed. toggleFullScreen requests the activity orientation and
 * also sets the flag that isFullScreen returns. Cutout queries walk from the view's context to its
 * Activity's window insets.
 */
package com.gardavex.oxeplayer.oxe.exo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.VideoView;

import com.gardavex.oxeplayer.oxe.exo.player.PlayerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the local player and attaches the control components given to it.
 */
public class ControlWrapper {
    public static final int PLAYER_NORMAL = 10;
    public static final int PLAYER_FULL_SCREEN = 11;

    private final VideoView mPlayer;
    private final List<IControlComponent> mComponents = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsFullScreen;
    private boolean mProgressStarted;

    public ControlWrapper(VideoView player, IControlComponent... components) {
        mPlayer = player;
        for (IControlComponent component : components) {
            mComponents.add(component);
            // attach runs while the constructor is still looping, so a component that calls back
            // into the wrapper from attach sees only the components added before it.
            component.attach(this);
        }
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void seekTo(long position) {
        mPlayer.seekTo((int) position);
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public void hide() {
        mPlayer.setVisibility(View.GONE);
    }

    public void show() {
        mPlayer.setVisibility(View.VISIBLE);
    }

    /**
     * Once started, every component gets the player's duration and position each second.
     */
    public void startProgress() {
        // Guards against a second loop; once started, the loop reposts itself every second.
        if (mProgressStarted) {
            return;
        }
        mProgressStarted = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IControlComponent component : mComponents) {
                    // Both values are read from the VideoView in milliseconds, with the duration
                    // narrowed back to int.
                    component.setProgress((int) getDuration(), mPlayer.getCurrentPosition());
                }
                mHandler.postDelayed(this, 1000);
            }
        });
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    public void toggleFullScreen(Activity activity) {
        if (mIsFullScreen) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            stopFullScreen();
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setFullScreen(true, PLAYER_FULL_SCREEN);
        }
    }

    public void stopFullScreen() {
        setFullScreen(false, PLAYER_NORMAL);
    }

    /**
     * The flag is set before the components are told, so a component that calls isFullScreen from
     * onPlayerStateChanged already sees the new value.
     */
    private void setFullScreen(boolean fullScreen, int playerState) {
        mIsFullScreen = fullScreen;
        for (IControlComponent component : mComponents) {
            component.onPlayerStateChanged(playerState);
        }
    }

    public boolean hasCutout() {
        return cutout() != null;
    }

    public int getCutoutHeight() {
        DisplayCutout cutout = cutout();
        // Takes the largest of the top, left and right safe insets, so a cutout along either
        // landscape side counts too; 0 when there is no cutout.
        return cutout == null ? 0 : Math.max(cutout.getSafeInsetTop(),
                Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
    }

    private DisplayCutout cutout() {
        Activity activity = PlayerUtils.scanForActivity(mPlayer.getContext());
        // Null when the context has no Activity or the window has no insets yet; both cases mean
        // no cutout.
        WindowInsets insets = activity == null ? null : activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }
}

/*
 * Provides an overlay for controlling playback on a remote DLNA renderer while the local player is
 * paused and hidden. dlnaShow(Device) pauses and hides the local controls through the
 * ControlWrapper and tells the MultiPointController to play the bean's URL on the device. It also
 * installs a PlayerMonitor whose callbacks update the play button, seek bar and time text. Clicks
 * and seek-bar drags go to the controller, and seeks also go to the local player. Events reach the
 * OnActionListener as JSONObjects with a numeric "code", and dlnaHide hands control back to the
 * local player.
 */
package com.gardavex.oxeplayer.oxe.view.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.dlna.manager.IController;
import com.gardavex.oxeplayer.dlna.manager.MultiPointController;
import com.gardavex.oxeplayer.oxe.bean.VideoInfoModel;
import com.gardavex.oxeplayer.oxe.exo.ControlWrapper;
import com.gardavex.oxeplayer.oxe.exo.IControlComponent;
import com.gardavex.oxeplayer.oxe.exo.player.PlayerUtils;
import com.gardavex.oxeplayer.oxe.widget.VodSeekBar;
import com.gardavex.oxeplayer.upnp.upnp.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class DlnaControlView extends FrameLayout implements IControlComponent, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private VodSeekBar mVideoProgress;
    private TextView mCurrTime;
    private TextView mTotalTime;
    /**
     * Renderer chosen in dlnaShow(Device); it is null until then, and stop, the no-argument
     * dlnaShow and the volume receiver do nothing while it is null.
     */
    private Device mCurDevice;
    private IController mController;
    /**
     * Last position reported by onProgressUpdated, in the renderer's unit, which is multiplied by
     * 1000 before formatting; the play button resumes from it.
     */
    private int currentPosition = 0;
    /**
     * Duration reported by onGetMediaDuration; while it is 0, progress updates leave the seek bar
     * and time label untouched.
     */
    private int totalDuration = 0;
    private AudioManager audioManager;
    private Button mPower;
    private ImageView mPlayButton;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so that setProgress and renderer
     * updates do not overwrite the thumb the user is moving.
     */
    private boolean mIsDragging;
    protected ControlWrapper mControlWrapper;
    private ImageView mFullScreen;
    private RelativeLayout mBottomContainer;
    private ImageView back;
    private TextView mName;
    private VideoInfoModel bean;
    private VolumeReceiver mVolumeReceiver;

    /**
     * May stay null, in which case each event object is built and then dropped.
     */
    private OnActionListener listener;

    /**
     * Starts hidden; all three constructors repeat the same setup, so a change to the view wiring
     * has to be made in each of them.
     */
    public DlnaControlView(Context context) {
        super(context);
        setVisibility(View.GONE);
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        back = findViewById(R.id.tv_back);
        back.setOnClickListener(this);
        mName = findViewById(R.id.tv_select_name);

        mFullScreen = findViewById(R.id.fullscreen);
        mFullScreen.setOnClickListener(this);
        mBottomContainer = findViewById(R.id.bottom_container);
        mVideoProgress = findViewById(R.id.seekBar);
        mVideoProgress.setOnSeekBarChangeListener(this);
        mTotalTime = findViewById(R.id.total_time);
        mCurrTime = findViewById(R.id.curr_time);
        mPlayButton = findViewById(R.id.iv_play);
        mPlayButton.setOnClickListener(this);
        mPower = findViewById(R.id.iv_power);
        mPower.setOnClickListener(this);
        mController = new MultiPointController();
        // On API 21 and below the seek bar height is forced to wrap content, replacing the height
        // given in the layout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            mVideoProgress.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }


        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // A volume receiver is registered per instance at construction, and the owner has to call
        // unregisterReceiver to release it.
        registerReceiver();
    }
    /**
     * An overriding layout must still contain every id looked up in the constructors, because the
     * found views are used without null checks.
     */
    protected int getLayoutId() {
        return R.layout.layout_dlna_control_view;
    }
    public DlnaControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        back = findViewById(R.id.tv_back);
        back.setOnClickListener(this);
        mName = findViewById(R.id.tv_select_name);
        mFullScreen = findViewById(R.id.fullscreen);
        mFullScreen.setOnClickListener(this);
        mBottomContainer = findViewById(R.id.bottom_container);
        mVideoProgress = findViewById(R.id.seekBar);
        mVideoProgress.setOnSeekBarChangeListener(this);
        mTotalTime = findViewById(R.id.total_time);
        mCurrTime = findViewById(R.id.curr_time);
        mPlayButton = findViewById(R.id.iv_play);
        mPlayButton.setOnClickListener(this);
        mPower = findViewById(R.id.iv_power);
        mPower.setOnClickListener(this);
        mController = new MultiPointController();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            mVideoProgress.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        registerReceiver();
    }

    public DlnaControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(View.GONE);
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        back = findViewById(R.id.tv_back);
        back.setOnClickListener(this);
        mName = findViewById(R.id.tv_select_name);
        mFullScreen = findViewById(R.id.fullscreen);
        mFullScreen.setOnClickListener(this);
        mBottomContainer = findViewById(R.id.bottom_container);

        mVideoProgress = findViewById(R.id.seekBar);
        mVideoProgress.setOnSeekBarChangeListener(this);
        mTotalTime = findViewById(R.id.total_time);
        mCurrTime = findViewById(R.id.curr_time);
        mPlayButton = findViewById(R.id.iv_play);
        mPlayButton.setOnClickListener(this);
        mPower = findViewById(R.id.iv_power);
        mPower.setOnClickListener(this);
        mController = new MultiPointController();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            mVideoProgress.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        registerReceiver();
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation animation) {

    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // Only these two states change the fullscreen icon; any other state keeps its current
        // selection.
        switch (playerState) {
            // 普通模式
            case ControlWrapper.PLAYER_NORMAL:
                mFullScreen.setSelected(false);
                break;
            // 全屏模式
            case ControlWrapper.PLAYER_FULL_SCREEN:
                mFullScreen.setSelected(true);
                break;
        }

        Activity activity = PlayerUtils.scanForActivity(getContext());
        // Moves the bottom bar clear of a display cutout: no padding in portrait, left padding in
        // landscape and right padding in reverse landscape, each equal to the cutout height. Other
        // orientations keep the padding they had.
        if (activity != null && mControlWrapper.hasCutout()) {
            int orientation = activity.getRequestedOrientation();
            int cutoutHeight = mControlWrapper.getCutoutHeight();
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mBottomContainer.setPadding(0, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mBottomContainer.setPadding(cutoutHeight, 0, 0, 0);
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                mBottomContainer.setPadding(0, 0, cutoutHeight, 0);
            }
        }
    }

    @Override
    public void setProgress(int duration, int position) {
        if (this.mIsDragging) {
            return;
        }
        if (this.mTotalTime != null) {
            this.mTotalTime.setText(PlayerUtils.stringForTime(duration));
        }
        if (this.mCurrTime != null) {
            this.mCurrTime.setText(PlayerUtils.stringForTime(position));
        }
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        onVisibilityChanged(!isLocked, null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fullscreen) {
            toggleFullScreen();
        } else if (id == R.id.iv_play) {
            // A selected button means the renderer is playing, so a click pauses it; otherwise it
            // resumes at currentPosition, the last position the renderer reported.
            if (mPlayButton.isSelected()) {
                mPlayButton.setSelected(false);
                mController.pause(mCurDevice);
            } else {
                mPlayButton.setSelected(true);
                mController.resume(mCurDevice, currentPosition);
            }
        } else if (id == R.id.iv_power) {
            // Stops the renderer before restoring the local player, then reports code 23.
            stop();
            dlnaHide();
            try {
                JSONObject object = new JSONObject();
                object.put("text", "结束投屏事件");
                object.put("code", 23);
                if (listener != null) {
                    listener.onClick(object);
                }
            } catch (JSONException ignored) {
            }

        } else if (id == R.id.tv_back) {
            // In fullscreen, back returns to portrait and leaves fullscreen; code 0 is reported to
            // the listener only outside fullscreen.
            if (mControlWrapper.isFullScreen()) {
                Activity activity = PlayerUtils.scanForActivity(getContext());
                if (activity != null && !activity.isFinishing()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mControlWrapper.stopFullScreen();
                }
            } else {
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", "返回按钮点击事件");
                    object.put("code", 0);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException ignored) {
                }
            }

        }
    }

    protected void toggleFullScreen() {
        Activity activity = PlayerUtils.scanForActivity(getContext());
        mControlWrapper.toggleFullScreen(activity);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Maps the thumb to a time in the unit of getDuration. For example, a duration of 120000
        // with progress 500 of max 1000 gives 60000, which goes to the local player as is and to
        // the renderer as 60 after integer division by 1000.
        int newPostion = (int) ((mControlWrapper.getDuration() * seekBar.getProgress()) / mVideoProgress.getMax());
        int seconds = newPostion / 1000;
        mControlWrapper.seekTo(newPostion);
        mController.seek(mCurDevice, seconds);
        mIsDragging = false;

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates made in code from onProgressUpdated are ignored; only user drags preview the
        // target time.
        if (!fromUser) {
            return;
        }
        long duration = mControlWrapper.getDuration();
        // Uses the local player's duration, as onStopTrackingTouch does, so the previewed time
        // matches the position the seek will use.
        long newPosition = (duration * progress) / mVideoProgress.getMax();
        if (mCurrTime != null)
            mCurrTime.setText(PlayerUtils.stringForTime((int) newPosition));

    }

    /**
     * 设备连接回调
     */
    public void dlnaShow() {
        // Reopens the overlay for the device chosen earlier, and does nothing before the first
        // dlnaShow(Device) call.
        if (mCurDevice != null) {
            mControlWrapper.pause();
            mControlWrapper.hide();
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设备连接回调
     */
    public void dlnaShow(final Device dev) {
        // attach and setVideoBean must have run first, since mControlWrapper and bean are used
        // here without checks.
        mControlWrapper.pause();
        mControlWrapper.hide();
        mCurDevice = dev;
        // Queries the transport state, then starts the current bean's URL on the device.
        mController.getTransportState(dev);
        mController.play(dev, bean.getUrl());
        // Marked as playing at once; onPlay and onPause later set it from the renderer's reports.
        mPlayButton.setSelected(true);
        setVisibility(View.VISIBLE);
        // Each callback keeps this view in step with the renderer and forwards the change to the
        // listener under its own code.
        mController.setPlayMonitor(new IController.PlayerMonitor() {

            @Override
            public void onPreparing() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", "初始化完成");
                    object.put("code", 26);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onPlay() {
                mPlayButton.setSelected(true);
                mControlWrapper.startProgress();
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", "播放事件");
                    object.put("code", 25);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onPause() {
                mPlayButton.setSelected(false);
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", "暂停事件");
                    object.put("code", 24);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onStop() {
                // A stop reported by the renderer tears down the same way as the power button,
                // including a stop request to the device, but reports code 29 instead of 23.
                DlnaControlView.this.stop();
                dlnaHide();
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", "投屏停止");
                    object.put("code", 29);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", "投屏错误");
                    object.put("code", -2);
                    if (listener != null) {
                        listener.onClick(object);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onSeekComplete() {

            }

            @Override
            public void onGetMediaDuration(int duration) {
                totalDuration = duration;
            }

            @Override
            public void onProgressUpdated(int position) {
                currentPosition = position;
                if (!mIsDragging && totalDuration > 0) {
                    mVideoProgress.setEnabled(true);
                    // Scales the renderer position onto the seek bar range. For example, position
                    // 30 of duration 120 with a max of 1000 gives 250, and the floating-point
                    // division avoids the 0 that integer 30 / 120 would give.
                    int pos = (int) (currentPosition * 1.0 / totalDuration * mVideoProgress.getMax());
                    mVideoProgress.setProgress(pos);
                    if (mCurrTime != null)
                        mCurrTime.setText(PlayerUtils.stringForTime(currentPosition * 1000));
                    try {
                        JSONObject object = new JSONObject();
                        object.put("duration", totalDuration);
                        object.put("position", currentPosition);
                        object.put("code", 28);
                        if (listener != null) {
                            listener.onClick(object);
                        }
                        // Reaching or passing the duration ends casting: the overlay hides, and
                        // code 27 follows the code 28 progress event sent just before it.
                        if (currentPosition >= totalDuration) {
                            DlnaControlView.this.dlnaHide();
                            JSONObject finishObject = new JSONObject();
                            finishObject.put("text", "投屏播放完成");
                            finishObject.put("code", 27);
                            if (listener != null) {
                                listener.onClick(finishObject);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }

            @Override
            public void onVolumeChanged(int volume) {

            }

            @Override
            public void onMuteStatusChanged(boolean mute) {

            }

            @Override
            public void onPlayItemChanged() {

            }

            @Override
            public void onGetMaxVolume(int volumeMax) {

            }
        });
        // Announces the start of casting with code 22, after the monitor is installed.
        try {
            JSONObject object = new JSONObject();
            object.put("text", "投屏事件");
            object.put("code", 22);
            if (listener != null) {
                listener.onClick(object);
            }
        } catch (JSONException ignored) {
        }
    }

    public void dlnaHide() {
        // Resumes and shows the local player but does not stop the renderer, which is why the
        // power button and onStop call stop first.
        mControlWrapper.start();
        mControlWrapper.show();
        setVisibility(View.GONE);
    }

    public void stop() {
        if (mController != null && mCurDevice != null) {
            mController.stop(mCurDevice);
        }
    }

    public void setVideoBean(VideoInfoModel bean) {
        this.bean = bean;
        // The URL in this bean is what dlnaShow(Device) plays, and the title is shown at once.
        mName.setText(bean.getTitle());
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void unregisterReceiver() {
        // Releases the receiver registered in the constructor; a second call would make the
        // context throw for a receiver that is no longer registered.
        if (mVolumeReceiver != null)
            getContext().unregisterReceiver(mVolumeReceiver);
    }

    /**
     * 动作监听器
     */
    public interface OnActionListener {
        /**
         * Every event carries an integer "code". Progress events (28) add "duration" and
         * "position", and all others add a "text".
         */
        void onClick(JSONObject json);
    }

    private void registerReceiver() {
        mVolumeReceiver = new VolumeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        getContext().registerReceiver(mVolumeReceiver, intentFilter);
    }

    private class VolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                // 媒体音量改变才调节
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                // Only changes to the media stream are mirrored, so ring or alarm volume changes
                // are ignored.
                if (streamType == AudioManager.STREAM_MUSIC) {
                    // 当前媒体音量
                    int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currVolume >= 0 && mController != null && mCurDevice != null) {
                        // Scales the media volume by 10 and then by 0.7 before sending, so level
                        // 10 becomes 70; the int cast drops any fraction.
                        mController.setVolume(mCurDevice, (int) (currVolume * 10 * 0.7));
                    }
                }

            }

        }
    }
}

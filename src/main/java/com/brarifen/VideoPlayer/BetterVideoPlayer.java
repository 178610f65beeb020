/*
 * A compound view that inflates its own layout, wires up its control bar and drives a VideoView.
 * The host calls setSource; with autoPlay set, playback starts once the media is prepared, and
 * otherwise the play button starts it. start and pause swap the button icon. With
 * hideControlsOnPlay on, starting also hides the bar, and an attached window goes fullscreen
 * whenever the bar is hidden. titleView is static so VideoPlayerActivity can set the title of the
 * most recently built player.
 */
package com.brarifen.VideoPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.brarifen.AppActivities.VideoPlayerActivity;
import com.wamrr.whatdelete.messagebackup.R;

/**
 * Plays one Uri through the platform VideoView under a bar of controls: the title, previous,
 * play/pause and next. Previous and next are handed to VideoPlayerActivity, which picks the file.
 */
public class BetterVideoPlayer extends RelativeLayout {

    /**
     * Each constructor call reassigns this field, so with two players it points at the newer one's
     * title.
     */
    public static TextView titleView;

    private VideoView videoView;
    private View controls;
    private ImageView playPauseButton;
    private Window window;
    /**
     * Read only when the media is prepared, so it must be set before or soon after setSource to
     * take effect.
     */
    private boolean autoPlay = false;
    /**
     * Checked at every start, including the automatic start on prepare and each start from the
     * play button.
     */
    private boolean hideControlsOnPlay = false;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.better_video_player, this, true);
        videoView = (VideoView) findViewById(R.id.video_view);
        controls = findViewById(R.id.controls);
        titleView = (TextView) findViewById(R.id.tv_title);
        playPauseButton = (ImageView) findViewById(R.id.btn_play_pause);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button acts on the current playing state, so one control serves as both play
                // and pause.
                if (videoView.isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        });
        findViewById(R.id.btn_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerActivity.playPrevious();
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerActivity.playNext();
            }
        });
        // A tap on the video shows hidden controls, and hides shown ones.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controls.getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    showControls();
                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Without autoPlay the video stays prepared but idle until the play button is
                // pressed.
                if (autoPlay) {
                    start();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // At the end of a video the icon goes back to play and the bar reappears, so the
                // user can start again.
                playPauseButton.setImageResource(R.drawable.svg_play_icon_new);
                showControls();
            }
        });
    }

    /**
     * VideoView prepares the new URI asynchronously; the prepared listener above fires later.
     */
    public void setSource(Uri uri) {
        videoView.setVideoURI(uri);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideControlsOnPlay(boolean hideControlsOnPlay) {
        this.hideControlsOnPlay = hideControlsOnPlay;
    }

    /**
     * The window's status bar is hidden while the controls are hidden.
     */
    public void attachWindow(Window window) {
        this.window = window;
    }

    /**
     * Stops the current video so that another source can be set.
     */
    public void reset() {
        // stopPlayback releases the current media, so setSource must be called again before
        // anything can play.
        videoView.stopPlayback();
        playPauseButton.setImageResource(R.drawable.svg_play_icon_new);
    }

    public void pause() {
        videoView.pause();
        playPauseButton.setImageResource(R.drawable.svg_play_icon_new);
    }

    /**
     * Private: only the play button and the prepared listener start playback.
     */
    private void start() {
        videoView.start();
        playPauseButton.setImageResource(R.drawable.svg_pause_icon_new);
        if (hideControlsOnPlay) {
            hideControls();
        }
    }

    private void hideControls() {
        controls.setVisibility(View.GONE);
        if (window != null) {
            // FLAG_FULLSCREEN hides the status bar while the controls are hidden; showControls
            // clears it again.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void showControls() {
        controls.setVisibility(View.VISIBLE);
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}

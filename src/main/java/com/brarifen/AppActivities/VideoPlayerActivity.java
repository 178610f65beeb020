/*
 * Plays local video files full screen from a list held in static fields. start stores the list and
 * index and launches the activity, and onCreate plays the entry at currentIndex on the
 * BetterVideoPlayer view. playNext and playPrevious, also static, move through the list to the
 * nearest entry whose path ends in mp4 and load it into the same player. A rotation button
 * switches between portrait and landscape and sends a broadcast.
 */
package com.brarifen.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brarifen.LClasses.FileEntry;
import com.brarifen.VideoPlayer.BetterVideoPlayer;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.util.List;

public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * Set in onCreate. playNext and playPrevious call into it, so they rely on an activity having
     * been created first.
     */
    public static BetterVideoPlayer player = null;
    /**
     * The list passed to start is stored as given, and its index is kept in currentIndex.
     */
    public static List<FileEntry> videoList;
    public static int currentIndex;

    ImageView rotationButton;

    File currentFile;

    /**
     * The statics are stored even when context is null or the launch fails; in those cases nothing
     * opens.
     */
    public static void start(Context context, List<FileEntry> videoList, int position) {

        VideoPlayerActivity.videoList = videoList;
        VideoPlayerActivity.currentIndex = position;

        if (context != null) {
            try {
                context.startActivity(new Intent(context, VideoPlayerActivity.class));

            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Nothing happens at the last entry, or when no later entry is mp4; currentIndex then stays.
     * Example: with 5 entries and currentIndex 1, where entry 2 is not mp4 and entry 3 is, entry 3
     * plays and currentIndex becomes 3.
     */
    public static void playNext() {
        // At the last entry there is no next video, so nothing changes.
        if (!(videoList.size() == (currentIndex + 1))) {
            int from = currentIndex + 1;
            // from is at least 1 here for any non-negative currentIndex, so the search starts
            // after the current entry.
            if (from < videoList.size() && from > 0) {
                for (int i = from; i < videoList.size(); i++) {
                    if (videoList.get(i).getPath().endsWith("mp4")) {

                        File file = new File(videoList.get(i).getPath());
                        // The loop breaks at the first path ending in mp4 even if the file name
                        // check fails, so later entries are not tried.
                        if (file.getName().endsWith("mp4")) {
                            player.reset();
                            player.setSource(Uri.fromFile(file));
                            BetterVideoPlayer.titleView.setText(file.getName());
                            currentIndex = i;
                        }
                        break;

                    }
                }
            }


        }
    }

    /**
     * Mirrors playNext, searching backward from the previous entry down to index 0. Nothing
     * happens at index 0, or when no earlier entry is mp4; currentIndex then stays.
     */
    public static void playPrevious() {

        if (!(currentIndex == 0)) {
            int from = currentIndex - 1;
            // from is non-negative and below the size whenever currentIndex is a valid index
            // greater than 0.
            if (from < videoList.size() && from >= 0) {
                for (int i = from; i >= 0; i--) {

                    if (videoList.get(i).getPath().endsWith("mp4")) {
                        File file = new File(videoList.get(i).getPath());
                        if (file.getName().endsWith("mp4")) {
                            player.reset();
                            player.setSource(Uri.fromFile(file));
                            BetterVideoPlayer.titleView.setText(file.getName());
                            currentIndex = i;
                        }
                        break;
                    }
                }
            }


        }
    }

    private void sendPlayerBroadcast() {
        Log.e("BC_", "SENT");
        Intent new_intent = new Intent("the.hexcoders.whatsdeletf.USER_ACTION_Player");
        sendBroadcast(new_intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        player = (BetterVideoPlayer) findViewById(R.id.bvp);
        rotationButton = (ImageView) findViewById(R.id.imageview_rotation);

        // Reads the statics set by start, so currentIndex must be a valid index into videoList.
        currentFile = new File(videoList.get(currentIndex).getPath());
        player.setAutoPlay(true);
        player.setSource(Uri.fromFile(currentFile));
        BetterVideoPlayer.titleView.setText(currentFile.getName());
        rotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPlayerBroadcast();
                // Any orientation other than portrait, landscape included, switches to portrait.
                int currentOrientation = getResources().getConfiguration().orientation;
                int requestedOrientation;

                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }

                // Locks the activity to the chosen orientation until it is requested again.
                setRequestedOrientation(requestedOrientation);
            }
        });
        player.setHideControlsOnPlay(true);

        player.attachWindow(getWindow());

    }

    @Override
    public void onPause() {
        // Playback is paused whenever the activity leaves the foreground.
        player.pause();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
}

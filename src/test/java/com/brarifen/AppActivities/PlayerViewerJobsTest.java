/*
 * Drives the image viewer and the video player under Robolectric through their real launch path.
 * FileEntry paths under StoragePaths.statusFolder and a start index go to
 * ImageViewerActivity.start, the intent that start records is read back with next and used to
 * build the viewer, and the play button then hands off to VideoPlayerActivity. The video view is a
 * ShadowVideoView, and the test calls its stored prepared listener directly to stand for the media
 * being ready. Assertions read static fields (ImageViewerActivity.controlsLayout,
 * VideoPlayerActivity.currentIndex, BetterVideoPlayer.titleView), so each check sees whatever the
 * last activity wrote there.
 */
package com.brarifen.AppActivities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.brarifen.LClasses.FileEntry;
import com.brarifen.LClasses.StoragePaths;
import com.brarifen.MainActivity;
import com.brarifen.VideoPlayer.BetterVideoPlayer;
import com.wamrr.whatdelete.messagebackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image viewer and the video player, opened as the media pages open them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewerJobsTest {

    @Test
    public void imageViewerOpensAtPositionTogglesControlsAndPlaysMp4() {
        // MainActivity is built only to act as the launching Activity, so that its shadow records
        // the viewer intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 selects b.mp4, the only mp4 among the three entries, so the pager should open on
        // it.
        ImageViewerActivity.start(main, entries("a.jpg", "b.mp4", "c.jpg"), 1);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, next(main, ImageViewerActivity.class)).setup().get();
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b.mp4", ((TextView) viewer.findViewById(R.id.tv_file_name)).getText().toString());

        // Only the mp4 page shows the play button; a tap on its image hides and shows the controls.
        View page = mp4Page(pager);
        // A zero offset gives a down, move and up at the same point (100,100), which counts as a
        // tap.
        tap(page.findViewById(R.id.imageView), 0, 0);
        assertEquals(View.INVISIBLE, ImageViewerActivity.controlsLayout.getVisibility());
        tap(page.findViewById(R.id.imageView), 0, 0);
        assertEquals(View.VISIBLE, ImageViewerActivity.controlsLayout.getVisibility());
        // A sideways or an upward drag is no tap.
        tap(page.findViewById(R.id.imageView), 50, 0);
        assertEquals(View.VISIBLE, ImageViewerActivity.controlsLayout.getVisibility());
        tap(page.findViewById(R.id.imageView), 0, -50);
        assertEquals(View.VISIBLE, ImageViewerActivity.controlsLayout.getVisibility());

        // Turning to page 2 must relabel the file name. Turning back to 1 keeps the mp4 page
        // current before its play button is clicked.
        pager.setCurrentItem(2);
        assertEquals("c.jpg", ((TextView) viewer.findViewById(R.id.tv_file_name)).getText().toString());
        pager.setCurrentItem(1);
        page.findViewById(R.id.btn_play).performClick();
        // next checks that the click started VideoPlayerActivity and consumes that intent, so the
        // activity itself is never built here.
        next(viewer, VideoPlayerActivity.class);
        assertEquals(1, VideoPlayerActivity.currentIndex);
    }

    @Test
    public void videoPlayerPlaysSkipsNonMp4RotatesAndPausesOnLeave() {
        // Entries 0 to 4 are x.jpg, a.mp4, b.jpg, c.mp4 and d.jpg, and index 1 is a.mp4. The
        // viewer below is built with no intent, so this relies on start keeping the list and
        // position where the viewer can read them without one.
        ImageViewerActivity.start(null, entries("x.jpg", "a.mp4", "b.jpg", "c.mp4", "d.jpg"), 1);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        mp4Page((ViewPager) viewer.findViewById(R.id.view_pager)).findViewById(R.id.btn_play).performClick();
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, next(viewer, VideoPlayerActivity.class)).setup();
        VideoPlayerActivity player = controller.get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        View controls = player.findViewById(R.id.controls);
        assertPlaying(video, "a.mp4");

        // Auto-play once prepared; the controls and the status bar hide, a tap on the video shows them.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, controls.getVisibility());
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        player.findViewById(R.id.video_view).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Next and previous skip the jpgs; with no mp4 beyond, nothing plays and the place is kept.
        player.findViewById(R.id.btn_previous).performClick();
        assertPlaying(video, "a.mp4");
        player.findViewById(R.id.btn_next).performClick();
        assertPlaying(video, "c.mp4");
        player.findViewById(R.id.btn_next).performClick();
        assertPlaying(video, "c.mp4");
        player.findViewById(R.id.btn_previous).performClick();
        assertPlaying(video, "a.mp4");
        assertEquals(1, VideoPlayerActivity.currentIndex);

        player.findViewById(R.id.imageview_rotation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        // Preparing again puts the video in START, so the PAUSE checked after controller.pause()
        // can only come from the activity's pause handling.
        video.getOnPreparedListener().onPrepared(null);
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    private static List<FileEntry> entries(String... names) {
        List<FileEntry> entries = new ArrayList<>();
        // Each name is joined to StoragePaths.statusFolder, so the entries look like files in the
        // status folder.
        for (String name : names) entries.add(new FileEntry(new File(StoragePaths.statusFolder, name).getPath()));
        return entries;
    }

    private static Intent next(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next launch only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The one page of the pager that shows a play button. */
    private static View mp4Page(ViewPager pager) {
        // Idling the main looper lets the pager create its pages. Only pages it has created are
        // children, and exactly one of them must show the play button.
        shadowOf(Looper.getMainLooper()).idle();
        View found = null;
        int shown = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.btn_play).getVisibility() == View.VISIBLE) {
                found = pager.getChildAt(i);
                shown++;
            }
        }
        assertEquals(1, shown);
        return found;
    }

    private static void tap(View view, float moveX, float moveY) {
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp and start at (100,100). The offset applies to both
        // the move and the up, so the gesture ends displaced by it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + moveX, 100 + moveY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + moveX, 100 + moveY, 0));
    }

    private static void assertPlaying(ShadowVideoView video, String name) {
        // The URI is matched on its ending after a slash, so both the folder prefix and the title
        // shown by BetterVideoPlayer must agree with the entry.
        assertTrue(video.getVideoURIString().endsWith("/" + name));
        assertEquals(name, BetterVideoPlayer.titleView.getText().toString());
    }
}

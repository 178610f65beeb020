/*
 * Runs one shared scenario over the voice-note and audio pages of MainActivity. It puts one file
 * in the visible folder and one in the hidden twin, then plays and seeks, shares and deletes from
 * the row menu, and deletes through multi-select. Last comes a file that can be neither played nor
 * deleted. ShadowMediaPlayer reports every source as 60 s long. The helpers either advance only
 * the looper clock (idleFor) or mix idling with real sleeps while the list loader delivers
 * (waitRows).
 */
package com.brarifen.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarifen.LClasses.StoragePaths;
import com.brarifen.MainActivity;
import com.wamrr.whatdelete.messagebackup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice notes (page 4) and Audio (page 5) of MainActivity: the same list, player and menus. */
@RunWith(RobolectricTestRunner.class)
public class PlayerListJobsTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file provider's external root must hold the StoragePaths folders; drop a root cached earlier.
        ShadowEnvironment.setExternalStorageDirectory(StoragePaths.rootFolder.getParentFile().toPath());
        // Drops a FileProvider root cached by an earlier test, so the root set just above is the
        // one used.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Every data source reports a 60000 ms duration and no preparation delay, which fixes the
        // seek bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void voiceNotesPlayShareDeleteAndSelect() throws Exception {
        listJob(4, VoiceNotesFragment.class, StoragePaths.voiceNotesFolder, StoragePaths.hiddenVoiceNotesFolder, "opus");
    }

    @Test
    public void audioFilesPlayShareDeleteAndSelect() throws Exception {
        listJob(5, AudioFilesFragment.class, StoragePaths.audioFolder, StoragePaths.hiddenAudioFolder, "mp3");
    }

    /**
     * page is the ViewPager index, folder and hidden are the visible and hidden twins, and ext is
     * the file extension.
     */
    private void listJob(int page, Class<? extends Fragment> type, File folder, File hidden, String ext) throws Exception {
        // Ages are in milliseconds: 1 s against 60 s, so newer is row 0.
        File newer = put(folder, "new." + ext, 1000);
        File older = put(hidden, "old." + ext, 60000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MainActivity.viewPager.setCurrentItem(page);
        // Paused and resumed before the first list arrives.
        controller.pause().resume();
        // Leaving for a far page and coming back makes the page's view anew; its reload receiver is not doubled.
        MainActivity.viewPager.setCurrentItem(0, false);
        MainActivity.viewPager.setCurrentItem(page, false);
        assertEquals(2, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("the.hexcoders.whatsdeletf_reload_data")).size());
        Fragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) fragment = f;
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);

        // Newest first, each with its date; the hidden folder's file carries the eye.
        View row = waitRows(list, 2).getChildAt(0);
        // Row 0 holds the visible folder's file, so it has no eye; row 1 comes from the hidden
        // folder and shows one.
        assertEquals(View.GONE, row.findViewById(R.id.iv_hidden_eye).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_hidden_eye).getVisibility());
        // The date text must start with three word characters, a space, two digits, a comma and
        // four digits.
        assertTrue(((TextView) row.findViewById(R.id.tv_date)).getText().toString().matches("\\w{3} \\d\\d, \\d{4} .*"));

        // Play, pause, resume; the seek bar follows the player and a drag seeks.
        ImageView play = row.findViewById(R.id.iv_play_pause);
        SeekBar seekBar = row.findViewById(R.id.sb_seekbar);
        play.performClick();
        // After the click the icon shows pause, and the seek bar takes the player's 60000 ms
        // duration as its maximum.
        assertEquals(R.drawable.svg_pause_icon_new, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(60000, seekBar.getMax());
        idleFor(500);
        // After 500 ms of looper time, progress only has to reach 400, so updates may lag by up to
        // 100 ms.
        assertTrue(seekBar.getProgress() >= 400);
        play.performClick();
        assertEquals(R.drawable.svg_play_icon_new, shadowOf(play.getDrawable()).getCreatedFromResId());
        int pausedAt = seekBar.getProgress();
        idleFor(500);
        // While paused, progress stays where it stopped.
        assertEquals(pausedAt, seekBar.getProgress());
        play.performClick();
        assertEquals(R.drawable.svg_pause_icon_new, shadowOf(play.getDrawable()).getCreatedFromResId());
        ((SeekBar.OnSeekBarChangeListener) list.getChildViewHolder(row)).onProgressChanged(seekBar, 30000, true);
        // The view holder itself is the seek listener. A user change to 30000 moves the player
        // there, and the bar then reads at least that.
        idleFor(200);
        assertTrue(seekBar.getProgress() >= 30000);

        // The row's menu: share sends a content URI through a chooser; delete removes the file.
        rowMenu(row, R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The shared content URI's path ends with the visible file's name.
        assertTrue(uri.getPath().endsWith("/new." + ext));
        rowMenu(row, R.id.nav_delete);
        assertFalse(newer.exists());
        // After the delete, the list reloads with the one remaining file.
        row = waitRows(list, 1).getChildAt(0);

        // A long press selects the row; delete asks, and Yes removes the chosen file.
        longPress(list, row);
        // A selected row takes list_item_selected_state as its background colour.
        assertEquals(activity.getColor(R.color.list_item_selected_state),
                ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        // menu is a field on each fragment class, so the fragment's type is checked before the
        // field is read.
        Menu menu = fragment instanceof VoiceNotesFragment ? ((VoiceNotesFragment) fragment).menu : ((AudioFilesFragment) fragment).menu;
        menu.performIdentifierAction(R.id.delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertFalse(older.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("deleted successfully."));

        // A file that can't be played or deleted: play leaves the row idle, and both deletes say so.
        File stuck = new File(folder, "stuck." + ext);
        // This is a directory named like a media file, with a child inside. It is still listed,
        // but File.delete() can't remove it while it isn't empty.
        new File(stuck, "inside").mkdirs();
        // The player throws for this path, as it would for a file that isn't media.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.fromFile(stuck)), new IOException("not media"));
        // The reload broadcast makes the page list its folders again without being reopened.
        activity.sendBroadcast(new Intent("the.hexcoders.whatsdeletf_reload_data"));
        row = waitRows(list, 1).getChildAt(0);
        play = row.findViewById(R.id.iv_play_pause);
        play.performClick();
        assertEquals(R.drawable.svg_play_icon_new, shadowOf(play.getDrawable()).getCreatedFromResId());
        // A failed start leaves the play icon in place and the seek bar disabled.
        assertFalse(((SeekBar) row.findViewById(R.id.sb_seekbar)).isEnabled());
        rowMenu(row, R.id.nav_delete);
        assertEquals("Something Went Wrong", ShadowToast.getTextOfLatestToast());
        longPress(list, waitRows(list, 1).getChildAt(0));
        menu = fragment instanceof VoiceNotesFragment ? ((VoiceNotesFragment) fragment).menu : ((AudioFilesFragment) fragment).menu;
        menu.performIdentifierAction(R.id.delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(stuck.exists());
        // The multi-select delete fails the same way, and the directory stays.
        assertEquals("Something Went Wrong", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Unlike GridPagesTest's put, this one empties the folder first, takes the age in milliseconds
     * and leaves the file empty.
     */
    private static File put(File folder, String name, long age) throws Exception {
        folder.mkdirs();
        for (File old : folder.listFiles()) old.delete();
        File file = new File(folder, name);
        new FileOutputStream(file).close();
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /**
     * Moves only the looper clock; no real time passes.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the loader's list, then lets rows lay out and the empty view settle. */
    private static RecyclerView waitRows(RecyclerView list, int count) throws InterruptedException {
        // Runs up to 2000 rounds of idle plus a 5 ms sleep, about ten seconds, until the adapter
        // holds count items. On a timeout the child-count check below fails.
        for (int i = 0; i < 2000 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        idleFor(1000);
        assertEquals(count, list.getChildCount());
        return list;
    }

    private static void rowMenu(View row, int item) {
        // Opens the row's popup and calls its listener directly with the chosen item, as a tap on
        // that item would.
        row.findViewById(R.id.iv_delete_share).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static void longPress(RecyclerView list, View row) {
        long now = SystemClock.uptimeMillis();
        // Touches 100 px in and 10 px down the row and holds for a second of looper time. It then
        // lifts with an event time one second later, which counts as a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 100, row.getTop() + 10, 0));
        idleFor(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, row.getLeft() + 100, row.getTop() + 10, 0));
        idleFor(100);
    }
}

/*
 * Exercises four grid pages of MainActivity. Each test writes small files into a visible folder
 * and its hidden twin, opens the page's tab, and then works its GridView through taps, long
 * presses and the action-mode menu. setUp empties all eight folders and points storage and
 * FileProvider at the StoragePaths root. open() fills in activity, page and grid, which the row,
 * tap and drag helpers all read. The modification times set by put() fix the newest-first row
 * order that each test's positions depend on.
 */
package com.brarifen.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.LClasses.FileHelper;
import com.brarifen.LClasses.ImageLoader;
import com.brarifen.LClasses.StoragePaths;
import com.brarifen.MainActivity;
import com.wamrr.whatdelete.messagebackup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Images, Videos, Status and Documents pages of MainActivity, used as a user does: files placed
 * in the StoragePaths folders (one in each hidden twin), tap, long press, select all, share, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class GridPagesTest {

    MainActivity activity;
    Fragment page;
    GridView grid;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs directly on the calling thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // StoragePaths keeps the first test's folder; the provider's roots must be built from it too.
        ShadowEnvironment.setExternalStorageDirectory(StoragePaths.rootFolder.getParentFile().toPath());
        // FileProvider caches path strategies in this static map. Emptying it makes the roots be
        // rebuilt from the storage directory set just above.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        for (File folder : Arrays.asList(StoragePaths.imagesFolder, StoragePaths.hiddenImagesFolder,
                StoragePaths.videosFolder, StoragePaths.hiddenVideosFolder, StoragePaths.statusFolder,
                StoragePaths.hiddenStatusFolder, StoragePaths.documentsFolder, StoragePaths.hiddenDocumentsFolder)) {
            // mkdirs restores a folder that an earlier test deleted, so listFiles on the next line
            // returns an array and not null.
            folder.mkdirs();
            for (File file : folder.listFiles()) file.delete();
        }
    }

    /** A file modified minutesAgo minutes ago, so the grid's newest-first order is known. */
    File put(File folder, String name, int minutesAgo) throws Exception {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The 60000L literal makes the product a long before it is subtracted. Example: minutesAgo
        // 2 moves the time back 120000 ms, so a file put 1 minute ago sorts ahead of it.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        return file;
    }

    /** Runs the main looper for ms of its clock, at about half real speed, as loaders deliver from their threads. */
    void idle(long ms) throws Exception {
        // Each round moves the looper clock 10 ms and sleeps 5 ms of real time. idle(2000) is
        // therefore 200 rounds, about one second of wall time, in which loader threads can post
        // their results back.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    void open(Class<? extends Fragment> type, int tab) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Jumps straight to the tab without smooth scrolling; two seconds of looper time let that
        // page load its files.
        MainActivity.viewPager.setCurrentItem(tab, false);
        idle(2000);
        // The last fragment of the wanted type wins. If none is found, page keeps its earlier
        // value and the view lookup below fails.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) page = f;
        grid = page.getView().findViewById(R.id.grid);
    }

    View row(int position) {
        // A GridView holds views only for its visible rows, so the adapter position is shifted by
        // the first visible one. A position that is off screen gives null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    int eye(int position) {
        return row(position).findViewById(R.id.rl_hidden_eye).getVisibility();
    }

    int icon(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.imageviewforsc)).getDrawable()).getCreatedFromResId();
    }

    int emptyView() {
        return page.getView().findViewById(R.id.hide_nofile).getVisibility();
    }

    Intent tap(int position) throws Exception {
        grid.performItemClick(row(position), position, position);
        idle(500);
        // Returns null when the tap started nothing, which the unknown-document case relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    void assertViewerOpensAt(int position, File file) throws Exception {
        Intent viewer = tap(position);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(position, ImageViewerActivity.currentIndex);
        assertEquals(file.getAbsolutePath(), ImageViewerActivity.imageList.get(position).getPath());
    }

    void drag(View view, int x, int fromY, int toY, long holdMs) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Moves in 20 px steps from fromY, so toY - fromY must be a non-negative multiple of 20 or
        // the loop never ends. Equal values send only down and up, which with a long hold makes a
        // long press.
        for (int y = fromY; y != toY; y += 20)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        idle(holdMs);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        idle(100);
    }

    /** Long press on the last row, select all, share, then delete confirmed: all files gone. */
    void selectAllShareDelete(File... files) throws Exception {
        // The grid holds exactly these files, so files.length - 1 is its last row.
        View last = row(files.length - 1);
        drag(grid, last.getLeft() + 5, last.getTop() + 5, last.getTop() + 5, 1000);
        ActionMode mode = ReflectionHelpers.getField(page, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.select_all, 0);
        // The action mode's title is the number of selected items.
        assertEquals("" + files.length, mode.getTitle());

        mode.getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<String> shared = new ArrayList<>(), names = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            assertEquals(activity.getPackageName() + ".my.package.name.provider", uri.getAuthority());
            shared.add(uri.getLastPathSegment());
        }
        for (File file : files) names.add(file.getName());
        // Comparing as sets ignores order; the size check after it catches a file that was shared
        // twice.
        assertEquals(new HashSet<>(names), new HashSet<>(shared));
        assertEquals(files.length, shared.size());

        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The files still exist until the positive button is pressed, so delete waits for
        // confirmation.
        for (File file : files) assertTrue(file.exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // One idle of the main looper brings the progress dialog to 100 and dismisses it.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        idle(2000);
        for (File file : files) assertFalse(file.exists());
        assertEquals(0, grid.getCount());
        assertEquals(View.VISIBLE, emptyView());
    }

    @Test
    public void images() throws Exception {
        // b.jpg is the newer file (1 minute against 2), so the hidden file is row 0 with its eye
        // shown and the visible a.jpg is row 1.
        File visible = put(StoragePaths.imagesFolder, "a.jpg", 2);
        File hidden = put(StoragePaths.hiddenImagesFolder, "b.jpg", 1);
        open(ImageGridFragment.class, 0);
        assertEquals(2, grid.getCount());
        assertEquals(View.GONE, emptyView());
        assertEquals(View.VISIBLE, eye(0));
        assertEquals(View.GONE, eye(1));
        assertViewerOpensAt(1, visible);

        File added = put(StoragePaths.imagesFolder, "c.jpg", 0);
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipe_layout);
        // A 600 px downward drag from near the top, in 30 steps, puts the swipe layout into
        // refreshing.
        drag(swipe, 30, 10, 610, 0);
        assertTrue(swipe.isRefreshing());
        // Robolectric never ends the spinner's view animation, which is where the layout calls its listener.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        idle(2500);
        assertFalse(swipe.isRefreshing());
        assertEquals(3, grid.getCount());
        // Passed newest first: c.jpg (0 min), then b.jpg, then a.jpg.
        selectAllShareDelete(added, hidden, visible);
    }

    @Test
    public void videos() throws Exception {
        // Here the visible file is the newer one, so row 0 shows no eye and row 1, the .3gp, shows
        // it.
        File visible = put(StoragePaths.videosFolder, "a.mp4", 1);
        File hidden = put(StoragePaths.hiddenVideosFolder, "b.3gp", 2);
        open(MediaGridFragment.class, 1);
        assertEquals(2, grid.getCount());
        assertEquals(View.GONE, emptyView());
        assertEquals(View.GONE, eye(0));
        assertEquals(View.VISIBLE, eye(1));
        assertViewerOpensAt(0, visible);
        selectAllShareDelete(visible, hidden);
    }

    @Test
    public void status() throws Exception {
        File visible = put(StoragePaths.statusFolder, "a.jpg", 2);
        File hidden = put(StoragePaths.hiddenStatusFolder, "b.mp4", 1);
        open(StatusFragment.class, 3);
        assertEquals(2, grid.getCount());
        assertEquals(View.GONE, emptyView());
        assertEquals(View.VISIBLE, eye(0));
        // Only row 0, the hidden .mp4, shows a play button; the .jpg row does not.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.playbtn).getVisibility());
        assertEquals(View.GONE, eye(1));
        assertEquals(View.GONE, row(1).findViewById(R.id.playbtn).getVisibility());
        assertViewerOpensAt(0, hidden);
        selectAllShareDelete(hidden, visible);
    }

    @Test
    public void documents() throws Exception {
        File pdf = put(StoragePaths.documentsFolder, "report.pdf", 1);
        File other = put(StoragePaths.hiddenDocumentsFolder, "notes.xyz", 2);
        open(DocumentFragment.class, 6);
        assertEquals(2, grid.getCount());
        assertEquals(View.GONE, emptyView());
        assertEquals("report.pdf", ((TextView) row(0).findViewById(R.id.txt_file_name)).getText().toString());
        // A .pdf gets the PDF icon, and an unknown extension falls back to the generic file icon.
        assertEquals(R.drawable.bali_pdf, icon(0));
        assertEquals(R.drawable.bali_file, icon(1));
        assertEquals(View.GONE, eye(0));
        assertEquals(View.VISIBLE, eye(1));

        // Tapping a document sends it to another app through ACTION_VIEW, with a content URI, its
        // MIME type and a read grant.
        Intent view = tap(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("report.pdf", view.getData().getLastPathSegment());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        selectAllShareDelete(pdf, other);
    }

    /** The branches the pages rest on: an unlistable folder, and a document of no known type. */
    @Test
    public void unlistableFolderAndUnknownDocumentType() throws Exception {
        put(StoragePaths.imagesFolder, "a.jpg", 1);
        // setUp left this folder empty, so delete() removes it and listing it then returns null.
        StoragePaths.hiddenImagesFolder.delete();
        assertNull(new FileHelper().listFiles(StoragePaths.hiddenImagesFolder));
        // Although the visible folder holds a.jpg, the loader returns nothing once the hidden
        // folder can't be listed.
        assertTrue(new ImageLoader(RuntimeEnvironment.getApplication()).loadFiles().isEmpty());

        put(StoragePaths.hiddenDocumentsFolder, "notes.xyz", 1);
        put(StoragePaths.documentsFolder, "letter.docx", 2);
        open(DocumentFragment.class, 6);
        // notes.xyz is the newer file, so it is row 0. Tapping it starts nothing and only shows a
        // toast.
        assertNull(tap(0));
        assertEquals("You cannot open zip file", ShadowToast.getTextOfLatestToast());
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", tap(1).getType());
    }
}

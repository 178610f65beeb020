/*
 * Shows a grid of file entries produced by StatusLoader, kept in the items list that the adapter
 * renders. A loader registered in onCreateView refills items each time a load finishes and turns
 * off the swipe spinner. Pull-to-refresh always calls reloadItems; becoming visible and onResume
 * call it only when a fresh count of files on disk differs from items.size(). A long press starts
 * a multi-choice action mode whose share, delete and select-all actions read the adapter's
 * selected positions, and deletion runs in a background task behind a progress dialog. Whenever
 * that mode ends, the loader is told its content changed and the selection is cleared.
 */
package com.brarifen.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.LClasses.FileEntry;
import com.brarifen.LClasses.FileHelper;
import com.brarifen.LClasses.StatusLoader;
import com.brarifen.adapter.StatusAdapter;
import com.wamrr.whatdelete.messagebackup.R;

import java.util.ArrayList;
import java.util.List;

public class StatusFragment extends Fragment {

    /**
     * The adapter is built over this exact list, so it is cleared and refilled in place rather
     * than replaced; the image viewer also receives it when an item is tapped.
     */
    ArrayList<FileEntry> items = new ArrayList<>();
    GridView gridView;
    StatusAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the grid's scroll state, saved just before a delete and restored after it, so
     * resetting the adapter does not jump the grid back to the top.
     */
    Parcelable gridState;
    /**
     * File count from the last direct disk scan in reloadIfChanged; it keeps its previous value if
     * that scan's size() call throws.
     */
    int itemCount = 0;
    /**
     * Set in onCreateActionMode and nulled in onDestroyActionMode, so setUserVisibleHint and the
     * delete task can end an open selection mode.
     */
    ActionMode actionMode = null;
    FileHelper sharer;
    ProgressDialog progressDialog = null;
    RelativeLayout emptyView;
    /**
     * Static, so it is shared by every instance; reloadItems does nothing until initLoader in
     * onCreateView has assigned it.
     */
    static Loader statusLoader;
    LoaderManager.LoaderCallbacks<List<FileEntry>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<FileEntry>>() {
        @Override
        public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
            // Turns the spinner on for loads not started by a swipe, such as the first load from
            // initLoader; the check avoids resetting a spinner that is already showing.
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
            return new StatusLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> data) {
            try {
                // Clearing and refilling keeps the same list object the adapter holds; a null
                // result leaves the grid empty, and any exception is swallowed so the spinner is
                // still stopped below.
                items.clear();
                if (data != null)
                    items.addAll(data);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            updateEmptyView();
        }

        @Override
        public void onLoaderReset(Loader<List<FileEntry>> loader) {
        }
    };

    /**
     * forceLoad starts a new load whose result arrives in onLoadFinished; the empty-view check
     * made here still sees the old data, and onLoadFinished checks again once the new data is in.
     */
    final void reloadItems() {
        if (statusLoader != null) {
            statusLoader.forceLoad();
            updateEmptyView();
        }
    }

    // reloads only when the number of files on disk differs from the shown list
    private void reloadIfChanged() {
        // Does nothing while getView() returns null.
        if (getView() != null) {
            // Scans the files synchronously on the calling thread with a separate StatusLoader
            // used only for its count; nothing from this list is shown.
            List<FileEntry> status = new StatusLoader(getContext()).loadFiles();
            try {
                itemCount = status.size();
            } catch (Exception ignored) {
            }
            // For example, if the grid holds 12 entries and the scan finds 14, a reload starts;
            // with 12 and 12 nothing is reloaded, so only a change in count triggers a reload.
            if (items.size() != itemCount) {
                reloadItems();
            }
            updateEmptyView();
        }
    }

    /**
     * Posts the check with a 100 ms delay, so it reads the adapter count after pending list
     * updates; it needs emptyView and adapter, both assigned in onCreateView.
     */
    final void updateEmptyView() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        sharer = new FileHelper();
        emptyView = (RelativeLayout) view.findViewById(R.id.hide_nofile);
        // A single dialog is created per view and reused by every delete task.
        progressDialog = new ProgressDialog(getContext());
        gridView = (GridView) view.findViewById(R.id.grid);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Enables the swipe gesture only when the first item is visible and its top edge
                // sits at 0, so a downward drag in the middle of the grid scrolls instead of
                // refreshing; while the grid has no children the enabled state is left as it is.
                if (gridView.getChildAt(0) != null) {
                    swipeRefresh.setEnabled(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After 1000 ms the load is started and the spinner is stopped at once, without
                // waiting for onLoadFinished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, 1000);

            }
        });

        // The adapter, the grid listeners and the loader are set up only when getActivity() is non-null at
        // this point.
        if (getActivity() != null) {
            adapter = new StatusAdapter(getContext(), R.layout.rowforstatusactivity, items);
            gridView.setAdapter(adapter);
            // Multiple modal choice makes a long press start the action mode handled by the
            // listener below.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // The viewer is opened only when the tap animation ends, with the whole items
                    // list and the tapped position; any failure to start it is ignored.
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.animate);
                    view.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                ImageViewerActivity.start(getContext(), items, position);
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            });

            gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.share:
                            ArrayList<String> selectedItems = new ArrayList<>();
                            SparseBooleanArray checked = adapter.getSelectedPositions();
                            // Walks the adapter's selected positions from last to first and keeps
                            // only those marked true; for example {2:true, 5:false, 7:true} yields
                            // the paths of 7 and then 2.
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    FileEntry entry = adapter.getFileItem(checked.keyAt(i));
                                    assert entry != null;
                                    selectedItems.add(entry.getPath());
                                }
                            }
                            // Sharing leaves the action mode open and the selection unchanged.
                            sharer.shareFiles(selectedItems, getActivity());
                            return true;
                        case R.id.delete:
                            // The dialog does not block: show() returns at once, so the
                            // reloadItems call after it runs before the user answers.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle("Confirm").setMessage("Do you want to delete" +
                                    " selected image files")
                                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @SuppressLint("StaticFieldLeak")
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Saved here and restored in onPostExecute, because
                                            // setAdapter there resets the grid's scroll position.
                                            gridState = gridView.onSaveInstanceState();
                                            new AsyncTask<Void, Void, Void>() {
                                                // Counts progress updates; it is changed only inside
                                                // runnables posted to the UI thread.
                                                int deleted = 0;

                                                @Override
                                                protected void onPreExecute() {
                                                    super.onPreExecute();
                                                    // Shown only while getActivity() is non-null and not
                                                    // finishing.
                                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                        progressDialog.setMessage("Deleting...");
                                                        progressDialog.show();
                                                        progressDialog.setCancelable(false);
                                                        progressDialog.setCanceledOnTouchOutside(false);
                                                    }
                                                }

                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                    final SparseBooleanArray checked = adapter.getSelectedPositions();
                                                    // Kept as a float so deleted / total divides in
                                                    // floating point; for example 3 of 4 gives 0.75,
                                                    // shown as progress 75.
                                                    final float total = checked.size();
                                                    for (int i = checked.size() - 1; i >= 0; i--) {
                                                        if (checked.valueAt(i)) {
                                                            FileEntry entry = adapter.getFileItem(checked.keyAt(i));
                                                            // Runs on the background thread, one entry at a
                                                            // time.
                                                            adapter.deleteItem(entry);

                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Each deletion posts one update, so the message
                                                                        // steps through 1/n, 2/n and so on in posting order.
                                                                        progressDialog.setMessage("Deleting... " + (++deleted) + "/" + checked.size());
                                                                        progressDialog.setProgress((int) ((deleted / total) * 100));
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void aVoid) {
                                                    super.onPostExecute(aVoid);
                                                    // setAdapter after the change notification rebuilds
                                                    // the grid, which is why the saved state is restored
                                                    // just below.
                                                    adapter.notifyDataSetChanged();
                                                    gridView.setAdapter(adapter);
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }

                                                    // Finishing the mode runs onDestroyActionMode, which
                                                    // clears the selection and tells the loader its
                                                    // content changed.
                                                    mode.finish();
                                                    if (gridState != null) {
                                                        gridView.onRestoreInstanceState(gridState);
                                                        if (actionMode != null) {
                                                            actionMode.finish();
                                                        }
                                                    }
                                                    updateEmptyView();
                                                }

                                            }.execute();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancel only ends the mode; onDestroyActionMode still
                                            // clears the selection.
                                            mode.finish();
                                        }
                                    }).show();
                            reloadItems();
                            return true;
                        case R.id.select_all:
                            // Checks every grid position so the checked count shown in the title
                            // covers all items, then marks them all in the adapter as well.
                            for (int i = 0; i < items.size(); i++)
                                gridView.setItemChecked(i, true);
                            adapter.selectAll();
                            adapter.notifyDataSetChanged();
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Storing the mode lets setUserVisibleHint and the delete task finish it
                    // later.
                    mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
                    actionMode = mode;
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // On Lollipop and later this restores the status bar to colorPrimaryDark; any
                    // exception, such as from a missing activity, is ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            if (getContext() != null)
                                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                        } catch (Exception ignored) {
                        }
                    }
                    final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.actionbarcolor), getResources().getColor(R.color.colorPrimary));
                    // Animates the action bar from actionbarcolor to colorPrimary over 400 ms.
                    colorAnimation.setDuration(400);
                    final ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorPrimary));
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            try {
                                // Each frame puts the interpolated colour into one reused
                                // ColorDrawable and applies it to the support action bar; errors
                                // such as a missing action bar are ignored.
                                colorDrawable.setColor((Integer) animator.getAnimatedValue());
                                ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(colorDrawable);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                    colorAnimation.start();
                    // Tells the loader its data changed so the grid can reflect deletions, then
                    // drops the adapter's selection so the next mode starts empty.
                    statusLoader.onContentChanged();
                    adapter.clearSelection();
                    actionMode = null;
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // The title shows the grid's checked count, for example "3", while
                    // toggleSelection keeps the adapter's own selection, read by share and delete,
                    // in step with it.
                    mode.setTitle("" + gridView.getCheckedItemCount());
                    adapter.toggleSelection(position);
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu was not changed after creation.
                    return false;
                }
            });
            // initLoader reuses an existing loader with id 0 when there is one and returns it, and
            // it is stored in the static field for reloadItems.
            statusLoader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
            // Forces a load right away instead of waiting for the loader to start on its own.
            reloadItems();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // Becoming visible rechecks the disk; being hidden ends any open selection mode so it
            // does not stay active while another page is shown.
            reloadIfChanged();
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onResume() {
        // Checks for changed files before super.onResume(); nothing happens if the view has not
        // been created.
        reloadIfChanged();
        super.onResume();
    }
}

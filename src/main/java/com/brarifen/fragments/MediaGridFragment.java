/*
 * Shows a grid of media entries loaded by VideoLoader, with pull-to-refresh, tap-to-open in
 * ImageViewerActivity, and a multi-select action mode for delete, select all and share. The items
 * list is shared by the loader callbacks, the adapter and the viewer, and onLoadFinished refills
 * it in place. Reloads start from the swipe gesture, from onResume and visibility changes through
 * refreshIfChanged, after a delete, and when the action mode ends. The loader callbacks are built
 * in the constructor, but the loader is only started in onCreateView after swipeLayout exists,
 * because onCreateLoader uses it. After each reload, updateEmptyView shows or hides the empty
 * layout.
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
import android.view.MenuInflater;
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
import com.brarifen.LClasses.VideoLoader;
import com.brarifen.adapter.MediaGridAdapter;
import com.wamrr.whatdelete.messagebackup.R;

import java.util.ArrayList;
import java.util.List;

public class MediaGridFragment extends Fragment {

    MediaGridAdapter adapter;
    /**
     * Backing list for the adapter and the list handed to the viewer. It is cleared and refilled
     * rather than replaced, so every holder keeps the same reference.
     */
    ArrayList<FileEntry> items = new ArrayList<>();
    /**
     * Stays null until onCreateView runs initLoader. reloadLoader checks for that.
     */
    Loader loader;
    LoaderManager.LoaderCallbacks<List<FileEntry>> loaderCallbacks;
    GridView gridView;
    RelativeLayout emptyView;
    FileHelper shareHelper;
    SwipeRefreshLayout swipeLayout;

    /**
     * Grid scroll state captured before a delete so that the same position can be restored once
     * the deleted entries are gone.
     */
    Parcelable savedlayout;
    ProgressDialog progressDialog;
    /**
     * The current multi-select mode, or null when none is active. It is kept so that leaving the
     * page or finishing a delete can close it.
     */
    ActionMode actionMode;

    /**
     * Size of the most recent direct file scan in refreshIfChanged. It is compared with
     * items.size() to decide whether a reload is needed.
     */
    int itemCount;

    public MediaGridFragment() {
        itemCount = 0;
        loaderCallbacks = new LoaderManager.LoaderCallbacks<List<FileEntry>>() {

            @Override
            public void onLoaderReset(Loader<List<FileEntry>> loader) {
            }

            @Override
            public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
                // Starts the refresh spinner for the new load, unless the swipe gesture has
                // already started it. onLoadFinished stops it.
                if (!MediaGridFragment.this.swipeLayout.isRefreshing()) {
                    MediaGridFragment.this.swipeLayout.setRefreshing(true);
                }
                return new VideoLoader(getContext());
            }

            @Override
            public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> filenames) {

                try {
                    // A null result leaves items empty, so the empty layout will be shown.
                    items.clear();
                    if (filenames != null) {
                        items.addAll(filenames);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {

                }

                if (MediaGridFragment.this.swipeLayout.isRefreshing()) {
                    MediaGridFragment.this.swipeLayout.setRefreshing(false);
                }

                updateEmptyView();

            }
        };
    }

    /**
     * Scans the files synchronously and compares only the count with the displayed list. For
     * example, with 5 items shown and 7 files found, forceLoad runs. The same count with different
     * files triggers no reload. The getView check skips all of this when the hint arrives before
     * the view exists.
     */
    private void refreshIfChanged() {
        if (getView() != null) {
            VideoLoader loader = new VideoLoader(getContext());
            List<FileEntry> files = loader.loadFiles();
            try {
                 // If loadFiles returns null, size() throws, the exception is caught, and
                 // itemCount keeps its previous value.
                 itemCount = files.size();
            } catch (Exception e) {

            }
            if (items.size() != itemCount) {
                reloadLoader();
            }

            updateEmptyView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video, container, false);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        shareHelper = new FileHelper();
        this.emptyView = (RelativeLayout) view.findViewById(R.id.hide_nofile);
        this.progressDialog = new ProgressDialog(getContext());
        gridView = (GridView) view.findViewById(R.id.grid);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.colorPrimary);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // pull-to-refresh is only allowed while the grid is scrolled to the very top
                if (gridView.getChildAt(0) != null) {
                    swipeLayout.setEnabled(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // The delayed runnable starts forceLoad after 1000 ms and then stops the spinner. The load
        // itself finishes later in onLoadFinished.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadLoader();
                        if (swipeLayout.isRefreshing()) {
                            swipeLayout.setRefreshing(false);
                        }
                    }
                }, 1000);
            }
        });

        // The adapter, listeners and loader are set up only when getActivity() is non-null. Otherwise loader
        // stays null and reloadLoader does nothing.
        if (getActivity() != null) {
            this.adapter = new MediaGridAdapter(getContext(), R.layout.rowforvideoactivity, items);
            gridView.setAdapter(adapter);
            // The modal multiple-choice mode makes a long press start the action mode defined by
            // the listener below.
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.animate);
                    // The viewer opens only when the tap animation ends, and it receives the whole
                    // list plus the tapped position.
                    view.startAnimation(anim);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            try {
                                ImageViewerActivity.start(getContext(), items, position);
                            } catch (Exception e) {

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
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // The title shows the grid's own checked count. toggleSelection keeps the
                    // adapter's selection set in step with the grid, one position at a time.
                    mode.setTitle(gridView.getCheckedItemCount() + "");
                    adapter.toggleSelection(position);

                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {

                    switch (menuItem.getItemId()) {
                        case R.id.delete:

                            new AlertDialog.Builder(getActivity()).setTitle("Confirm").setMessage("Do you want to delete selected image files").setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                                @Override
                                @SuppressLint("StaticFieldLeak")
                                public void onClick(DialogInterface dialog, int which) {

                                    // The scroll position is captured before the background task
                                    // runs, so onPostExecute can restore it after the grid is
                                    // rebuilt.
                                    savedlayout = gridView.onSaveInstanceState();

                                    new AsyncTask<Void, Void, Void>() {

                                        // Incremented only on the UI thread, once per deleted
                                        // entry, to drive the progress message.
                                        int count = 0;

                                        @Override
                                        protected Void doInBackground(Void... params) {

                                            SparseBooleanArray checked = adapter.getCheckedItems();
                                            FileEntry tmpItem = null;
                                            final float total = checked.size();
                                            // Walks the checked keys from highest to lowest. If
                                            // deleteItem removes entries from the adapter's list,
                                            // the lower positions still not visited keep naming
                                            // the same entries. Keys whose value is false are
                                            // skipped.
                                            for (int i = checked.size() - 1; i >= 0; i--) {
                                                if (checked.valueAt(i)) {
                                                    tmpItem = adapter.getEntry(checked.keyAt(i));
                                                    adapter.deleteItem(tmpItem);
                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                progressDialog.setMessage("Deleting... " + (++count) + "/" + checked.size());
                                                                // The percentage uses total, which is the number of
                                                                // keys in the sparse array. With 3 keys, the second
                                                                // deletion gives (2/3)*100, which truncates to 66.
                                                                progressDialog.setProgress((int) ((count / total) * 100));
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void filenames) {
                                            super.onPostExecute(filenames);

                                            adapter.notifyDataSetChanged();
                                            // Setting the adapter again rebuilds the grid from the
                                            // shrunken list. The scroll position restored just
                                            // below puts the view back where the user was.
                                            gridView.setAdapter(adapter);
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            mode.finish();
                                            if (savedlayout != null) {
                                                gridView.onRestoreInstanceState(savedlayout);

                                                // Clears the stored mode reference, using the same
                                                // mode that mode.finish() has just closed.
                                                if (actionMode != null)
                                                    actionMode.finish();
                                            }
                                            updateEmptyView();
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            // The dialog is shown only when getActivity() is non-null and
                                            // not finishing. That is why onPostExecute checks
                                            // isShowing before dismissing.
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                progressDialog.setMessage("Deleting...");
                                                progressDialog.show();
                                                progressDialog.setCancelable(false);
                                                progressDialog.setCanceledOnTouchOutside(false);

                                            }
                                        }
                                    }.execute();

                                }


                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mode.finish();

                                }
                            })
                                    .show();
                            // Runs as soon as the confirmation dialog appears, before the user
                            // answers. A further reload comes from onDestroyActionMode when the
                            // mode finishes.
                            reloadLoader();

                            break;

                        case R.id.select_all:
                            // Checking each position in the grid also fires
                            // onItemCheckedStateChanged, which updates the title count. selectAll
                            // then marks every entry in the adapter's own selection.
                            for (int i = 0; i < items.size(); i++) {
                                gridView.setItemChecked(i, true);
                            }
                            adapter.selectAll();
                            adapter.notifyDataSetChanged();


                            break;

                        case R.id.share:


                            ArrayList<String> files = new ArrayList<String>();
                            SparseBooleanArray checked = adapter.getCheckedItems();
                            FileEntry item = null;
                            // Collects the path of every entry marked true, highest position
                            // first, and passes the list to FileHelper for sharing.
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    item = adapter.getEntry(checked.keyAt(i));
                                    assert item != null;
                                    files.add(item.getPath());
                                }
                            }

                            shareHelper.shareFiles(files, getActivity());

                            break;
                        default:
                            // Returning false tells the action mode the item was not handled here.
                            return false;
                    }
                    return true;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.menu_delete, menu);
                    // Stored so that setUserVisibleHint and the delete task can close the mode
                    // later.
                    actionMode = mode;


                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // The status bar colour calls need API 21 or higher. The try block covers a
                    // null activity, which would otherwise throw here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            if (getContext() != null) {
                                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                            }
                        }
                        catch (Exception e){

                        }

                    }

                    // Animates the action bar from actionbarcolor to colorPrimary over 400 ms using
                    // ARGB interpolation.
                    ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.actionbarcolor), getResources().getColor(R.color.colorPrimary));
                    anim.setDuration(400);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        // One drawable is recoloured on each animation frame and set on the action
                        // bar again, instead of a new drawable being created every frame.
                        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorPrimary));

                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            try {
                                colorDrawable.setColor((Integer) valueAnimator.getAnimatedValue());
                                ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(colorDrawable);
                            } catch (Exception e) {

                            }
                        }
                    });
                    anim.start();
                    // Marks the loader's content as changed, so the list is reloaded after any
                    // action, including a cancelled one.
                    loader.onContentChanged();
                    // Clears the adapter's selection and the mode reference, so the next long
                    // press starts from an empty selection.
                    adapter.clearSelection();
                    actionMode = null;

                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu inflated in onCreateActionMode was not
                    // changed.
                    return false;
                }

            });

            // Loader id 0 is reused across calls. forceLoad then makes sure a load runs even when
            // the loader already exists.
            this.loader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
            reloadLoader();
        }
        return view;
    }

    /**
     * Checks the adapter count 100 ms after the call, so any change made in the meantime is
     * reflected. Zero entries show the empty layout; any other count hides it. This requires the
     * adapter, which onCreateView creates only when an activity is attached.
     */
    public void updateEmptyView() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }, 100);

    }

    /**
     * forceLoad starts an asynchronous load whose result reaches onLoadFinished. The empty-view
     * check scheduled here therefore may run before that result arrives.
     */
    public void reloadLoader() {
        if (loader != null) {
            loader.forceLoad();
            updateEmptyView();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible rechecks the file count, and being hidden closes any open multi-select
        // mode, so a selection does not carry across pages.
        if (isVisibleToUser) {
            refreshIfChanged();
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onResume() {
        // Rechecks the file count on every resume, so files added or removed while the fragment
        // was paused change the grid.
        refreshIfChanged();
        super.onResume();
    }


}

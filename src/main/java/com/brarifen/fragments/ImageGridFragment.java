/*
 * Shows image files in a grid fed by a loader, with pull-to-refresh, tap-to-view and a long-press
 * multi-select mode for delete and share. The items list is shared: the adapter is built on it,
 * onLoadFinished refills it in place and the viewer is started with it. reload forces the loader,
 * reloadIfChanged first compares a direct load's count with the list, and updateEmptyView shows
 * the no-file layout after a delay. onCreateView must run with an activity before reload or
 * loader-based refresh does anything.
 */
package com.brarifen.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.Loader;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDelegate;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.LClasses.FileEntry;
import com.brarifen.LClasses.FileHelper;
import com.brarifen.LClasses.ImageLoader;
import com.brarifen.adapter.ImageAdapter;
import com.wamrr.whatdelete.messagebackup.R;

import java.util.ArrayList;
import java.util.List;

public class ImageGridFragment extends Fragment {



    public static boolean isActionModeActive = true;
    GridView gridView;
    ImageAdapter adapter;
    FileHelper shareHelper;
    Loader loader;
    /**
     * Backs both the adapter and the viewer, and is cleared and refilled in place rather than
     * replaced, so both keep seeing current data.
     */
    ArrayList<FileEntry> items = new ArrayList<>();
    /**
     * Count from the last direct load in reloadIfChanged, kept when that load fails.
     */
    int itemCount = 0;
    ActionMode actionMode = null;
    RelativeLayout noFileLayout;
    SwipeRefreshLayout swipeLayout;
    ProgressDialog progressDialog = null;

    /**
     * Grid scroll state, saved before a delete and restored after it by DeleteTask.
     */
    Parcelable gridState;

    LoaderManager.LoaderCallbacks<List<FileEntry>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<FileEntry>>() {
        @Override
        public void onLoaderReset(Loader<List<FileEntry>> loader) {

        }

        @Override
        public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
            // Turns the spinner on for the load; onLoadFinished turns it off.
            if (!swipeLayout.isRefreshing()) swipeLayout.setRefreshing(true);

            return new ImageLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> data) {
            // Null data leaves the grid empty, and any exception here is swallowed so the spinner
            // still stops and the empty view is still updated.
            try {
                items.clear();
                if (data != null)
                    items.addAll(data);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            if (swipeLayout.isRefreshing()) swipeLayout.setRefreshing(false);
            updateEmptyView();
        }
    };

    private void reloadIfChanged() {
        if (getView() != null) {
            // Loads on the calling thread just to compare counts; a mismatch with items, such as
            // 12 files on disk against 10 shown, triggers an async reload.
            List<FileEntry> imageList = new ImageLoader(getContext()).loadFiles();
            try {
                // If loadFiles returns null, the exception is swallowed and itemCount keeps its
                // previous value.
                itemCount = imageList.size();
            } catch (Exception e) {
            }
            if (items.size() != itemCount) reload();
            updateEmptyView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        shareHelper = new FileHelper();
        this.noFileLayout = (RelativeLayout) view.findViewById(R.id.hide_nofile);
        progressDialog = new ProgressDialog(getContext());
        gridView = (GridView) view.findViewById(R.id.grid);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.colorPrimary);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (ImageGridFragment.this.gridView.getChildAt(0) != null) {
                    // Pull-to-refresh is enabled only when the first row sits at the very top, so
                    // a swipe down while scrolled scrolls the grid instead.
                    ImageGridFragment.this.swipeLayout.setEnabled(ImageGridFragment.this.gridView.getFirstVisiblePosition() == 0 && ImageGridFragment.this.gridView.getChildAt(0).getTop() == 0);
                }
            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The reload runs 1000 ms after the gesture, and the spinner is stopped there
                // whether or not the load has finished.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ImageGridFragment.this.reload();
                        if (ImageGridFragment.this.swipeLayout.isRefreshing()) {
                            ImageGridFragment.this.swipeLayout.setRefreshing(false);
                        }
                    }
                }, 1000);

            }
        });

        // The adapter, listeners and loader are set up only when getActivity() is non-null. Otherwise the
        // view is returned without them.
        if (getActivity() != null) {
            adapter = new ImageAdapter(getContext(), R.layout.rowforimageactivity, items);
            gridView.setAdapter(adapter);
            // A long press starts the ActionMode handled by ActionModeCallback.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The viewer opens only when the tap animation ends, with the full items list
                    // and the tapped position; any failure to start it is swallowed.
                    final Animation anim = AnimationUtils.loadAnimation(ImageGridFragment.this.getActivity(), R.anim.animate);
                    view.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            try {
                                ImageViewerActivity.start(ImageGridFragment.this.getContext(), ImageGridFragment.this.items, position);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
            gridView.setMultiChoiceModeListener(new ActionModeCallback(this));
            // initLoader returns an existing loader with id 0 if there is one, otherwise it
            // creates one through loaderCallbacks; reload then forces a load.
            loader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
            reload();
        }
        return view;
    }

    public void updateEmptyView() {
        // The check runs 1500 ms later on this thread's looper and reads the adapter count then,
        // not at call time.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (ImageGridFragment.this.adapter.getCount() == 0) {
                    ImageGridFragment.this.noFileLayout.setVisibility(View.VISIBLE);
                } else {
                    ImageGridFragment.this.noFileLayout.setVisibility(View.GONE);
                }
            }
        }, 1500);
    }

    public void reload() {
        // loader stays null until onCreateView has run with an activity, so before that reload
        // does nothing.
        if (loader != null) {
            loader.forceLoad();
            updateEmptyView();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            reloadIfChanged();
        } else if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        // Checks the file count before super.onResume, on every resume.
        reloadIfChanged();
        super.onResume();
    }

}

/*
 * Shows audio files from an AudioLoader in a RecyclerView, with pull-to-refresh, reloads on a
 * broadcast, and a long-press action mode for selecting and deleting files. Each finished load
 * replaces files and builds a new AudioAdapter that shares the files and selectedFiles lists.
 * Starting or ending a selection swaps selectedFiles for a new list, so refreshAdapter points the
 * adapter back at the current ones. Deletion is confirmed in a dialog, the files are removed on a
 * background thread, and the list is then updated on the UI thread. onCreateView registers the
 * reload receiver and starts the loader through setupViews, onDestroyView unregisters the
 * receiver, and playback is released whenever the page hides or pauses.
 */
package com.brarifen.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brarifen.LClasses.AudioLoader;
import com.brarifen.LClasses.FileEntry;
import com.brarifen.LClasses.FileHelper;
import com.brarifen.adapter.AudioAdapter;
import com.brarifen.listeners.RecyclerItemTouchListener;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioFilesFragment extends Fragment {
    int loadCount = 0;
    /**
     * Set by initLoader in setupViews; reloadFiles calls forceLoad on it and does nothing while it
     * is still null.
     */
    Loader loader;
    SwipeRefreshLayout swipeRefresh;
    FileHelper fileHelper;
    RelativeLayout emptyView;
    /**
     * True from the long press that starts the action mode until onDestroyActionMode resets it.
     */
    boolean inSelectionMode = false;
    ActionMode actionMode;
    Menu menu;
    /**
     * Replaced by setFiles on every finished load; positions from the RecyclerView index into this
     * list.
     */
    List<FileEntry> files = new ArrayList<>();
    /**
     * Swapped for a new empty list when a selection starts and when the action mode ends, so the
     * adapter must be re-pointed through refreshAdapter afterwards.
     */
    List<FileEntry> selectedFiles = new ArrayList<>();
    private ProgressDialog progressDialog = null;
    private RecyclerView recyclerView;
    private AudioAdapter adapter;
    private BroadcastReceiver reloadReceiver;

    /**
     * onCreateLoader turns the refresh spinner on, and onLoadFinished builds the adapter, stops
     * the spinner and re-checks the empty view.
     */
    LoaderManager.LoaderCallbacks<List<FileEntry>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<FileEntry>>() {
        @Override
        public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> data) {

            // Any exception while building the adapter is dropped, so the spinner still stops and
            // the empty view is still updated below.
            try {
                showFiles(data);
            } catch (Exception e) {
            }
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            updateEmptyView();
        }

        @Override
        public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
            return new AudioLoader(getContext());
        }

        @Override
        public void onLoaderReset(Loader<List<FileEntry>> loader) {

        }
    };
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The delete and select-all items come from this menu, and the menu is kept on the
            // fragment.
            mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
            AudioFilesFragment.this.menu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {

            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder;
                // Lollipop and later get the Material light alert theme; older versions use the
                // default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getContext());
                }
                builder.setTitle(Html.fromHtml("")).setMessage("Are you sure you to delete these Audio Files ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {
                                // onPreExecute shows the progress dialog on the UI thread,
                                // doInBackground runs deleteFiles on a worker thread, and
                                // onPostExecute hands the result to finishDeletion back on the UI
                                // thread.
                                new AsyncTask<Void, Void, Void>() {
                                    // Starts true and is cleared by any failure in deleteFiles;
                                    // finishDeletion reads it to choose the toast.
                                    boolean deleted = true;

                                    protected void finishDeletion(Void result) {
                                        super.onPostExecute(result);
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        // The shown list changes on the UI thread only.
                                        files.removeAll(selectedFiles);
                                        // The removeAll above has to run first, because finishing
                                        // the mode calls onDestroyActionMode, which replaces
                                        // selectedFiles with an empty list.
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(getContext(), deleted ? "Audio Files deleted successfully." : "Something Went Wrong", Toast.LENGTH_SHORT).show();
                                    }

                                    protected Void deleteFiles(Void... params) {
                                        try {
                                            // A file that no longer exists counts as deleted. Only
                                            // an existing file whose delete returns false, or an
                                            // exception, marks the batch as failed; an exception
                                            // also stops the loop.
                                            for (int i = 0; i < selectedFiles.size(); i++) {
                                                File f = new File(selectedFiles.get(i).getPath());
                                                if (f.exists() && !f.delete()) {
                                                    deleted = false;
                                                }
                                            }
                                        } catch (Exception e) {
                                            deleted = false;
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // progressDialog was created in setupViews, so this relies
                                        // on setupViews having run.
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        return deleteFiles(params);
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        finishDeletion(result);
                                    }

                                }.execute();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining ends the action mode, which clears the selection through
                        // onDestroyActionMode.
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // Back dismisses the dialog without ending the action mode, so the selection stays
                // in place; touches outside the dialog are ignored.
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                // getButton returns the buttons only after show(), which is why the colours are
                // set after the dialog is shown.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));

                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                return true;

            } else if (item.getItemId() == R.id.select_all) {
                // Falls through to return false after selecting all.
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets every piece of selection state and gives the adapter the new empty list, so
            // no item stays highlighted.
            actionMode = null;
            inSelectionMode = false;
            selectedFiles = new ArrayList<>();
            AudioFilesFragment.this.refreshAdapter();
        }
    };

    private void setupViews(View view) {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        this.recyclerView = view.findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.fileHelper = new FileHelper();
        this.emptyView = view.findViewById(R.id.hide_nofile);
        this.progressDialog = new ProgressDialog(getContext());
        this.swipeRefresh = view.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        if (getActivity() != null) {
            // The receiver is held in reloadReceiver so that onDestroyView can unregister the same
            // instance; each broadcast forces a new load.
            getActivity().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reloadFiles();
                }
            }, new IntentFilter("the.hexcoders.whatsdeletf_reload_data"));
        }
        if (getActivity() != null) {
            // The first initLoader call creates the loader through onCreateLoader, which shows the
            // spinner, and reloadFiles then forces a load straight away.
            loader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
            reloadFiles();
            updateEmptyView();
        }


        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After one second the files are reloaded, unless a selection is active, and the
                // spinner is stopped if it is still showing. In selection mode the list is not
                // reloaded; only the spinner stops.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (actionMode == null) {
                            reloadFiles();
                            if (!swipeRefresh.isRefreshing()) {
                                return;
                            }
                        } else if (!swipeRefresh.isRefreshing()) {
                            return;
                        }
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000L);
            }
        });
        this.recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), this.recyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Plain taps only toggle items while selecting; otherwise they are left to the
                // adapter's own views.
                if (inSelectionMode) {
                    toggleSelection(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

                // Playback stops first. The first long press opens the action mode with a fresh
                // selection list, and every long press then toggles the pressed item.
                if (adapter != null) {
                    adapter.releasePlayer();
                }
                if (!inSelectionMode) {
                    selectedFiles = new ArrayList<>();
                    inSelectionMode = true;
                    actionMode = AudioFilesFragment.this.getActivity().startActionMode(actionModeCallback);
                }
                toggleSelection(position);
            }
        }));

    }

    private void showFiles(List<FileEntry> data) {
        if (data != null) {
            this.setFiles(data);
            // Each load gets a new adapter; data and this.files are the same list here, because
            // setFiles has just assigned it.
            adapter = new AudioAdapter(getContext(), data, this.files, this.selectedFiles);
            this.recyclerView.setAdapter(adapter);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audio, container, false);
        setupViews(v);
        return v;
    }

    public void setFiles(List<FileEntry> data) {
        this.files = data;
    }

    public void updateEmptyView() {
        // The check runs 100 ms later. The empty view shows when no load has built an adapter yet
        // or when the adapter has zero items.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AudioFilesFragment.this.adapter == null || AudioFilesFragment.this.adapter.getItemCount() == 0) {
                    AudioFilesFragment.this.emptyView.setVisibility(View.VISIBLE);
                } else {
                    AudioFilesFragment.this.emptyView.setVisibility(View.GONE);
                }
            }
        }, 100L);
    }

    /**
     * Adds only the files not already selected, so there are no duplicates. For example, 5 files
     * with 2 selected gains 3 and sets the title to "5"; with no files the title is empty.
     */
    public void selectAll() {
        if (actionMode != null) {
            for (int i = 0; i < this.files.size(); i++) {
                if (!this.selectedFiles.contains(this.files.get(i))) {
                    this.selectedFiles.add(this.files.get(i));
                }

            }
            actionMode.setTitle(this.selectedFiles.size() > 0 ? this.files.size() + "" : "");
            this.refreshAdapter();
        }
    }

    /**
     * Requires an adapter, which exists only after the first load has finished; both lists are
     * reassigned because either may have been replaced.
     */
    public void refreshAdapter() {
        this.adapter.selectedItems = this.selectedFiles;
        this.adapter.entries = this.files;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The empty view is re-checked 100 ms later, which may be before the forced load delivers;
     * onLoadFinished checks it again.
     */
    public void reloadFiles() {
        if (this.loader != null) {
            this.loader.forceLoad();
            updateEmptyView();
        }
    }

    /**
     * i is an adapter position into files. contains and remove go by FileEntry's equals, and the
     * title shows the count, so with one item selected, toggling it gives size 0 and an empty
     * title.
     */
    public void toggleSelection(int i) {

        if (actionMode != null) {
            if (this.selectedFiles.contains(files.get(i))) {
                this.selectedFiles.remove(this.files.get(i));
            } else {
                this.selectedFiles.add(this.files.get(i));
            }
            actionMode.setTitle(this.selectedFiles.size() > 0 ? this.selectedFiles.size() + "" : "");
            // An empty selection ends the action mode
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            this.refreshAdapter();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (actionMode != null) {
                actionMode.finish();
            }
            if (adapter != null) {
                adapter.releasePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Playback is released whenever the fragment pauses, even when it stays on screen.
        super.onPause();
        if (adapter != null) {
            adapter.releasePlayer();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver registered with this view goes with it.
        getActivity().unregisterReceiver(reloadReceiver);
    }

}

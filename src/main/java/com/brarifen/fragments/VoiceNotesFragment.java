/*
 * Lists the voice-note files supplied by VoiceNoteLoader through a LoaderManager and lets the user
 * select and delete them from storage. initViews creates loader 0 and forces a load; each finished
 * load builds a new VoiceNoteAdapter and schedules an empty-view check. A swipe, a broadcast or
 * initViews calls reloadLoader, which forces the same loader to load again. A long press starts an
 * ActionMode that edits selectedNotes against voiceNotes. The adapter's player is released on a
 * long press, on pause and when the fragment is hidden.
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

import com.brarifen.LClasses.FileEntry;
import com.brarifen.LClasses.FileHelper;
import com.brarifen.LClasses.VoiceNoteLoader;
import com.brarifen.adapter.VoiceNoteAdapter;
import com.brarifen.listeners.RecyclerItemTouchListener;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VoiceNotesFragment extends Fragment {
    FileHelper fileHelper;
    private VoiceNoteAdapter adapter;
    private BroadcastReceiver reloadReceiver;
    RelativeLayout emptyView;
    private RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Instance field, non-null only while a selection is active.
     */
    ActionMode actionMode;
    int index = 0;
    Menu menu;
    /**
     * The loader returned by initLoader; reloadLoader does nothing while it is null.
     */
    Loader loader;
    private ProgressDialog progressDialog = null;
    boolean inSelectionMode = false;
    /**
     * Latest loader data. It is the list that positions index into and the list deletions remove
     * from.
     */
    List<FileEntry> voiceNotes = new ArrayList<>();
    /**
     * Notes currently checked; replaced by a fresh list when a selection starts or ends.
     */
    List<FileEntry> selectedNotes = new ArrayList<>();

    private void initViews(View mainView) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        fileHelper = new FileHelper();
        emptyView = (RelativeLayout) mainView.findViewById(R.id.hide_nofile);

        progressDialog = new ProgressDialog(getContext());
        recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);
        // The layout manager is set once here; later loads only swap the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        swipeRefresh = (SwipeRefreshLayout) mainView.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The work runs 1000 ms later on a Handler created on the main thread. Without a
                // selection it forces a reload; in both cases the spinner is stopped if still
                // turning, and onLoadFinished also stops it when data arrives.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Reload only when no selection is active
                                if (actionMode == null) {
                                    reloadLoader();
                                    if (!swipeRefresh.isRefreshing()) return;
                                } else {
                                    if (!swipeRefresh.isRefreshing()) return;
                                }
                                swipeRefresh.setRefreshing(false);
                            }
                        },1000);
            }
        });

        if (getActivity() != null) {
            // Registered on the activity and unregistered in onDestroyView; unlike a swipe, this
            // reloads even while a selection is active.
            getActivity().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reloadLoader();
                }
            }, new IntentFilter("the.hexcoders.whatsdeletf_reload_data"));
        }
        if (getActivity() != null) {
            // Loader id 0; onCreateLoader runs only if no loader with that id exists yet, and the
            // forceLoad that follows starts a load.
            loader = LoaderManager.getInstance(this).initLoader(0, null,loaderCallbacks);
            reloadLoader();
            updateEmptyView();
        }

        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), recyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Taps do nothing outside selection mode.
                if (inSelectionMode) {
                    toggleSelection(position);
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {

                // Playback is released before the selection starts.
                if (adapter!=null) adapter.releasePlayer();
                if (!inSelectionMode) {
                    selectedNotes = new ArrayList<>();
                    inSelectionMode = true;
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }
                toggleSelection(position);
            }
        }));
    }

    LoaderManager.LoaderCallbacks<List<FileEntry>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<FileEntry>>() {
        @Override
        public Loader<List<FileEntry>> onCreateLoader(int id, Bundle args) {
            // The spinner turns on when the loader is first created and turns off in
            // onLoadFinished.
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
            return new VoiceNoteLoader(getContext());
        }

        @Override
        public void onLoaderReset(Loader<List<FileEntry>> loader) {

        }

        @Override
        public void onLoadFinished(Loader<List<FileEntry>> loader, List<FileEntry> data) {
            try {
                // Exceptions from showNotes are swallowed, so the spinner and the empty view still
                // update.
                showNotes(data);
            }catch (Exception e){

            }
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            updateEmptyView();
        }
    };

    /**
     * Null data is ignored. Otherwise voiceNotes becomes data, and the adapter receives that same
     * list both as its items and as allNotes, together with the current selection.
     */
    private void showNotes(List<FileEntry> data) {
        if (data != null) {
            setVoiceNotes(data);

            adapter = new VoiceNoteAdapter(getContext(), data,voiceNotes,selectedNotes);
            recyclerView.setAdapter(adapter);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_voice, container, false);
        initViews(mainView);
        return mainView;
    }

    /**
     * Aliases rather than copies, so removals from voiceNotes act on the list the adapter was
     * given.
     */
    public void setVoiceNotes(List<FileEntry> notes){
        voiceNotes = notes;
    }
    /**
     * Visibility is decided 100 ms later, against whichever adapter exists at that moment.
     * emptyView is shown when no adapter exists yet or adapter.getItemCount() returns 0.
     */
    public void updateEmptyView(){
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (adapter == null || adapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                },100);
    }
    /**
     * Adds each note not already selected, so repeated presses add no duplicates, then titles the
     * mode and redraws.
     */
    public void selectAll() {
        if (actionMode!=null) {
            for (int i = 0; i<voiceNotes.size();i++){
                if (!selectedNotes.contains(voiceNotes.get(i))){
                    selectedNotes.add(voiceNotes.get(i));
                }
            }

            if (selectedNotes.size()>0) {
                actionMode.setTitle(voiceNotes.size() + "");
            }else{
                actionMode.setTitle("");
            }
            refreshAdapter();
        }
    }
    /**
     * Hands the current list references to the adapter and redraws every row; it needs adapter to
     * be non-null.
     */
    public void refreshAdapter()
    {
        adapter.selectedNotes = selectedNotes;
        adapter.allNotes = voiceNotes;
        adapter.notifyDataSetChanged();
    }
    /**
     * forceLoad returns before the data arrives, so this empty-view check sees the current
     * adapter, and onLoadFinished schedules another check once the data arrives.
     */
    public void reloadLoader(){
        if (loader!=null){
            loader.forceLoad();
            updateEmptyView();
        }
    }
    /**
     * The position indexes voiceNotes. Example: selecting rows 1 and 3 sets the title to "2";
     * deselecting both sets "" and the check below finishes the mode.
     */
    public void toggleSelection(int position) {
        if (actionMode!=null) {

            if (selectedNotes.contains(voiceNotes.get(position))){
                selectedNotes.remove(voiceNotes.get(position));
            }else{
                selectedNotes.add(voiceNotes.get(position));
            }

            if (selectedNotes.size()>0) {
                actionMode.setTitle(selectedNotes.size() + "");
            }else{
                actionMode.setTitle("");
            }

            // Nothing selected any more: leave selection mode
            if (actionMode.getTitle().equals("")) actionMode.finish();

            // Every row is redrawn after each toggle.
            refreshAdapter();
        }
    }
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
            VoiceNotesFragment.this.menu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete asks for confirmation; Yes deletes the files and No ends the selection.
            if (item.getItemId() == R.id.delete) {

                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getContext());
                }
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to delete these Voice Notes ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion runs off the main thread behind a progress dialog that
                                // cannot be cancelled. Each selected file is deleted if it exists,
                                // and the entries leave voiceNotes on the UI thread afterwards. A
                                // file left behind, or an exception that ends the loop, is
                                // reported instead of success.
                                @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                    boolean deleted = true;

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        try {
                                            for (int a = 0; a < selectedNotes.size(); a++) {
                                                File file = new File(selectedNotes.get(a).getPath());
                                                // A file that no longer exists counts as handled.
                                                // Example: with three notes selected and one already
                                                // gone, two deletions that succeed still give the
                                                // success message.
                                                if (file.exists() && !file.delete()) {
                                                    deleted = false;
                                                }
                                            }
                                        }catch (Exception e){
                                            deleted = false;
                                        }
                                        return null;
                                    }

                                    protected void onPreExecute() {
                                        super.onPreExecute();

                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        // Removal happens before the mode is finished, because
                                        // onDestroyActionMode replaces selectedNotes with an empty
                                        // list; voiceNotes is the list showNotes passed to the
                                        // adapter, so the redraw below shows the change without a
                                        // reload.
                                        voiceNotes.removeAll(selectedNotes);
                                        if (actionMode!=null){
                                            actionMode.finish();
                                        }
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(getContext(), deleted ? "Voice Notes deleted successfully." : "Something Went Wrong", Toast.LENGTH_SHORT).show();
                                    }
                                };
                                task.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // Unlike the chat list, No here also ends the selection.
                            public void onClick(DialogInterface dialog, int which) {
                                if (actionMode!=null){
                                    actionMode.finish();
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

                // The back key dismisses the dialog, but taps outside it do not.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);

                // The buttons are coloured after show(), when getButton can return them.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));

                return true;
            }
            if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets the selection state however the mode ends, and hands the empty list to the
            // adapter through refreshAdapter.
            actionMode = null;
            inSelectionMode = false;
            selectedNotes = new ArrayList<>();
            refreshAdapter();
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment is hidden, any selection ends and playback stops.
        if (!isVisibleToUser) {
            if (actionMode!=null){
                actionMode.finish();
            }
            if (adapter!=null){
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
        super.onPause();
        // Playback stops whenever the fragment pauses.
        if (adapter!=null){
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

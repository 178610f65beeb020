/*
 * Shows chat titles stored by MessageDatabase, newest first, in a RecyclerView. A tap opens one
 * chat, and a long-press starts a contextual ActionMode for multi-select deletion. loadChats is
 * the one reload path: onPreExecute refreshes the cached file paths, doInBackground reads and
 * sorts the titles, and onPostExecute builds a new OtherChatListAdapter and updates the empty
 * placeholder. Selection state is kept in selecting, selectedChats and the static actionMode, and
 * updateAdapter and refreshSelectionAt copy the lists into the adapter before redrawing.
 * Swipe-to-refresh and a broadcast receiver, registered in setupViews and removed in
 * onDestroyView, reload only while no selection is open.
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
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brarifen.AppActivities.OpenSingleChatActivityOther;
import com.brarifen.LClasses.StoragePaths;
import com.brarifen.adapter.OtherChatListAdapter;
import com.brarifen.database.MessageDatabase;
import com.brarifen.database.TitleEntry;
import com.brarifen.listeners.RecyclerItemTouchListener;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ChatListFragment extends Fragment {
    OtherChatListAdapter adapter;
    /**
     * Sorted list from the last loadChats; showAllChats makes allChats refer to this same list
     * object.
     */
    List<TitleEntry> chats;
    MessageDatabase chatStore;
    /**
     * Filled by the sort comparator with the parsed dates of the two entries being compared.
     */
    Date firstDate;
    File[] files;

    /**
     * Absolute paths of the entries in StoragePaths.cacheFolder, rebuilt by loadFiles and handed
     * to each new adapter.
     */
    ArrayList<String> filePaths = new ArrayList<>();
    RelativeLayout hideLayout;

    /**
     * True while a selection ActionMode is open; a tap then toggles a row instead of opening the
     * chat.
     */
    boolean selecting = false;
    List<TitleEntry> allChats = new ArrayList<>();
    /**
     * Chats picked in the current selection. A new list replaces it when a selection starts and
     * when one ends, and the adapter is given the same reference.
     */
    List<TitleEntry> selectedChats = new ArrayList<>();
    Menu menu;

    Date secondDate;
    private ProgressDialog progressDialog = null;

    RecyclerView chatList;
    SwipeRefreshLayout swipeLayout;
    private BroadcastReceiver reloadReceiver;

    /**
     * Static, so it is shared by every instance of this fragment; null means no selection is open,
     * and the refresh and receiver paths check it before reloading.
     */
    public static ActionMode actionMode;

    /**
     * The placeholder is visible only when adapter.getItemCount() returns 0; otherwise it is GONE.
     * Any open selection is also ended, because the rows it refers to may have changed.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                hideLayout.setVisibility(View.VISIBLE);
            } else {
                hideLayout.setVisibility(View.GONE);
            }
        }
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_delete_chat, menu);
            ChatListFragment.this.menu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getContext());
                }
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to erase chat ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {

                                // Deletion runs off the main thread. Any exception ends the loop,
                                // but onPostExecute still runs, so the dialog closes, the
                                // selection ends and the list reloads.
                                new AsyncTask<Void, Void, Void>() {
                                    protected Void doInBackground(Void... params) {
                                        try {

                                            // Each selected chat is removed by its title: first
                                            // its title entry, then the messages stored under that
                                            // title.
                                            for (int a = 0; a < selectedChats.size(); a++) {
                                                chatStore.deleteOtherAppsTitle(selectedChats.get(a).getTitle());
                                                chatStore.deleteOtherAppsMessagesByTitle(selectedChats.get(a).getTitle());
                                            }

                                        } catch (Exception e) {
                                        }
                                        return null;
                                    }

                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);

                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        // Finishing the mode runs onDestroyActionMode, which
                                        // clears the selection before loadChats rebuilds the list.
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        loadChats();
                                        Toast.makeText(getContext(), "Chat Erased", Toast.LENGTH_SHORT).show();
                                    }

                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // Uses the ProgressDialog created in setupViews; it cannot
                                        // be dismissed by the user while deletion runs.
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }
                                }.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);

                // AlertDialog buttons can only be fetched after show(), so the colors are set
                // after the dialog is displayed.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ChatListFragment.this.getResources().getColor(R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ChatListFragment.this.getResources().getColor(R.color.colorPrimary));

                return true;
            } else if (item.getItemId() == R.id.select_all) {
                // Select-all falls through and returns false; only delete reports the click as
                // handled.
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Runs whenever the mode ends, whether by finish() or by the user closing it. It
            // resets all selection state and redraws every row so no highlight remains.
            actionMode = null;
            selecting = false;
            selectedChats = new ArrayList<>();
            updateAdapter();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_other_noti, container, false);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setupViews(inflatedView);
        return inflatedView;
    }

    private void setupViews(View rootView) {
        chatStore = new MessageDatabase(getContext());

        loadFiles();

        chatList = (RecyclerView) rootView.findViewById(R.id.rw_chat_titles);
        hideLayout = (RelativeLayout) rootView.findViewById(R.id.hide_layout);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.colorPrimary);

        progressDialog = new ProgressDialog(getContext());

        // Must come after chatStore, chatList, swipeLayout and progressDialog are set, because
        // loadChats uses swipeLayout at once in onPreExecute and the rest later.
        loadChats();

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void onRefresh() {

                // During a selection a reload would replace the adapter under the selected rows,
                // so the swipe only stops its spinner.
                if (actionMode == null) {
                    loadChats();
                } else {
                    if (swipeLayout.isRefreshing()) {
                        swipeLayout.setRefreshing(false);
                    }
                }
            }
        });

        chatList.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(),
                chatList, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (selecting) {
                    toggleSelection(position);
                } else {
                    Intent chatIntent = new Intent(ChatListFragment.this.getActivity(), OpenSingleChatActivityOther.class);
                    chatIntent.putExtra("title", adapter.getChatName(position));
                    // findImagePath yields either a String path or an Integer. The user_icon extra
                    // is put with the matching type, so the receiving activity must read whichever
                    // type was stored.
                    Object obj = adapter.findImagePath(adapter.getChatName(position));
                    if (obj instanceof String) {
                        chatIntent.putExtra("user_icon", (String) obj);
                    } else {
                        chatIntent.putExtra("user_icon", ((Integer) obj).intValue());
                    }
                    try {
                        startActivity(chatIntent);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

                // Only the first long-press starts a selection with an empty list; later
                // long-presses just toggle their row.
                if (!selecting) {
                    selectedChats = new ArrayList<>();
                    selecting = true;
                    actionMode = ChatListFragment.this.getActivity().startActionMode(actionModeCallback);


                }
                toggleSelection(position);
            }
        }));

        if (getContext() != null) {
            reloadReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // Reloads only when no selection is open, for the same reason as the swipe
                    // handler.
                    if (actionMode == null) {
                        loadChats();
                    }

                }
            };
            getContext().registerReceiver(reloadReceiver,
                    new IntentFilter("the.hexcoders.whatsdeletf.USER_ACTION_OTHER"));
        }

        // loadChats is still running at this point, so its onPostExecute sets the placeholder
        // again when the data arrives.
        updateEmptyState();

    }

    public void loadFiles() {
        filePaths = new ArrayList<>();

        File dir = new File(StoragePaths.cacheFolder.getPath());

        if (dir.isDirectory()) {
            // Listed at call time; loadChats calls this again before each reload so new cache
            // files are picked up.
            files = dir.listFiles();
            // Null when the folder can't be listed, for example without storage permission.
            if (files == null) return;

            for (File file : files) {
                filePaths.add(file.getAbsolutePath());
            }
        }
    }

    public void selectAll() {
        if (actionMode != null) {

            // allChats and chats are the same list, so looping to chats.size() covers every row.
            // contains relies on TitleEntry equality to skip chats already picked. Example: with 5
            // chats and 2 already selected, 3 are added and the title becomes "5".
            for (int a = 0; a < chats.size(); a++) {
                if (!selectedChats.contains(allChats.get(a))) {
                    selectedChats.add(allChats.get(a));
                }
            }

            actionMode.setTitle(selectedChats.size() > 0 ? chats.size() + "" : "");

            updateAdapter();

        }
    }

    public void updateAdapter() {
        // The adapter reads these fields when it binds rows, so they are copied before the whole
        // list is redrawn.
        adapter.selectedChats = this.selectedChats;
        adapter.allChats = this.allChats;
        adapter.notifyDataSetChanged();
    }

    public void showAllChats() {

        // Aliases the sorted list, so RecyclerView positions index both chats and allChats alike.
        allChats = chats;
    }

    @SuppressLint("StaticFieldLeak")
    public void loadChats() {

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                // Sorts newest first, because compare returns second.compareTo(first). Dates are
                // parsed as "yyyy-MM-dd HH:mm:ss.SSS". A chat without a date sorts after every
                // dated one.
                ChatListFragment.this.chats = ChatListFragment.this.chatStore.getOtherAppsTitles();
                Collections.sort(chats, new Comparator<TitleEntry>() {
                    @Override
                    public int compare(TitleEntry first, TitleEntry second) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        // Example: if only the first date is null, Boolean.compare(true, false)
                        // returns 1, so the first entry goes later. If both are null the result is
                        // 0.
                        if (first.getDate() == null || second.getDate() == null) return Boolean.compare(first.getDate() == null, second.getDate() == null);

                        try {
                            firstDate = format.parse(first.getDate());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        try {
                            secondDate = format.parse(second.getDate());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Example: first at 10:00 and second at 11:00 on the same day gives a
                        // positive result, so first sorts after second and the newer chat leads.
                        return secondDate.compareTo(firstDate);
                    }
                });
                ChatListFragment.this.showAllChats();
                return null;
            }

            protected void onPostExecute(Void result) {
                if (ChatListFragment.this.swipeLayout.isRefreshing()) {
                    ChatListFragment.this.swipeLayout.setRefreshing(false);
                }
                try {
                    // A new adapter is built on every load instead of updating the old one. It
                    // receives the current selection lists so any open selection stays visible.
                    ChatListFragment.this.adapter = new OtherChatListAdapter(ChatListFragment.this.getActivity(), ChatListFragment.this.chats, ChatListFragment.this.filePaths, ChatListFragment.this.allChats, ChatListFragment.this.selectedChats);
                    LinearLayoutManager llm = new LinearLayoutManager(ChatListFragment.this.getContext());
                    ChatListFragment.this.chatList.setLayoutManager(llm);
                    ChatListFragment.this.chatList.setItemAnimator(new DefaultItemAnimator());
                    ChatListFragment.this.chatList.setAdapter(ChatListFragment.this.adapter);
                } catch (Exception e) {
                }

                // Placeholder visibility is set only after the new adapter exists, because it
                // depends on the adapter's item count.
                updateEmptyState();
                super.onPostExecute(result);
            }

            protected void onPreExecute() {
                // Shows the spinner for reloads that did not start from a swipe as well. This runs
                // on the calling thread before the background work, so filePaths is refreshed
                // before the adapter is built.
                if (!ChatListFragment.this.swipeLayout.isRefreshing()) {
                    ChatListFragment.this.swipeLayout.setRefreshing(true);
                }
                loadFiles();
                super.onPreExecute();
            }
        }.execute();
    }

    /**
     * Example: selecting position 2 adds its chat and sets the title to "1". Toggling that chat
     * off again leaves 0 selected, so the title becomes "" and the mode is finished, which resets
     * the selection.
     */
    public void toggleSelection(int pos) {

        if (actionMode != null) {
            if (selectedChats.contains(allChats.get(pos))) {
                selectedChats.remove(allChats.get(pos));
            } else {
                selectedChats.add(allChats.get(pos));
            }

            actionMode.setTitle(selectedChats.size() > 0 ? selectedChats.size() + "" : "");

            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }

            refreshSelectionAt(pos);
        }

    }

    /**
     * Like updateAdapter, but redraws only the row at index.
     */
    public void refreshSelectionAt(int index) {

        adapter.selectedChats = this.selectedChats;
        adapter.allChats = this.allChats;
        adapter.notifyItemChanged(index);
    }

    /**
     * When the page is hidden, any open selection ends so it does not stay on screen over another
     * page.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            updateEmptyState();
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver registered with this view goes with it.
        getContext().unregisterReceiver(reloadReceiver);
    }
}

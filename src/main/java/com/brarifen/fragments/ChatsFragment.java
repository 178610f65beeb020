/*
 * Shows the chat titles stored in MessageDatabase in a RecyclerView, newest first, and lets the
 * user open one chat or select several for deletion. onCreateView builds the views once. loadChats
 * then reads and sorts the titles on a background thread and builds a new adapter on the UI
 * thread. A swipe, a broadcast or a finished deletion calls loadChats again. A long press starts
 * an ActionMode: toggleChatSelection and selectAll edit selectedChats, and ending the mode clears
 * it. The adapter is handed the same list objects the fragment holds and is told to redraw after
 * each change.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.LClasses.StoragePaths;
import com.brarifen.adapter.ChatListAdapter2;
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

public class ChatsFragment extends Fragment{
    /**
     * Absolute paths of the entries in StoragePaths.cacheFolder, rebuilt by loadFiles and passed
     * to every new adapter.
     */
    ArrayList<String> filePaths = new ArrayList<>();
    /**
     * Raw listing from the last loadFiles call on a readable directory.
     */
    File[] files;
    MessageDatabase chatDatabase;
    /**
     * Titles from the latest background load; after syncChatList, allChats refers to this same
     * list object.
     */
    List<TitleEntry> chats;
    /**
     * Static, so every instance of this class shares it; null whenever no selection is active,
     * which the swipe, broadcast and visibility handlers check before acting.
     */
    public static ActionMode actionMode;
    RecyclerView recyclerView;
    ChatListAdapter2 adapter;
    int index = 0;
    Menu menu;
    /**
     * List that selection positions index into; it is the same object as chats once a load
     * completes.
     */
    List<TitleEntry> allChats = new ArrayList<>();
    /**
     * Entries currently checked; replaced by a fresh list when a selection starts or ends, so the
     * adapter must be handed the new reference.
     */
    List<TitleEntry> selectedChats = new ArrayList<>();
    /**
     * True from the first long press until onDestroyActionMode runs.
     */
    boolean inSelectionMode = false;
    private ProgressDialog progressDialog = null;
    RelativeLayout emptyView;
    /**
     * Scratch fields the comparator writes on each comparison during the background sort.
     */
    Date startDate, endDate;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Kept so onDestroyView can unregister the same receiver instance.
     */
    private BroadcastReceiver reloadReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View mainView = inflater.inflate(R.layout.fragment_whats_app, container, false);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        initViews(mainView);

        return mainView;
    }
    /**
     * Shows emptyView when the adapter has zero items and hides it otherwise, leaves it unchanged
     * while no adapter exists, and always ends an active selection.
     */
    private void refreshState(){
        if (adapter!=null) {
            if (adapter.getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
        // Finishing the mode runs onDestroyActionMode, which clears the selection and redraws the
        // rows.
        if (actionMode!=null) actionMode.finish();
    }
    private void initViews(View v){
        // The database must exist before loadChats, whose background step reads from it.
        chatDatabase = new MessageDatabase(getContext());
        loadFiles();
        recyclerView = (RecyclerView) v.findViewById(R.id.rw_chat_titles);
        emptyView = (RelativeLayout) v.findViewById(R.id.hide_layout);
        swipeRefresh = (SwipeRefreshLayout)v.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        // One progress dialog, reused by every deletion.
        progressDialog = new ProgressDialog(getContext());

        // The first load starts before the listeners are attached; rows appear only once its
        // onPostExecute runs.
        loadChats();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onRefresh() {
                // A reload during selection would replace the adapter under the open action mode,
                // so the swipe then only stops the spinner.
                if (actionMode==null) {
                    loadChats();
                } else {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), recyclerView, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (inSelectionMode) {
                    toggleChatSelection(position);
                } else {
                    Intent i = new Intent(getActivity(), OpenSingleChatActivity.class);
                    i.putExtra("title",adapter.getChatName(position));

                    // The icon is either an image path or a drawable resource id
                    Object icon = adapter.findImagePath(adapter.getChatName(position));
                    // A String icon is stored as a String extra and anything else is cast to
                    // Integer and stored as an int, so the receiving activity must read
                    // "user_icon" with the matching type.
                    if (icon instanceof String){
                        i.putExtra("user_icon", (String) icon);
                    }else{
                        i.putExtra("user_icon", ((Integer) icon).intValue());
                    }

                    // Any failure to start the activity is swallowed, so the tap then does nothing
                    // visible.
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Only the first long press creates a selection list and starts the mode; later
                // long presses just toggle the row.
                if (!inSelectionMode) {
                    selectedChats = new ArrayList<>();
                    inSelectionMode = true;
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }
                toggleChatSelection(position);
            }
        }));

        if (getContext()!=null) {
            // Registered on the context and unregistered in onDestroyView; a broadcast reloads
            // only when no selection is active.
            getContext().registerReceiver(reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (actionMode == null) {
                        loadChats();
                    }
                }
            }, new IntentFilter("the.hexcoders.whatsdeletf.USER_ACTION"));
        }
    }
    /**
     * Starts from an empty list each time, so a missing folder or a failed listing leaves
     * filePaths empty rather than stale.
     */
    public void loadFiles(){
        filePaths = new ArrayList<>();
        File directory = new File(StoragePaths.cacheFolder.getPath());
        if (directory.isDirectory()) {
           files = directory.listFiles();
           // Null when the folder can't be listed, for example without storage permission.
           if (files == null) return;
           for(File f : files){
               filePaths.add(f.getAbsolutePath());
           }
        }
    }
    /**
     * Adds each entry not already selected, so repeated presses add no duplicates; the loop bound
     * chats.size() matches allChats because syncChatList makes them one list.
     */
    public void selectAll() {
        if (actionMode!=null) {
            for (int i = 0; i<chats.size();i++){
                if (!selectedChats.contains(allChats.get(i))){
                    selectedChats.add(allChats.get(i));
                }
            }

            if (selectedChats.size()>0) {
                actionMode.setTitle(chats.size() + "");
            }else{
                actionMode.setTitle("");
            }
            refreshAdapter();
        }
    }
    /**
     * Hands the current list references to the adapter before redrawing every row; it needs
     * adapter to be non-null.
     */
    public void refreshAdapter()
    {
        adapter.selectedChats = selectedChats;
        adapter.allChats = allChats;
        adapter.notifyDataSetChanged();
    }
    /**
     * Aliases rather than copies, so later edits through either name affect both.
     */
    public void syncChatList(){
        allChats = chats;
    }
    @SuppressLint("StaticFieldLeak")
    public void loadChats(){

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                chats = chatDatabase.getChatTitles();
                // Two entries stamped 10:00 and 11:00 on the same day compare to a positive value,
                // so the 11:00 entry sorts first.
                Collections.sort(chats, new Comparator<TitleEntry>() {
                    public int compare(TitleEntry first, TitleEntry second) {

                        return compareDates(first, second);
                    }

                    public int compareDates(TitleEntry date1, TitleEntry date2) {

                        int result = 0;

                        // Dates are parsed as year-month-day hours:minutes:seconds.milliseconds.
                        // A chat without a date sorts after every dated one.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                        if(date1.getDate()!=null && date2.getDate()!=null) {

                            try {
                                startDate = simpleDateFormat.parse(date1.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            try {
                                endDate = simpleDateFormat.parse(date2.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Newest first
                            result = endDate.compareTo(startDate);

                        } else {
                            // If only date1 is null this gives Boolean.compare(true, false) = 1,
                            // placing it later; if both are null it gives 0 and their relative
                            // order is kept.
                            result = Boolean.compare(date1.getDate() == null, date2.getDate() == null);
                        }

                        return result;
                    }
                });

                // Aliasing after the sort makes selection positions match the displayed rows.
                syncChatList();
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {

                // Stops the spinner whether the load came from a swipe, a broadcast, a deletion or
                // initViews.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                try{

                    // A new adapter is built on each load and is given chats and allChats, which
                    // are one list, plus the current selection. Any exception in this block is
                    // swallowed, so refreshState still runs.
                    adapter = new ChatListAdapter2(getActivity(), chats, filePaths, allChats,selectedChats);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setAdapter(adapter);

                }catch (Exception e){
                }

                // Because refreshState also finishes any action mode, every completed reload ends
                // a selection.
                refreshState();

                super.onPostExecute(aVoid);
            }

            // Files are listed on the UI thread before the background work, so filePaths is ready
            // when onPostExecute builds the adapter.
            protected void onPreExecute() {
                if (!swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                }
                loadFiles();
                super.onPreExecute();
            }
        };
        task.execute();
    }

    /**
     * The position indexes allChats, and membership uses TitleEntry equality. Example: selecting
     * rows 0 and 2 sets the title to "2"; deselecting both sets "" and the check below finishes
     * the mode.
     */
    public void toggleChatSelection(int position) {
        if (actionMode!=null) {

            if (selectedChats.contains(allChats.get(position))){
                selectedChats.remove(allChats.get(position));
            }else{
                selectedChats.add(allChats.get(position));
            }

            if (selectedChats.size()>0) {
                actionMode.setTitle(selectedChats.size() + "");
            }else{
                actionMode.setTitle("");
            }

            // Nothing selected any more: leave selection mode
            if (actionMode.getTitle().equals("")) actionMode.finish();

            // Only the touched row is redrawn here, whereas selectAll redraws every row.
            updateAdapterItem(position);
        }
    }

    /**
     * The current lists are handed to the adapter before adapter.notifyItemChanged(position) is called.
     */
    public void updateAdapterItem(int position)
    {
        adapter.selectedChats = selectedChats;
        adapter.allChats = allChats;
        adapter.notifyItemChanged(position);
    }

    /**
     * Inflates the delete/select-all menu; onDestroyActionMode resets all selection state however
     * the mode ends.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
            ChatsFragment.this.menu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete asks for confirmation first; only Yes starts any work.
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
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {
                                // For each selected entry, the title row and then its messages are
                                // deleted by title string. An exception stops the loop silently,
                                // and the list is reloaded afterwards either way.
                                @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        try {
                                            for (int a = 0; a < selectedChats.size(); a++) {

                                                chatDatabase.deleteChatTitle(selectedChats.get(a).getTitle());
                                                chatDatabase.deleteChatMessagesByTitle(selectedChats.get(a).getTitle());
                                            }
                                        }catch (Exception e){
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

                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        // The mode is finished only after the loop has used
                                        // selectedChats, because onDestroyActionMode replaces that
                                        // list with an empty one.
                                        if (ChatsFragment.actionMode!=null){
                                            ChatsFragment.actionMode.finish();
                                        }

                                        // The reload drops the erased titles from the screen.
                                        loadChats();

                                        Toast.makeText(getContext(), "Chat Erased", Toast.LENGTH_SHORT).show();
                                    }
                                };
                                task.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // No closes the dialog but leaves the mode and its selection intact.
                            public void onClick(DialogInterface dialog, int which) {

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
            // Clearing the static field lets swipes and broadcasts reload again; the fresh empty
            // list reaches the adapter through refreshAdapter.
            actionMode = null;
            inSelectionMode = false;
            selectedChats = new ArrayList<>();
            refreshAdapter();
        }
    };

    /**
     * Becoming visible updates the empty view and ends any selection; becoming hidden also ends
     * any selection.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser){
            refreshState();
        }else{
            if (actionMode!= null){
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

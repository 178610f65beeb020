/*
 * Shows the saved messages of one chat title, loaded from MessageDatabase on a background task,
 * and lets the user select messages and erase them. loadChats fills messages, makes
 * displayedMessages the same list, and builds a new ChatAdapter over messages, displayedMessages
 * and selectedMessages. A long press starts an action mode. Taps then toggle entries in
 * selectedMessages, and refreshAdapter hands the current lists to the adapter. Erasing deletes
 * each selected message by its text, and when no message is left for the title it removes the
 * title, sends a broadcast and closes the screen. Ending the action mode clears the selection and
 * reloads the list.
 */
package com.brarifen.AppActivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.brarifen.ads.AdHelper;
import com.brarifen.adapter.ChatAdapter;
import com.brarifen.database.MessageDatabase;
import com.brarifen.database.MessageEntry;
import com.brarifen.listeners.RecyclerItemTouchListener;
import com.wamrr.whatdelete.messagebackup.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class OpenSingleChatActivityOther extends AppCompatActivity {

    //Underlying Strings
    String chatTitle = "";

    //Dialog
    private ProgressDialog progressDialog = null;


    //Chat Lists
    List<MessageEntry> messages;
    /**
     * After syncDisplayedList runs this is the same list object as messages. toggleSelection and
     * selectAll index into it.
     */
    List<MessageEntry> displayedMessages = new ArrayList<>();
    MessageDatabase database;

    //ChatDetailss
    RecyclerView chatListView;
    /**
     * Rebuilt on every loadChats run. refreshAdapter and the erase task act on whichever instance
     * is current.
     */
    ChatAdapter chatAdapter;

    //Views
    ImageView moveTopButton;
    SwipeRefreshLayout swipeLayout;
    TextView titleView;
    CircleImageView userIcon;
    RelativeLayout backLayout, titleLayout;

    //Action Mode and Selecton
    ActionMode actionMode;
    /**
     * True from the first long press until onDestroyActionMode. While it is false, taps on items
     * do nothing.
     */
    boolean selectionMode = false;
    /**
     * Shared by reference with the adapter. It is replaced by a new list when selection mode
     * starts and when the action mode ends, which is why refreshAdapter reassigns the adapter's
     * field.
     */
    List<MessageEntry> selectedMessages = new ArrayList<>();
    Menu actionMenu;
    private AdView adView;
    public RelativeLayout adContainer;
    private AdHelper adManager;


    /**
     * Drives the contextual bar shown while selecting: it inflates the delete menu, handles delete
     * and select-all, and resets selection state when the mode ends.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
            final MenuInflater menuInflater = actionMode.getMenuInflater();
            menuInflater.inflate(R.menu.menu_delete_single_activity, menu);
            actionMenu = menu;

            return true;
        }

        public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
            // Returning false tells the framework the menu was not changed, so it is not redrawn.
            return false;
        }

        @SuppressLint({"StaticFieldLeak"})
        public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {

            // Delete first asks for confirmation, and only the positive button starts the erase
            // task.
            if (menuItem.getItemId() == R.id.delete) {
                AlertDialog.Builder builder;
                // The Material alert theme exists from API 21, so older devices get the default
                // dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(OpenSingleChatActivityOther.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(OpenSingleChatActivityOther.this);
                }
                @SuppressLint("WrongConstant") final AlertDialog dialog = builder.setTitle(Html.fromHtml("")).setMessage("Are you sure you to erase chat ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @SuppressLint({"StaticFieldLeak"})
                    public void onClick(DialogInterface dialogInterface, final int which) {


                        new AsyncTask<Void, Void, Void>() {


                            protected Void doInBackground(final Void... params) {
                                try {
                                    // Each selected message is deleted by its text. An exception
                                    // stops the loop and is swallowed, so later entries are not
                                    // attempted.
                                    for (int i = 0; i < selectedMessages.size(); ++i) {

                                        database.deleteOtherAppsMessageByText(selectedMessages.get(i).getText());

                                    }
                                } catch (Exception ignored) {
                                }
                                return null;
                            }

                            protected void onPostExecute(final Void aVoid) {
                                super.onPostExecute(aVoid);

                                // Runs on the main thread after the deletions. When the title has
                                // no messages left, its title row is removed, a broadcast is sent
                                // and the screen closes.
                                if (database.countOtherAppsMessages(chatTitle) == 0) {
                                    database.deleteOtherAppsTitle(chatTitle);
                                    sendUserActionBroadcast();
                                    finish();
                                    onBackPressed();
                                }
                                if (progressDialog != null) {

                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                }

                                // Finishing the action mode calls onDestroyActionMode, which
                                // clears the selection and runs loadChats, so the list is reloaded
                                // from the database after each erase.
                                if (OpenSingleChatActivityOther.this.actionMode != null) {
                                    OpenSingleChatActivityOther.this.actionMode.finish();
                                }

                                chatAdapter.notifyDataSetChanged();

                                Toast.makeText(OpenSingleChatActivityOther.this, "Chat Erased", Toast.LENGTH_SHORT).show();


                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();


                                // progressDialog was created in initViews. It is made
                                // non-cancellable so it stays up while deletions run, and
                                // onPostExecute dismisses it.
                                progressDialog.setMessage("Please wait...");
                                progressDialog.show();
                                progressDialog.setCancelable(false);
                                progressDialog.setCanceledOnTouchOutside(false);


                            }
                        }.execute();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                    }
                }).create();
                dialog.show();
                // The back key cancels the dialog, but a touch outside it does not.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                // AlertDialog buttons only exist after show(), so the colouring has to stay below
                // dialog.show().
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));

                // Returning true marks the click as handled. select_all falls through to return
                // false after selecting.
                return true;
            } else if (menuItem.getItemId() == R.id.select_all) {
                selectAll();
            }

            return false;


        }

        public void onDestroyActionMode(final ActionMode actionMode) {

            // Clears the selection state. The adapter only sees the new empty list once loadChats,
            // started next, builds a fresh adapter.
            OpenSingleChatActivityOther.this.actionMode = null;
            selectionMode = false;
            selectedMessages = new ArrayList<>();
            loadChats();
        }
    };

    @SuppressLint({"StaticFieldLeak", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets AppCompat use vector drawables from resources on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        try {

            // A failure while colouring the status bar is ignored, so the screen still opens.
            setStatusBarColor();

        } catch (Exception ignored) {
        }
        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.activity_open_single_chat_other);

        initViews();

    }

    private void initViews() {
        // Ads are initialised and the banner loaded unless the stored purchase value equals
        // "Purchased".
        if (!getPurchaseValue().equals("Purchased")) {

            MobileAds.initialize(this, getString(R.string.appid));
            adContainer = (RelativeLayout) findViewById(R.id.addview);

            adManager = new AdHelper(OpenSingleChatActivityOther.this);
            adView = (AdView) findViewById(R.id.banner);
            adManager.loadBanner(adView, adContainer);
        }
        chatListView = (RecyclerView) findViewById(R.id.rw_Chat_List);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        titleView = (TextView) findViewById(R.id.tv_title);
        userIcon = (CircleImageView) findViewById(R.id.iv_Dp);
        // Created here, but it is only configured and shown by the erase task's onPreExecute.
        progressDialog = new ProgressDialog(OpenSingleChatActivityOther.this);
        moveTopButton = (ImageView) findViewById(R.id.img_move_top);
        moveTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatListView.getLayoutManager().scrollToPosition(0);
            }
        });
        database = new MessageDatabase(OpenSingleChatActivityOther.this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // A missing extra or a failed read leaves chatTitle at its initial value.
                chatTitle = extras.getString("title");
            } catch (Exception ignored) {
            }
        }
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // finish and onBackPressed both close this activity, and the fade transition is
                // then applied to the exit.
                finish();
                onBackPressed();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }
        });
        // The first load runs only after chatTitle has been read, because loadChats queries by it.
        loadChats();
        swipeLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onRefresh() {
                // Pull to refresh reruns the whole load, which also replaces the adapter.
                loadChats();
            }
        });
        chatListView.addOnItemTouchListener(new RecyclerItemTouchListener(OpenSingleChatActivityOther.this, chatListView, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Plain taps only change the selection once a long press has started selection
                // mode.
                if (selectionMode) {
                    toggleSelection(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // The first long press starts a fresh selection and the action mode. Every long
                // press, that one included, then toggles the pressed item.
                if (!selectionMode) {

                    selectedMessages = new ArrayList<>();
                    selectionMode = true;
                    actionMode = startActionMode(actionModeCallback);
                }
                toggleSelection(position);
            }
        }));
        // String concatenation shows a null title as the text "null" instead of throwing.
        titleView.setText("" + chatTitle);

        try {
            Intent intent = getIntent();
            if (intent != null) {
                // The "user_icon" extra is read both ways. getIntExtra returns -1 when the value
                // is not an int, and the string value is then passed to Glide as a path. Otherwise
                // the int is loaded as a drawable resource.
                String user_icon = intent.getStringExtra("user_icon");
                int user_icon_res = intent.getIntExtra("user_icon", -1);
                RequestBuilder<Drawable> drawableRequestBuilder;

                if (user_icon_res == -1) {
                    Log.e("ICON_PATH", user_icon);
                    drawableRequestBuilder = Glide
                            .with(OpenSingleChatActivityOther.this)
                            .load(user_icon);
                } else {

                    drawableRequestBuilder = Glide
                            .with(OpenSingleChatActivityOther.this)
                            .load(user_icon_res);


                }
                // Any exception thrown in this block is swallowed, and the icon stays as the
                // layout defines it.
                drawableRequestBuilder.into(userIcon);


            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Reloads the chat on a background thread and rebuilds the list UI. onPreExecute starts the
     * refresh spinner, doInBackground runs the query, and onPostExecute stops the spinner and
     * installs a new ChatAdapter with a new LinearLayoutManager.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadChats() {
        new AsyncTask<Void, Void, Void>() {


            protected Void doInBackground(final Void... params) {
                // With an empty title the query is skipped, and messages keeps its previous value.
                if (!chatTitle.equals("")) {
                    messages = database.getOtherAppsMessages(chatTitle);
                }
                // Runs off the main thread. displayedMessages becomes the same object as messages,
                // not a copy.
                syncDisplayedList();
                return null;
            }

            protected void onPostExecute(final Void aVoid) {
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
                // The adapter receives the current list references. Later replacements of
                // selectedMessages reach it only through refreshAdapter.
                chatAdapter = new ChatAdapter(OpenSingleChatActivityOther.this, messages, displayedMessages, selectedMessages);
                LinearLayoutManager layoutManager = new LinearLayoutManager(OpenSingleChatActivityOther.this);
                chatListView.setLayoutManager(layoutManager);
                chatListView.setItemAnimator(new DefaultItemAnimator());
                chatListView.setAdapter(chatAdapter);
                super.onPostExecute(aVoid);
            }

            @Override
            protected void onPreExecute() {

                if (!swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(true);
                }
                super.onPreExecute();

            }
        }.execute();
    }

    /**
     * Broadcast with no extras, sent after the last message of this title is erased.
     */
    private void sendUserActionBroadcast() {
        Log.e("BC_", "SENT");
        Intent new_intent = new Intent("the.hexcoders.whatsdeletf.USER_ACTION_OTHER");
        sendBroadcast(new_intent);
    }

    /**
     * Reads the purchase flag from the private check_Purchased preferences, with an empty string
     * as the default.
     */
    private String getPurchaseValue() {
        final SharedPreferences sharedPreferences = getSharedPreferences("check_Purchased", MODE_PRIVATE);
        final String string = sharedPreferences.getString("Value", "");
        return string;
    }

    /**
     * Maps an adapter position to a list index and flips that message's selection. The action mode
     * title shows the count, and deselecting the last item ends the mode. Example: with 10
     * displayed messages, position 0 toggles index 9 and position 9 toggles index 0.
     */
    public void toggleSelection(int position) {
        if (actionMode != null) {

            // the adapter position counts from the end of the list
            if (selectedMessages.contains(displayedMessages.get(displayedMessages.size() - 1 - position))) {
                selectedMessages.remove(displayedMessages.get(displayedMessages.size() - 1 - position));
            } else {

                selectedMessages.add(displayedMessages.get(displayedMessages.size() - 1 - position));
            }

            // With no selection the title is set empty, and that empty title is what finishes the
            // action mode, which in turn reloads the list.
            actionMode.setTitle(selectedMessages.size() > 0 ? "" + (selectedMessages.size()) : "");
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            // Pushes the lists into the adapter and redraws, so the selection highlight updates.
            refreshAdapter();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * setStatusBarColor exists only from API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
     * the colour to be drawn, and the fullscreen flag is cleared so the status bar is visible.
     */
    public void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_battery_bar_chat));
        }
    }

    /**
     * Adds every displayed message that is not already selected, so a repeated select-all adds no
     * duplicates. It walks indices up to messages.size(), which equals the size of
     * displayedMessages because after loadChats both names refer to one list.
     */
    public void selectAll() {
        if (actionMode != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (!selectedMessages.contains(displayedMessages.get(i))) {
                    selectedMessages.add(displayedMessages.get(i));
                }
            }
            // The title shows messages.size(), the total number of messages.
            actionMode.setTitle(selectedMessages.size() > 0 ? "" + (messages.size()) : "");
            refreshAdapter();
        }
    }

    /**
     * Needed because selectedMessages and displayedMessages may have been replaced with new list
     * objects since the adapter was built.
     */
    public void refreshAdapter() {
        chatAdapter.selectedMessages = selectedMessages;
        chatAdapter.displayedMessages = displayedMessages;
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Assigns by reference, so a change made through either field is seen through both.
     */
    public void syncDisplayedList() {
        displayedMessages = messages;
    }

}

/*
 * Shows the stored messages of one chat, named by the "title" extra, in a list, and hides banner
 * and interstitial ads when the purchase preference reads "Purchased". onCreate styles the status
 * bar, inflates the layout and calls initViews, which binds views, reads extras and starts
 * loadMessages; that AsyncTask reads the database off the main thread and then builds a fresh
 * ChatAdapter. The messages, displayedMessages and selectedMessages lists are shared with the
 * adapter by reference. A long press starts an ActionMode used for multi-select, select-all and
 * delete. A tap on a media message switches MainActivity's pager to a matching tab.
 */
package com.brarifen.AppActivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.brarifen.MainActivity;
import com.brarifen.ads.AdHelper;
import com.brarifen.adapter.ChatAdapter;
import com.brarifen.database.MessageDatabase;
import com.brarifen.database.MessageEntry;
import com.brarifen.listeners.RecyclerItemTouchListener;
import com.wamrr.whatdelete.messagebackup.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class OpenSingleChatActivity extends AppCompatActivity {
    ActionMode actionMode;
    InterstitialAd interstitialAd;
    private ProgressDialog progressDialog = null;
    CircleImageView userIcon;
    private AdView bannerAd;
    ImageView moveTopButton;

    ChatAdapter chatAdapter;
    MessageDatabase chatDatabase;
    List<MessageEntry> messages;
    RecyclerView chatList;

    /**
     * Set from the "Check_Back" extra; when true, both back paths start SplashActivity instead of
     * popping back, and the ad counter is left untouched.
     */
    boolean backToSplash = false;

    SwipeRefreshLayout refreshLayout;
    RelativeLayout backLayout;
    RelativeLayout titleLayout;


    private AdHelper adHelper;
    public RelativeLayout adContainer;

    public TextView dateText;
    TextView titleText;
    String chatTitle = "";

    Menu actionMenu;

    /**
     * True only between a long press and the end of the ActionMode; while true, taps toggle
     * selection instead of opening a media tab.
     */
    boolean selectionMode = false;

    /**
     * Becomes the same list object as messages after each load, so indexes into it line up with
     * messages.
     */
    List<MessageEntry> displayedMessages = new ArrayList<>();
    /**
     * Holds MessageEntry references, so contains and remove depend on the entry type's equality;
     * the list is replaced rather than cleared when selection starts or ends.
     */
    List<MessageEntry> selectedMessages = new ArrayList<>();

    /**
     * Counts back presses for interstitial pacing, stored in the "first_ad" preferences under
     * "Value"; it defaults to 0 on first run.
     */
    private int getAdShowCount() {
        SharedPreferences prefs = getSharedPreferences("first_ad", MODE_PRIVATE);
        return prefs.getInt("Value", 0);
    }
    /**
     * Returns an empty string when nothing was ever stored, which counts as not purchased.
     */
    private String getPurchaseStatus() {
        SharedPreferences prefs = getSharedPreferences("check_Purchased", 0);
        return prefs.getString("Value", "");
    }
    private void initViews() {
        // Ads are set up only for non-purchasers, so for purchasers bannerAd, adHelper and
        // interstitialAd stay null; maybeShowAd rechecks the same preference before touching
        // interstitialAd.
        if (!getPurchaseStatus().equals("Purchased")) {
            MobileAds.initialize(this, getString(R.string.appid));
            adContainer = (RelativeLayout) findViewById(R.id.addview);
            adHelper = new AdHelper(this);
            bannerAd = (AdView) findViewById(R.id.banner);
            adHelper.loadBanner(bannerAd, adContainer);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstial_adds_keys));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        chatList = (RecyclerView) findViewById(R.id.rw_Chat_List);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        titleText = (TextView) findViewById(R.id.tv_title);
        userIcon = (CircleImageView) findViewById(R.id.iv_Dp);
        dateText = (TextView) findViewById(R.id.tv_date);
        progressDialog = new ProgressDialog(this);


        moveTopButton = (ImageView) findViewById(R.id.img_move_top);

        moveTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 of the adapter is the jump target of this button; with the reversed
                // indexing used below, that is the last entry of messages.
                chatList.getLayoutManager().scrollToPosition(0);
            }
        });

        chatDatabase = new MessageDatabase(this);

        // getExtras is null when the intent carries no extras, in which case chatTitle keeps its
        // empty default and no database query runs.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                chatTitle = bundle.getString("title");
                backToSplash = bundle.getBoolean("Check_Back",false);
            } catch (Exception ignored) {
            }
        }
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirrors onBackPressed so the on-screen back control and the hardware back key
                // behave the same.
                if (backToSplash) {

                    Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                    finish();
                    startActivity(i);

                } else {

                    // Worked trace from a stored 0: presses store 1, 2, 3, 4; the fifth sees 4,
                    // may show an ad, resets to 0 and then increments to 1. After that, every
                    // fourth press sees 4 again.
                    if (getAdShowCount() == 4) {
                        maybeShowAd();
                        resetAdCounter();
                    }
                    incrementAdCounter();

                    finish();
                    OpenSingleChatActivity.super.onBackPressed();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        loadMessages();
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        // A swipe runs a full reload, which also builds a new adapter and layout manager.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @SuppressLint("StaticFieldLeak")
            @Override
            public void onRefresh() {

                loadMessages();
            }
        });

        titleText.setText("" + chatTitle);

        chatList.addOnItemTouchListener(new RecyclerItemTouchListener(this, chatList, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The same touch listener serves both modes; only selectionMode decides whether a
                // tap selects or navigates.
                if (selectionMode) {
                    toggleSelection(position);
                } else {

                    // Positions are counted from the end of the message list
                    if (messages.get(messages.size()-1-position).getText().contains("\uD83D\uDCF7"))
                    {
                        // The checks run in order and stop at the first marker string found in the
                        // text, so a message containing several markers opens only the first
                        // matching tab; text with no marker does nothing.
                        openPhotoTab();
                    }
                    else if (messages.get(messages.size()-1-position).getText().contains("\uD83C\uDFA5"))
                    {
                        openVideoTab();
                    }
                    else if (messages.get(messages.size()-1-position).getText().contains("\uD83C\uDFA4"))
                    {
                        openAudioTab();
                    }
                    else if (messages.get(messages.size()-1-position).getText().contains("\uD83D\uDCC4"))
                    {
                        openDocumentTab();
                    }
                    else if (messages.get(messages.size()-1-position).getText().contains("\uD83C\uDFB5"))
                    {
                        openMusicTab();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // The first long press opens the ActionMode with an empty selection; later long
                // presses during selection behave like taps and just toggle.
                if (!selectionMode) {
                    selectedMessages = new ArrayList<>();
                    selectionMode = true;
                    actionMode = startActionMode(actionModeCallback);
                }
                toggleSelection(position);
            }
        }));

        // The "user_icon" extra is read both as a String and as an int. When no int is stored,
        // getIntExtra returns the -1 default and the String is handed to Glide as a path or URL;
        // otherwise the int is loaded as a resource id. Any exception here is swallowed, leaving
        // the icon as laid out.
        try {
            Intent intent = getIntent();
            if (intent!= null) {
                String icon = intent.getStringExtra("user_icon");
                int resId = intent.getIntExtra("user_icon",-1);
                if (resId == -1) {
                    Log.e("ICON_PATH",icon);
                    RequestBuilder<Drawable> drawableTypeRequest = Glide.with(this).load(icon);
                    drawableTypeRequest.into(userIcon);
                } else {
                    Glide.with(this).load(resId).into(userIcon);
                }
            }
        } catch (Exception e) {

        }
    }

    @SuppressLint("StaticFieldLeak")
    private void loadMessages() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // A swipe gesture has already turned the spinner on, so it is only forced on for
                // programmatic loads such as the first one and the reload after selection ends.
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                }
                super.onPreExecute();

            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (!chatTitle.equals("")) {
                    // With an empty title, messages keeps its previous value and only the display
                    // list is re-pointed.
                    messages = chatDatabase.getChatMessages(chatTitle);
                }
                updateDisplayList();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // A new adapter is created with the current list references on every load, which
                // also resets the scroll position; selectedMessages at this point is whatever list
                // the last selection change left behind.
                chatAdapter = new ChatAdapter(OpenSingleChatActivity.this, messages, displayedMessages, selectedMessages);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(OpenSingleChatActivity.this);
                chatList.setLayoutManager(mLayoutManager);
                chatList.setItemAnimator(new DefaultItemAnimator());
                chatList.setAdapter(chatAdapter);
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    private void openPhotoTab() {
        // Each helper only changes the page of MainActivity's static pager; the index is the page
        // position of that tab, and this activity stays open.
        MainActivity.viewPager.setCurrentItem(0);
    }

    private void openVideoTab() {
        MainActivity.viewPager.setCurrentItem(1);
    }

    private void openAudioTab() {
        MainActivity.viewPager.setCurrentItem(4);
    }

    private void openDocumentTab() {
        MainActivity.viewPager.setCurrentItem(6);
    }

    private void openMusicTab() {
        MainActivity.viewPager.setCurrentItem(5);
    }

    /**
     * Sends an implicit broadcast with no extras; it is sent only after the whole chat has been
     * emptied and its title removed.
     */
    private void sendUserActionBroadcast() {
        Log.e("BC_", "SENT");
        Intent intent = new Intent("the.hexcoders.whatsdeletf.USER_ACTION");
        sendBroadcast(intent);
    }


    /**
     * The purchase check repeats here because interstitialAd is null when initViews skipped ad
     * setup.
     */
    private void maybeShowAd() {
        if (!getPurchaseStatus().equals("Purchased")) {
            showInterstitialAd();
        }
    }

    /**
     * Read then write is not atomic, but every caller runs on the main thread, one press at a
     * time.
     */
    private void incrementAdCounter() {
        int temp = getAdShowCount();
        SharedPreferences.Editor editor = getSharedPreferences("first_ad",MODE_PRIVATE).edit();
        editor.putInt("Value",temp+1);
        editor.apply();
    }

    private void resetAdCounter() {
        SharedPreferences.Editor editor = getSharedPreferences("first_ad",MODE_PRIVATE).edit();
        editor.putInt("Value",0);
        editor.apply();
    }

    /**
     * The adapter position is mapped to displayedMessages.size() - 1 - position; with 5 entries,
     * position 0 is index 4 and position 4 is index 0.
     */
    public void toggleSelection(int position) {
        // Does nothing outside an active ActionMode, so a late tap after the mode closed cannot
        // change the selection.
        if (actionMode != null) {

            if (selectedMessages.contains(displayedMessages.get(displayedMessages.size() - 1 - position))) {
                selectedMessages.remove(displayedMessages.get(displayedMessages.size() - 1 - position));
            } else {
                selectedMessages.add(displayedMessages.get(displayedMessages.size() - 1 - position));
            }
            // The title shows the selection count, for example "3"; an empty title marks an empty
            // selection.
            if (selectedMessages.size() > 0) {
                actionMode.setTitle("" + selectedMessages.size());
            } else {
                actionMode.setTitle("");
            }
            // Finishing the mode on an empty selection calls onDestroyActionMode, which resets
            // selection state and reloads the list.
            if (actionMode.getTitle().equals("")) {
                actionMode.finish();
            }
            refreshAdapter();
        }
    }

    public void applyStatusBarStyle() {
        // The status bar color APIs exist only from Lollipop on; older devices keep the theme's
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.color_battery_bar_chat));
        }
    }

    /**
     * Drives the contextual bar opened by a long press; its destroy callback is the single place
     * where selection state is reset.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_delete_single_activity, menu);
            actionMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {

                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    builder = new AlertDialog.Builder(OpenSingleChatActivity.this,
                            android.R.style.Theme_Material_Light_Dialog_Alert);
                else
                    builder = new AlertDialog.Builder(OpenSingleChatActivity.this);
                // The title is built from empty HTML, so the dialog shows only the message text
                // and buttons.
                builder.setTitle(Html.fromHtml("")).setMessage("Are you sure you to erase chat ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {


                                // Deletes run in the background while a non-cancelable progress
                                // dialog blocks input; progressDialog was created once in
                                // initViews and is reused here.
                                new AsyncTask<Void, Void, Void>() {
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        // Each selected message is deleted by its text, not by
                                        // entry; because the loop sits inside the try, an
                                        // exception stops it and skips the remaining deletes.
                                        try {
                                            for (int i = 0; i < selectedMessages.size(); i++) {
                                                chatDatabase.deleteChatMessageByText(selectedMessages.get(i).getText());
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);

                                        // Back on the main thread, the chat's remaining count is
                                        // checked; if none remain, the title record is deleted,
                                        // listeners are notified and the screen closes.
                                        if (chatDatabase.countChatMessages(chatTitle) == 0) {
                                            chatDatabase.deleteChatTitle(chatTitle);
                                            sendUserActionBroadcast();
                                            finish();
                                            onBackPressed();
                                        }
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        // Finishing the mode triggers onDestroyActionMode, which
                                        // clears the selection and reloads from the database, so
                                        // the list reflects the deletions.
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }

                                        chatAdapter.notifyDataSetChanged();
                                        Toast.makeText(OpenSingleChatActivity.this, "Chat Erased", Toast.LENGTH_SHORT).show();
                                    }

                                }.execute();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // Buttons exist only after show(), so the button colors and cancel flags are
                // applied afterwards.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                return true;
            } else if (item.getItemId() == R.id.select_all) {
                selectAll();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode disables toggleSelection and selectAll until the next long
            // press.
            actionMode = null;
            selectionMode = false;
            // A new list is assigned rather than clearing the old one; loadMessages then hands
            // this new list to the new adapter.
            selectedMessages = new ArrayList<>();
            loadMessages();
        }
    };

    /**
     * Re-sends the current list references because selectedMessages may have been replaced since
     * the adapter was built.
     */
    public void refreshAdapter() {
        chatAdapter.selectedMessages = selectedMessages;
        chatAdapter.displayedMessages = displayedMessages;
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Plain assignment, so displayedMessages and messages become the same list object and later
     * changes to one show in the other.
     */
    public void updateDisplayList() {
        displayedMessages = messages;
    }

    /**
     * Adds every entry not yet selected, so a partial selection grows to all entries without
     * duplicates; the title is then set to the total message count.
     */
    public void selectAll() {
        if (actionMode != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (!selectedMessages.contains(displayedMessages.get(i))) {
                    selectedMessages.add(displayedMessages.get(i));
                }
            }
            if (selectedMessages.size() > 0) {
                actionMode.setTitle("" + messages.size());
            } else {
                actionMode.setTitle("");
            }
            refreshAdapter();
        }
    }


    /**
     * When no ad is ready a new load starts, and the listener set afterwards shows the ad as soon
     * as it loads, so a requested ad may appear later.
     */
    public void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        interstitialAd.setAdListener(new InterstitialListener());
    }

    @Override
    public void onBackPressed() {

        // Same branching as the back control in initViews.
        if (backToSplash) {

            Intent i = new Intent(getApplicationContext(),SplashActivity.class);
            finish();
            startActivity(i);

        } else {

            if (getAdShowCount()==4) {
                maybeShowAd();
                resetAdCounter();
            }
            incrementAdCounter();
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows vector drawables to be used from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Styling failures are ignored so the screen still opens.
        try {
            applyStatusBarStyle();
        } catch (Exception ignored) {
        }
        setContentView(R.layout.activity_open_single_chat);

        // Must follow setContentView, because initViews looks up views in the inflated layout.
        initViews();
    }

    /**
     * Shows the interstitial as soon as a load finishes; load failures and closing are ignored, so
     * no retry follows.
     */
    class InterstitialListener extends AdListener {

        @Override
        public void onAdLoaded() {
            interstitialAd.show();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

        }

        @Override
        public void onAdClosed() {

        }
    }


}

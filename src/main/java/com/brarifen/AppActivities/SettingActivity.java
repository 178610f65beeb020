/*
 * Shows a settings screen with eight on/off switches and a button that wipes the stored chat
 * history. Each switch is backed by one boolean in its own private SharedPreferences file.
 * onCreate inflates the layout and calls setupViews, which does the rest in order. It binds the
 * views and loads a banner ad unless a stored purchase flag says otherwise. It then restores each
 * switch, and the tint of its icon and label, from preferences, and only after that attaches the
 * change listeners. Each listener saves the new value and retints its pair; the two gallery
 * switches first ask for confirmation. The options menu adds a help dialog and up navigation.
 */
package com.brarifen.AppActivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.brarifen.ads.AdHelper;
import com.brarifen.database.MessageDatabase;

/**
 * Keeps no state beyond view fields and SharedPreferences, so recreating the activity rebuilds
 * every switch from the stored values.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * Each of these eight switches maps to one preferences file and key, both set up in
     * setupViews; the fields are public and are assigned only there.
     */
    public Switch imageSwitch;
    public Switch videoSwitch;
    public Switch audioSwitch;
    public Switch documentSwitch;
    public Switch voiceSwitch;
    public Switch statusSwitch;
    public Switch duplicationSwitch;
    public Switch hiddenDataSwitch;
    /**
     * Handles to the six per-media preference files. Each is first set while restoring state, and
     * each listener assigns it again to the same file by name.
     */
    SharedPreferences imagePrefs;
    SharedPreferences videoPrefs;
    SharedPreferences audioPrefs;
    SharedPreferences documentPrefs;
    SharedPreferences voicePrefs;
    SharedPreferences statusPrefs;
    /**
     * Opens the clear-all confirmation; it deletes nothing by itself.
     */
    Button clearAllButton;
    /**
     * Each label pairs with an icon on the next line, and the two are tinted together to show
     * whether their switch is on.
     */
    TextView tvDuplication, tvImage, tvVideo, tvVoice, tvStatus, tvAudio, tvDocument, tvDuplicationHidden;
    ImageView imgDuplication, imgImages, imgVideo, imgMic, imgStatus, imgAudio, imgDocument, imgDuplicationHidden;
    /**
     * Container for the banner ad. It is only looked up when the purchase flag is not exactly
     * "Purchased", and stays null otherwise.
     */
    public RelativeLayout addViewLayout;
    /**
     * Preferences for the duplication switch (file "btncheckbox", key "checked7") and, below, the
     * hide-data switch (file "btnhidedata", key "checked8").
     */
    SharedPreferences checkboxPrefs;
    SharedPreferences hideDataPrefs;
    /**
     * Created in setupViews and used only by the Yes handler of the clear-all dialog.
     */
    MessageDatabase chatHistoryStore;

    /**
     * Created only when ads are shown; null for a purchased install.
     */
    private AdHelper adLoader;

    /**
     * Looked up only on the unpurchased path, like adLoader.
     */
    private AdView bannerAd;

    /**
     * Returns the string stored under "Value" in the private "check_Purchased" file, or an empty
     * string if nothing was ever saved, so a fresh install reads as not purchased. The caller
     * compares it with the exact text "Purchased"; any other value, including one that differs
     * only in case, counts as unpurchased.
     */
    private String isPurchased() {
        SharedPreferences assetsPrefsPurhcase = getSharedPreferences("check_Purchased", MODE_PRIVATE);
        return assetsPrefsPurhcase.getString("Value", "");
    }

    /**
     * Must run after setContentView, because every findViewById here searches the activity_setting
     * layout and returns null before it is inflated. Inside, the order matters: saved states go
     * into the switches before any listener is attached. So restoring them fires no listener,
     * writes nothing back and opens no confirmation dialog.
     */
    public void setupViews() {
        // These calls rely on the theme providing an action bar. They show a back arrow whose tap
        // reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.wamrr.whatdelete.messagebackup.R.drawable.svg_back_icon);
        // One database helper for this screen, held in a field so the dialog callback can reach it
        // later.
        chatHistoryStore = new MessageDatabase(this);
        clearAllButton = findViewById(com.wamrr.whatdelete.messagebackup.R.id.clear_all_messages);
        imageSwitch = findViewById(com.wamrr.whatdelete.messagebackup.R.id.btnimage);
        videoSwitch = findViewById(com.wamrr.whatdelete.messagebackup.R.id.btnvideo);
        audioSwitch = findViewById(com.wamrr.whatdelete.messagebackup.R.id.btnaudio);
        documentSwitch = findViewById(com.wamrr.whatdelete.messagebackup.R.id.btndocument);
        voiceSwitch = findViewById(com.wamrr.whatdelete.messagebackup.R.id.btnvoice);
        statusSwitch = findViewById(com.wamrr.whatdelete.messagebackup.R.id.btnstatus);
        hiddenDataSwitch = findViewById(com.wamrr.whatdelete.messagebackup.R.id.toggle_hidden_data);
        duplicationSwitch = findViewById(com.wamrr.whatdelete.messagebackup.R.id.toggle_duplication);
        tvDuplication = findViewById(com.wamrr.whatdelete.messagebackup.R.id.tv_dup);
        tvImage = findViewById(com.wamrr.whatdelete.messagebackup.R.id.tv_img);
        tvVideo = findViewById(com.wamrr.whatdelete.messagebackup.R.id.tv_vid);
        tvVoice = findViewById(com.wamrr.whatdelete.messagebackup.R.id.tv_vn);
        tvStatus = findViewById(com.wamrr.whatdelete.messagebackup.R.id.tv_status);
        tvAudio = findViewById(com.wamrr.whatdelete.messagebackup.R.id.tv_aud);
        tvDocument = findViewById(com.wamrr.whatdelete.messagebackup.R.id.tv_doc);
        tvDuplicationHidden = findViewById(com.wamrr.whatdelete.messagebackup.R.id.tv_dup_hidden);
        imgDuplication = findViewById(com.wamrr.whatdelete.messagebackup.R.id.img_dup);
        imgDocument = findViewById(com.wamrr.whatdelete.messagebackup.R.id.img_doc);
        imgImages = findViewById(com.wamrr.whatdelete.messagebackup.R.id.img_imgs);
        imgVideo = findViewById(com.wamrr.whatdelete.messagebackup.R.id.img_vid);
        imgMic = findViewById(com.wamrr.whatdelete.messagebackup.R.id.img_mic);
        imgStatus = findViewById(com.wamrr.whatdelete.messagebackup.R.id.img_status);
        imgAudio = findViewById(com.wamrr.whatdelete.messagebackup.R.id.img_aud);
        imgDocument = findViewById(com.wamrr.whatdelete.messagebackup.R.id.img_doc);
        imgDuplicationHidden = findViewById(com.wamrr.whatdelete.messagebackup.R.id.img_dup_hidden);

        // With no flag saved, isPurchased returns "", which differs from "Purchased", so the
        // banner loads. When the flag is set, addViewLayout, adLoader and bannerAd all stay null,
        // so any later use of them needs a null check.
        if (!isPurchased().equals("Purchased")) {
            addViewLayout = findViewById(com.wamrr.whatdelete.messagebackup.R.id.addview);
            adLoader = new AdHelper(this);
            bannerAd = findViewById(com.wamrr.whatdelete.messagebackup.R.id.banner);
            // Both the banner view and its container go to the helper; what happens to the
            // container is decided inside it.
            adLoader.loadBanner(bannerAd, addViewLayout);

        }

        // Clearing is destructive, so a tap only opens a confirmation dialog. The deletion itself
        // runs in the Yes handler.
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                // From Lollipop (API 21) up, the dialog uses the framework Material light alert
                // theme; older devices get the default dialog theme. The other dialogs in this
                // class use the same check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(SettingActivity.this);
                }
                // The title is parsed from an empty HTML string, so only the message and the two
                // buttons carry text.
                builder.setTitle(Html.fromHtml(""))
                        .setMessage("Are you sure you to erase all chat history?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with delete
                                try {
                                    // The five clear calls run in this order inside one try. If
                                    // any of them throws, the later calls are skipped and the
                                    // exception is dropped.
                                    chatHistoryStore.clearChatMessages();
                                    chatHistoryStore.clearDeletedMessages();
                                    chatHistoryStore.clearChatTitles();
                                    chatHistoryStore.clearOtherAppsTitles();
                                    chatHistoryStore.clearOtherAppsMessages();
                                } catch (Exception e) {
                                    // failures while clearing are ignored
                                }
                                // Shown every time Yes is pressed, whatever happened during the
                                // clearing above.
                                Toast.makeText(SettingActivity.this, "All Chat Cleared", Toast.LENGTH_SHORT).show();

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // No only closes the dialog; nothing is deleted or written.
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                // show must come before getButton. AlertDialog creates its buttons when it is
                // first shown, and before that getButton returns null, so the setTextColor calls
                // below would throw.
                AlertDialog dialog = builder.create();
                dialog.show();
                // With back-press and outside-touch cancel both turned off, Yes and No are the
                // only ways out.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // Both buttons are recoloured to the app's colorPrimary after showing, overriding
                // the theme's button colour. getColor(int) is the older one-argument Resources
                // call.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.colorPrimary));

            }
        });


        // For each of the six media switches, the stored flag defaults to true when absent, so on
        // a fresh install all six start on. Example: no "checked1" is saved, getBoolean returns
        // true, the switch is checked, and the image icon and label get the on colour.
        imagePrefs = getSharedPreferences("btnimage", MODE_PRIVATE);
        if (imagePrefs.getBoolean("checked1", true)) {
            imageSwitch.setChecked(true);
            // SRC_ATOP paints the colour only over the icon's non-transparent pixels, so the icon
            // keeps its shape and changes tint. color_se_setting marks on and color_unsetting
            // marks off, here and in every block below.
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            imgImages.setColorFilter(porterDuffColorFilter);
            tvImage.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));

        } else {
            imageSwitch.setChecked(false);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            imgImages.setColorFilter(porterDuffColorFilter);
            tvImage.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));

        }
        // Video uses its own file "btnvideo" and key "checked2". Any code that reads this setting
        // has to use the same file name and key, or it will see only the default.
        videoPrefs = getSharedPreferences("btnvideo", MODE_PRIVATE);
        if (videoPrefs.getBoolean("checked2", true)) {
            videoSwitch.setChecked(true);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            imgVideo.setColorFilter(porterDuffColorFilter);
            tvVideo.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
        } else {
            videoSwitch.setChecked(false);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            imgVideo.setColorFilter(porterDuffColorFilter);
            tvVideo.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
        }

        // The audio flag ("btnaudio", "checked3") drives imgMic and tvAudio. The audio listener
        // tints the same pair, so restored and toggled colours land on the same views.
        audioPrefs = getSharedPreferences("btnaudio", MODE_PRIVATE);
        if (audioPrefs.getBoolean("checked3", true)) {
            audioSwitch.setChecked(true);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            imgMic.setColorFilter(porterDuffColorFilter);
            tvAudio.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
        } else {
            audioSwitch.setChecked(false);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            imgMic.setColorFilter(porterDuffColorFilter);
            tvAudio.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
        }
        // Documents use "btndocument" and "checked4", again defaulting to on.
        documentPrefs = getSharedPreferences("btndocument", MODE_PRIVATE);
        if (documentPrefs.getBoolean("checked4", true)) {
            documentSwitch.setChecked(true);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            imgDocument.setColorFilter(porterDuffColorFilter);
            tvDocument.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
        } else {
            documentSwitch.setChecked(false);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            imgDocument.setColorFilter(porterDuffColorFilter);
            tvDocument.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
        }
        // The voice flag ("btnvoice", "checked5") tints imgAudio and tvVoice, and the voice
        // listener uses the same pair.
        voicePrefs = getSharedPreferences("btnvoice", MODE_PRIVATE);
        if (voicePrefs.getBoolean("checked5", true)) {
            voiceSwitch.setChecked(true);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            imgAudio.setColorFilter(porterDuffColorFilter);
            tvVoice.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
        } else {
            voiceSwitch.setChecked(false);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            imgAudio.setColorFilter(porterDuffColorFilter);
            tvVoice.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
        }


        // Status toggle
        statusPrefs = getSharedPreferences("btnstatus", MODE_PRIVATE);
        // Status ("btnstatus", "checked6") is the last switch that defaults to on.
        if (statusPrefs.getBoolean("checked6", true)) {
            statusSwitch.setChecked(true);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            imgStatus.setColorFilter(porterDuffColorFilter);
            tvStatus.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
        } else {
            statusSwitch.setChecked(false);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            imgStatus.setColorFilter(porterDuffColorFilter);
            tvStatus.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
        }

        // Gallery duplication toggle

        checkboxPrefs = getSharedPreferences("btncheckbox", MODE_PRIVATE);
        // The two gallery switches default to false, unlike the six above. On a fresh install they
        // start off and become true only after the user confirms the dialog in their listener.
        if (checkboxPrefs.getBoolean("checked7", false)) {
            duplicationSwitch.setChecked(true);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            imgDuplication.setColorFilter(porterDuffColorFilter);
            tvDuplication.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
        } else {
            duplicationSwitch.setChecked(false);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            imgDuplication.setColorFilter(porterDuffColorFilter);
            tvDuplication.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));

        }
        // Same default of false for "checked8"; a true value can only come from Ok in the
        // hide-data dialog.
        hideDataPrefs = getSharedPreferences("btnhidedata", MODE_PRIVATE);
        if (hideDataPrefs.getBoolean("checked8", false)) {
            hiddenDataSwitch.setChecked(true);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            imgDuplicationHidden.setColorFilter(porterDuffColorFilter);
            tvDuplicationHidden.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
        } else {
            hiddenDataSwitch.setChecked(false);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                    getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            imgDuplicationHidden.setColorFilter(porterDuffColorFilter);
            tvDuplicationHidden.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));

        }


        // Listeners are attached only now, after all eight switches hold their restored state.
        // Each reads its switch's current state instead of the isChecked argument; inside the
        // callback the two agree. The preferences are fetched again by name each time and give
        // back the same file.
        imageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (imageSwitch.isChecked()) {
                    imagePrefs = getSharedPreferences("btnimage", MODE_PRIVATE);
                    SharedPreferences.Editor edit = imagePrefs.edit();
                    edit.putBoolean("checked1", true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the UI thread does not wait. A later read in this process
                    // already sees the new value.
                    edit.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    imgImages.setColorFilter(porterDuffColorFilter);
                    tvImage.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
                } else {
                    imagePrefs = getSharedPreferences("btnimage", MODE_PRIVATE);
                    SharedPreferences.Editor editor = imagePrefs.edit();
                    editor.putBoolean("checked1", false);
                    editor.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    imgImages.setColorFilter(porterDuffColorFilter);
                    tvImage.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
                }
            }
        });

        // Same pattern as the image switch, for "btnvideo" and "checked2".
        videoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (videoSwitch.isChecked()) {
                    videoPrefs = getSharedPreferences("btnvideo", MODE_PRIVATE);
                    SharedPreferences.Editor edit = videoPrefs.edit();
                    edit.putBoolean("checked2", true);
                    edit.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    imgVideo.setColorFilter(porterDuffColorFilter);
                    tvVideo.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
                } else {
                    videoPrefs = getSharedPreferences("btnvideo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = videoPrefs.edit();
                    editor.putBoolean("checked2", false);
                    editor.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    imgVideo.setColorFilter(porterDuffColorFilter);
                    tvVideo.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
                }
            }
        });


        // Same pattern, for "btnaudio" and "checked3", tinting imgMic and tvAudio.
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (audioSwitch.isChecked()) {
                    audioPrefs = getSharedPreferences("btnaudio", MODE_PRIVATE);
                    SharedPreferences.Editor edit = audioPrefs.edit();
                    edit.putBoolean("checked3", true);
                    edit.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    imgMic.setColorFilter(porterDuffColorFilter);
                    tvAudio.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
                } else {
                    audioPrefs = getSharedPreferences("btnaudio", MODE_PRIVATE);
                    SharedPreferences.Editor editor = audioPrefs.edit();
                    editor.putBoolean("checked3", false);
                    editor.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    imgMic.setColorFilter(porterDuffColorFilter);
                    tvAudio.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
                }
            }
        });


        // Same pattern, for "btndocument" and "checked4".
        documentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (documentSwitch.isChecked()) {
                    documentPrefs = getSharedPreferences("btndocument", MODE_PRIVATE);
                    SharedPreferences.Editor edit = documentPrefs.edit();
                    edit.putBoolean("checked4", true);
                    edit.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    imgDocument.setColorFilter(porterDuffColorFilter);
                    tvDocument.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
                } else {
                    documentPrefs = getSharedPreferences("btndocument", MODE_PRIVATE);
                    SharedPreferences.Editor editor = documentPrefs.edit();
                    editor.putBoolean("checked4", false);
                    editor.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    imgDocument.setColorFilter(porterDuffColorFilter);
                    tvDocument.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
                }
            }
        });


        // Same pattern, for "btnvoice" and "checked5", tinting imgAudio and tvVoice.
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (voiceSwitch.isChecked()) {
                    voicePrefs = getSharedPreferences("btnvoice", MODE_PRIVATE);
                    SharedPreferences.Editor edit = voicePrefs.edit();
                    edit.putBoolean("checked5", true);
                    edit.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    imgAudio.setColorFilter(porterDuffColorFilter);
                    tvVoice.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
                } else {
                    voicePrefs = getSharedPreferences("btnvoice", MODE_PRIVATE);
                    SharedPreferences.Editor editor = voicePrefs.edit();
                    editor.putBoolean("checked5", false);
                    editor.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    imgAudio.setColorFilter(porterDuffColorFilter);
                    tvVoice.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));

                }
            }
        });


        // Same pattern, for "btnstatus" and "checked6".
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (statusSwitch.isChecked()) {
                    statusPrefs = getSharedPreferences("btnstatus", MODE_PRIVATE);
                    SharedPreferences.Editor edit = statusPrefs.edit();
                    edit.putBoolean("checked6", true);
                    edit.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    imgStatus.setColorFilter(porterDuffColorFilter);
                    tvStatus.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));
                } else {
                    statusPrefs = getSharedPreferences("btnstatus", MODE_PRIVATE);
                    SharedPreferences.Editor editor = statusPrefs.edit();
                    editor.putBoolean("checked6", false);
                    editor.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    imgStatus.setColorFilter(porterDuffColorFilter);
                    tvStatus.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
                }
            }
        });

        // Turning duplication on saves nothing yet: the switch shows on while the dialog asks for
        // confirmation. Turning it off skips the dialog and saves false at once.
        duplicationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (duplicationSwitch.isChecked()) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(SettingActivity.this);
                    }
                    // The title is HTML with an inline font colour, turned into styled text by
                    // Html.fromHtml.
                    builder.setTitle(Html.fromHtml("<font color='#332348'>Turn ON Gallery Duplication</font>"))
                            .setMessage("Turning ON Gallery duplication avoids you from storage wastage and save your downloaded media files in just 'WhatsDelete' App.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ok is the only path that stores true under "checked7".
                                    checkboxPrefs = getSharedPreferences("btncheckbox", MODE_PRIVATE);
                                    SharedPreferences.Editor edit = checkboxPrefs.edit();
                                    edit.putBoolean("checked7", true);
                                    edit.apply();
                                    // The switch is already on here, so this setChecked is no
                                    // change and does not call the listener again.
                                    duplicationSwitch.setChecked(true);
                                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                                    imgDuplication.setColorFilter(porterDuffColorFilter);
                                    tvDuplication.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));

                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unchecking from code fires this listener again with the
                                    // switch off, and its else branch writes false and applies the
                                    // off tint. Trace: tap on, dialog opens, No is pressed,
                                    // setChecked(false) runs, the listener runs, and "checked7"
                                    // becomes false.
                                    duplicationSwitch.setChecked(false);
                                }
                            });
                    // Shown and locked the same way as the clear-all dialog; show comes first so
                    // getButton returns real buttons.
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.colorPrimary));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.colorPrimary));


                } else {
                    // Off needs no confirmation, so false is written straight away.
                    checkboxPrefs = getSharedPreferences("btncheckbox", MODE_PRIVATE);
                    SharedPreferences.Editor edit = checkboxPrefs.edit();
                    edit.putBoolean("checked7", false);
                    edit.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    imgDuplication.setColorFilter(porterDuffColorFilter);
                    tvDuplication.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));

                }
            }
        });

        // Same confirm-before-saving flow as duplication, for "btnhidedata" and "checked8".
        hiddenDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (hiddenDataSwitch.isChecked()) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(SettingActivity.this);
                    }
                    builder.setTitle(Html.fromHtml("<font color='#332348'>Hide WhatsDelete Data From Gallery</font>"))
                            .setMessage("Turning on this feature will be hide all upcoming WhatsDelete data from Gallery.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                // Ok is the only path that stores true under "checked8".
                                public void onClick(DialogInterface dialog, int which) {
                                    hideDataPrefs = getSharedPreferences("btnhidedata", MODE_PRIVATE);
                                    SharedPreferences.Editor edit = hideDataPrefs.edit();
                                    edit.putBoolean("checked8", true);
                                    edit.apply();
                                    // Already on, so this is no change and fires no second
                                    // callback.
                                    hiddenDataSwitch.setChecked(true);
                                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                                    imgDuplicationHidden.setColorFilter(porterDuffColorFilter);
                                    tvDuplicationHidden.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_se_setting));

                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Fires the listener again in its off state, which saves false
                                    // and resets the tint.
                                    hiddenDataSwitch.setChecked(false);

                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // As for duplication, only Ok or No leaves the dialog, so "checked8" is never
                    // left unsaved while the switch is on.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.colorPrimary));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.colorPrimary));
                } else {
                    // Turning the switch off saves false at once, without a dialog.
                    hideDataPrefs = getSharedPreferences("btnhidedata", MODE_PRIVATE);
                    SharedPreferences.Editor edit = hideDataPrefs.edit();
                    edit.putBoolean("checked8", false);
                    edit.apply();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(
                            getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    imgDuplicationHidden.setColorFilter(porterDuffColorFilter);
                    tvDuplicationHidden.setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.color_unsetting));
                }
            }
        });
    }

    /**
     * Opens a help dialog whose body is the inflated layoutforalertdialoginfo layout, under an
     * HTML-coloured title. Its single Close button just dismisses it. Unlike the confirmation
     * dialogs it is left cancelable, so back or an outside touch also close it.
     */
    @SuppressLint("SetTextI18n")
    public void showHowItWorksDialog() {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        // Builder.setOnDismissListener exists only from API 17, hence the version check. The
        // listener body is empty, so closing the dialog has no side effects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            });
        }
        // Inflated with a null parent, so layout parameters on the layout's root element are not
        // applied; the dialog sizes the view itself.
        alertDialogBuilder.setView(this.getLayoutInflater().inflate(com.wamrr.whatdelete.messagebackup.R.layout.layoutforalertdialoginfo, null));
        alertDialogBuilder
                .setTitle(Html.fromHtml("<font color='#332348'>How it Works?</font>"))
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // The buttons exist only after show, so the recolouring follows it.
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.colorPrimary));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(com.wamrr.whatdelete.messagebackup.R.color.colorPrimary));

    }

    /**
     * Defers fully to the default behaviour, which finishes this activity; the up arrow in
     * onOptionsItemSelected also ends up here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The layout must be set before setupViews runs, because setupViews finds every view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.wamrr.whatdelete.messagebackup.R.layout.activity_setting);
        setupViews();
    }

    /**
     * Returning true makes the menu inflated from menuforsetting appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.wamrr.whatdelete.messagebackup.R.menu.menuforsetting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action_setting item opens the help dialog and consumes the event by returning
            // true.
            case com.wamrr.whatdelete.messagebackup.R.id.action_setting:
                showHowItWorksDialog();
                return true;
            // The action bar back arrow acts like the system back key. This case has no return, so
            // control leaves the switch and reaches the super call below.
            case android.R.id.home:
                this.onBackPressed();
        }
        // Items not handled above, and the home case after it has run, go to the default handling.
        return super.onOptionsItemSelected(item);
    }


}

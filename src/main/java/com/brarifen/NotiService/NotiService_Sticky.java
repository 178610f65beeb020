/*
 * Listens to every posted status-bar notification and stores chat titles, messages and sender
 * icons in MessageDatabase for packages named in the "lockedApps" preference. WhatsApp
 * notifications go to handleNotification, which turns group and multi-message titles into a plain
 * chat title plus a "sender: text" message, saves icon, title and message, and posts its own
 * notification when the text is "This message was deleted". Other listed apps follow a shorter
 * path inside onNotificationPosted. The parsed notification fields are instance state set by
 * onNotificationPosted and read by handleNotification, so handleNotification depends on being
 * called right after they are filled in.
 */
package com.brarifen.NotiService;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.LClasses.StoragePaths;
import com.brarifen.database.MessageDatabase;
import com.wamrr.whatdelete.messagebackup.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotiService_Sticky extends NotificationListenerService {
    Context context = null;

    /**
     * Keeps the previous ticker when a later notification has none, because it is only overwritten
     * when tickerText is non-null.
     */
    String ticker = "";
    String title;
    CharSequence text;
    String message = "";
    long postTime;
    Bitmap largeIcon;
    public SharedPreferences lockedAppsPrefs;
    SharedPreferences chatHistoryPrefs;
    private NotificationManager notificationManager;
    MessageDatabase history;
    List<RecentNotification> records;
    RecentNotification recentNotification;
    Bundle extras;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    File savedFile;
    boolean historyChecked;
    /**
     * Incremented per posted notification, reset to 0 for handled WhatsApp notifications, and
     * overwritten by a leading number in the text.
     */
    int count = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The database, preferences and notification manager created here are used by every later
        // callback, so onCreate must run before any notification arrives.
        history = new MessageDatabase(this);
        lockedAppsPrefs = getSharedPreferences("lockedApps", MODE_PRIVATE);
        records = new ArrayList<RecentNotification>();
        recentNotification = new RecentNotification();
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onNotificationPosted(StatusBarNotification sbn) {
        count++;

        String pack = sbn.getPackageName();
        extras = sbn.getNotification().extras;

        // An exception partway through leaves the remaining fields holding the previous
        // notification's values, because they are instance fields and the catch is empty.
        try {
            text = extras
                    .getCharSequence(Notification.EXTRA_TEXT);
            title = extras.getString(Notification.EXTRA_TITLE);
            largeIcon = sbn.getNotification().largeIcon;
            // On API 23 and above an icon may be available only as an Icon; it is turned into a
            // Bitmap through its drawable, and a drawable that is not a BitmapDrawable throws and
            // lands in the catch.
            if (largeIcon == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sbn.getNotification().getLargeIcon() != null) {
                largeIcon = ((BitmapDrawable) sbn.getNotification().getLargeIcon().loadDrawable(context)).getBitmap();
            }
            postTime = sbn.getNotification().when;
        } catch (Exception e) {
        }

        // A notification without text carries no message of its own.
        message = null;
        // A leading number sets count; e.g. "3 new messages" gives 3, while "Hi there" throws
        // NumberFormatException and leaves count unchanged.
        if (text != null) {
            message = text.toString();
            String[] split = message.split(" ");
            String messages = split[0];
            try {
                count = Integer.parseInt(messages);
            } catch (NumberFormatException nfe) {
            }
        }


        // The preference check is a substring test on one string, so "pkgName" can hold several
        // package names joined together.
        if (pack.contains("com.whatsapp") && (lockedAppsPrefs.getString("pkgName", "").contains("com.whatsapp"))) {
            handleNotification(sbn);

            sendUserActionBroadcast();
        }
        if (!pack.contains("com.whatsapp")) {
            try {

                // The same substring test decides whether this non-WhatsApp package is listed.
                if (lockedAppsPrefs.getString("pkgName", "").contains(pack)) {

                    // Icons are cached by trimmed title, so two chats with the same title share
                    // one file.
                    if (title != null && !title.equals("") && !title.contains("Missed video call") && !title.contains("Missed video call") && largeIcon != null) {
                        saveBitmap(largeIcon, title.trim());
                    }

                    if (title != null && !title.equals("")) {
                        // A title is inserted only on first sighting and only when it contains
                        // none of the listed system phrases.
                        if ((!history.hasOtherAppsTitle(title.trim())) && !(title.trim().contains("WhatsApp") || (title.trim().contains("Usb debugging connected")) || (title.trim().contains("Connected as a media device")) || (title.trim().contains("using battery")) || (title.trim().contains("chat heads")) || (title.trim().contains("Messenger is displaying over other apps")))) {
                            history.insertOtherAppsTitle(title.trim(), dateFormat.format(new Date()));
                        }
                    }

                } else {
                    // For a package that is not listed, only the date of an already stored title
                    // with this name is refreshed.
                    history.updateOtherAppsTitleDate(dateFormat.format(new Date()), title.trim());
                }

            } catch (Exception e) {
            }

            try {
                if (!pack.contains("com.whatsapp") && lockedAppsPrefs.getString("pkgName", "").contains(pack)) {


                    if (title != null && !title.equals("") && !title.trim().contains("WhatsApp")) {
                        // A message is stored only when it differs from the latest one saved for
                        // the title, so a repeated update of the same text is not stored twice.
                        if (!message.equals(history.getLatestOtherAppsMessage(title.trim()))) {
                            if (message != null) {
                                history.insertOtherAppsMessage(title.trim(), message.trim());
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }


    }

    /**
     * Normalises a WhatsApp notification's title and message in place, then stores icon, title and
     * message, and raises an alert for deleted messages. Each rewrite step below assumes the
     * earlier ones have already run.
     */
    private void handleNotification(StatusBarNotification sbn) {
        count = 0;
        if (sbn.getNotification().tickerText != null) {
            ticker = sbn.getNotification().tickerText.toString();
        }
        try {
            Log.e("WHATSDELETE_Package", sbn.getPackageName());
            Log.e("WHATSDELETE_Ticker", ticker);
            Log.e("WHATSDELETE_Title", title);
            Log.e("WHATSDELETE_Text", message);

        } catch (Exception e) {
            // Log rejects a null title or text; such notifications are skipped
            return;
        }

        chatHistoryPrefs = context.getSharedPreferences("chat_history", MODE_PRIVATE);
        historyChecked = chatHistoryPrefs.getBoolean("checked_1", true);


        if (title.endsWith(": \u200b")) {
            title = title.substring(0, title.length() - 3);
        }
        if (title.contains(": ")) {

            String[] split = title.split(": ");

            if (split.length > 0) {
                try {
                    String name = split[split.length - 1].trim();
                    title = title.replace(name, "").trim();
                    title = title.substring(0, title.length() - 1);
                    message = name.concat(":\u200b " + message.trim());
                } catch (Exception e) {
                }
            }
        }


        // A trailing count is removed: "Bob (3 messages)" splits to the last piece "3 messages)",
        // which is re-prefixed with "(" and removed, leaving "Bob " for the later trims.
        if (title.contains("(")) {
            String[] split = title.split("\\(");

            if (split.length > 0) {

                try {
                    String name = split[split.length - 1];
                    if (name.contains("messages")) {
                        name = "(" + name;
                        title = title.replace(name, "");
                    }
                } catch (Exception e) {
                }
            }
        }

        // For "Alice @ Family" the last piece "Family" becomes the title, and "Alice @ " minus its
        // last 3 characters gives "Alice", so the message becomes "Alice: hi".
        if (title.contains("@")) {
            String[] split = title.split("@");
            if (split.length > 0) {

                try {
                    String name = split[split.length - 1].trim();

                    String oldTitle = title.replace(name, "");
                    oldTitle = oldTitle.substring(0, oldTitle.length() - 3);
                    title = name;
                    message = oldTitle.concat(": " + message.trim());
                } catch (Exception e) {
                }
            }
        }

        try {
            if (!(title == null || title.equals("")))
                if (largeIcon != null) {
                    // Only an exact text match with an icon present triggers the alert; a
                    // different wording or a missing icon posts nothing.
                    if (message.equals("This message was deleted")) {

                        showDeletedNotification(title, largeIcon, message);

                    }
                }
        } catch (Exception e) {
        }


        try {
            // Call notifications are left out so that their icons do not overwrite a chat's cached
            // icon.
            if (!(title == null || title.equals("") || title.equals("Missed voice call") || title.contains("Missed voice calls") || title.contains("Missed video call") || title.contains("missed calls")) && (largeIcon != null)) {

                saveBitmap(largeIcon, title.trim());
            }

            // Known titles always get their date refreshed; the filter on system titles applies
            // only when a new title is inserted.
            if ((!history.hasChatTitle(title.trim()))) {
                if (!(title.trim().contains("Deleting messages...") || (title.contains("WhatsApp")) || (title.contains("Missed voice calls")) || (title.equals("Missed voice call")) || (title.contains("Missed video call")) || (title.contains("calling")) || (title.contains("ringing")))) {
                    history.insertChatTitle(title.trim(), dateFormat.format(new Date()));
                }
            } else {
                history.updateChatTitleDate(dateFormat.format(new Date()), title.trim());
            }

        } catch (Exception e) {
        }

        try {
            if (!(title == null || title.equals(""))) {
                if (!message.equals(history.getLatestChatMessage(title.trim()))) {


                    // Summary and call texts are left out so that only real chat lines reach the
                    // message table.
                    if (!(message == null || message.contains("Checking for new messages") || message.contains("new messages") || message.contains("Missed voice call") || title.contains("Missed calls") || message.contains("messages from"))) {

                        history.insertChatMessage(title.trim(), message.trim());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    /**
     * Writes the bitmap as a PNG named after the title into the cache folder; for PNG the quality
     * value 100 is ignored.
     */
    private void saveBitmap(Bitmap imageBitmap, String name) {
        File pictureFile = getImageFile(name.trim());
        if (pictureFile == null) {
            Log.d(ImageMatrixTouchHandler.TAG, "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(ImageMatrixTouchHandler.TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(ImageMatrixTouchHandler.TAG, "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Returns null when the cache folder cannot be created or when the name would place the file
     * outside it; otherwise it records the file in savedFile.
     */
    private File getImageFile(String name) {

        File dir = StoragePaths.cacheFolder;

        if (!(dir.exists() || dir.mkdirs())) {
            return null;
        }

        File candidate = new File(StoragePaths.cacheFolder.getPath() + File.separator + name.trim() + ".png");
        // Titles come from other apps' notifications, so a name containing path segments such as
        // "../x" could resolve outside the folder, and this check refuses it.
        if (!isInsideFolder(candidate, dir)) {
            return null;
        }
        savedFile = candidate;
        return savedFile;
    }

    /**
     * The added separator stops a sibling such as ".cache2/x" from passing as inside ".cache"; any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File file, File folder) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void sendUserActionBroadcast() {

        Log.e("BC_", "SENT");
        // A bare broadcast with no extras; receivers learn only that a WhatsApp notification was
        // handled.
        Intent intent = new Intent("the.hexcoders.whatsdeletf.USER_ACTION");
        sendBroadcast(intent);


    }

    private void showDeletedNotification(String title, Bitmap largeIcon, String message) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the channel is created once and reused, and later calls find it
            // already present.
            if (notificationManager.getNotificationChannel("foreground_channel_id_whats_delete") == null) {
                CharSequence name = getString(R.string.text_value_radio_notification);

                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("foreground_channel_id_whats_delete", name, importance);
                notificationChannel.enableVibration(false);

                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Intent intent = new Intent(NotiService_Sticky.this, OpenSingleChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("title", title.trim());
        // This path must match the name saveBitmap writes, the cache folder plus the trimmed title
        // plus ".png".
        intent.putExtra("user_icon", Environment.getExternalStorageDirectory() + "/Android/data/the.sampledev.whatsdeletf/.cache/" + title.trim() + ".png");
        intent.putExtra("Check_Back", true);

        // With request code 0 and FLAG_UPDATE_CURRENT one PendingIntent is shared, so each new
        // alert replaces the extras of the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(NotiService_Sticky.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder fNotificationCompatBuilderWithoutSound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fNotificationCompatBuilderWithoutSound = new NotificationCompat.Builder(this, "foreground_channel_id_whats_delete");
        } else {
            fNotificationCompatBuilderWithoutSound = new NotificationCompat.Builder(this);
        }

        // The large icon is set only above KitKat, and a different small icon is used below that.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

            fNotificationCompatBuilderWithoutSound.setContentTitle(title)
                    .setContentText("Click here to see deleted message")
                    .setSmallIcon(R.drawable.svg_logo)
                    .setLargeIcon(largeIcon).setAutoCancel(true);

        } else {
            fNotificationCompatBuilderWithoutSound.setContentTitle(title)
                    .setContentText("Click here to see deleted message")
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.logo);
        }
        fNotificationCompatBuilderWithoutSound.setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);


        if (notificationManager != null) {
            try {
                // A fixed id means each new deleted-message alert replaces the last one instead of
                // stacking.
                notificationManager.notify(84000997,
                        fNotificationCompatBuilderWithoutSound.build());
            } catch (Exception e) {

            }
        }
    }

}

/*
 * Drives the sticky notification listener with hand-built StatusBarNotifications, then reads back
 * what it left in MessageDatabase, which avatar PNGs appeared under StoragePaths.cacheFolder,
 * which broadcasts went out and which alerts NotificationManager holds. The package list saved in
 * the "lockedApps" preferences decides whether a post goes to the chat tables, to the other-apps
 * tables or nowhere, so a test sets that list before it posts. Posts call onNotificationPosted
 * directly, so the service's work is finished by the time the assertions run.
 */
package com.brarifen.NotiService;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.LClasses.StoragePaths;
import com.brarifen.database.MessageDatabase;
import com.brarifen.database.MessageEntry;
import com.brarifen.database.TitleEntry;
import com.wamrr.whatdelete.messagebackup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotiServiceJobsTest {

    Application app;
    NotiService_Sticky service;
    MessageDatabase db;

    @Before
    public void setUp() {
        // Storage must read as mounted before the service is built, since the avatar checks look
        // for PNG files on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The default package is chosen before the service exists. Tests that need another choice
        // overwrite it later, and the service still follows the new value, as
        // whatsAppIsIgnoredWhileNotChosen shows.
        choose("com.whatsapp");
        service = Robolectric.buildService(NotiService_Sticky.class).create().get();
        db = new MessageDatabase(app);
    }

    void choose(String pkgName) {
        // Keeps the chosen packages as one string under "pkgName", with several joined by commas
        // as in the other-apps test. commit() writes synchronously, so the very next post already
        // sees the new choice.
        app.getSharedPreferences("lockedApps", 0).edit().putString("pkgName", pkgName).commit();
    }

    void post(String pkg, String title, String text, boolean withIcon) {
        // Only the title, the text and an optional 8×8 large icon vary. The large icon decides
        // whether an avatar PNG is written: Erin, posted without one, gets no Erin.png.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "chats")
                .setSmallIcon(R.drawable.logo).setContentTitle(title).setContentText(text);
        if (withIcon) {
            builder.setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        Notification n = builder.build();
        // The package serves as both package and op package, with id 1 and no tag. The post time
        // is now, which the other-apps test compares with the stored date.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    List<String> titles(List<TitleEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (TitleEntry entry : entries) titles.add(entry.getTitle());
        return titles;
    }

    List<String> texts(List<MessageEntry> entries) {
        List<String> texts = new ArrayList<>();
        for (MessageEntry entry : entries) texts.add(entry.getText());
        return texts;
    }

    @Test
    public void whatsAppMessageIsStoredWithAvatarAndAnnounced() {
        post("com.whatsapp", "Alice", "Hi there", true);
        post("com.whatsapp", "Alice", "How are you?", true);

        assertEquals(titles(db.getChatTitles()).toString(), "[Alice]");
        assertEquals(texts(db.getChatMessages("Alice")).toString(), "[Hi there, How are you?]");
        assertTrue(new File(StoragePaths.cacheFolder, "Alice.png").exists());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked, so earlier broadcasts sent for the same posts
        // don't affect the result.
        assertEquals("the.hexcoders.whatsdeletf.USER_ACTION", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void whatsAppIsIgnoredWhileNotChosen() {
        choose("org.telegram.messenger");
        post("com.whatsapp", "Alice", "Hi there", true);

        assertTrue(db.getChatTitles().isEmpty());
        assertTrue(db.getChatMessages("Alice").isEmpty());
    }

    @Test
    public void otherChosenAppIsStoredWithPostTimeAndUnchosenAppStoresNothing() {
        // With both packages chosen, the second one's posts go to the other-apps tables, while a
        // package outside the list stores nothing.
        choose("com.whatsapp,org.telegram.messenger");
        // The phone's clock reads about half past twelve, noon, when the service starts.
        TimeZone zone = TimeZone.getDefault();
        // Picks a GMT offset that puts local time at 12:30. The minute of the UTC day is
        // currentTimeMillis/60000 % 1440 and 750 is 12*60+30, so offset + minute ≡ 750 (mod 1440);
        // adding 1440 keeps the value positive before the final %. Example: at 03:00 UTC the
        // minute is 180, so the offset is (750-180+1440)%1440 = 570, which is +09:30.
        int offset = (int) ((750 - System.currentTimeMillis() / 60000 % 1440 + 1440) % 1440);
        // An offset above twelve hours becomes its negative twin, which keeps the range at
        // -719..720. At 16:40 UTC (minute 1000) the raw offset 1190 becomes -250, GMT-04:10, and
        // 16:40 minus 4:10 is again 12:30.
        offset = offset > 720 ? offset - 1440 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        try {
            service = Robolectric.buildService(NotiService_Sticky.class).create().get();
            // The service has been running for an hour when these arrive.
            ReflectionHelpers.setField(ReflectionHelpers.getField(service, "history"), "createdAt", new Date(System.currentTimeMillis() - 3600000));
            // This twelve-hour pattern with AM/PM has the same shape as the stored date. Starting
            // at 12:30 leaves half an hour before the hour changes, so " 12:" holds even on a slow
            // run. Reading the clock before and after the posts allows for one minute boundary
            // passing between them.
            SimpleDateFormat minutes = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
            String before = minutes.format(new Date());
            post("org.telegram.messenger", "Bob", "Hello", true);
            post("org.telegram.messenger", "Bob", "Are you there?", true);
            // Carol's post has no large icon and is still stored. The mail post comes from a
            // package outside the list and adds nothing under the same title.
            post("org.telegram.messenger", "Carol", "See you", false);
            post("com.example.mail", "Carol", "Your parcel is on its way", true);
            String after = minutes.format(new Date());

            assertEquals(titles(db.getOtherAppsTitles()).toString(), "[Bob, Carol]");
            assertEquals(texts(db.getOtherAppsMessages("Bob")).toString(), "[Hello, Are you there?]");
            assertEquals(texts(db.getOtherAppsMessages("Carol")).toString(), "[See you]");
            assertTrue(db.getChatTitles().isEmpty());
            assertTrue(new File(StoragePaths.cacheFolder, "Bob.png").exists());
            String stored = db.getOtherAppsMessages("Bob").get(0).getDate();
            assertTrue(stored, stored.contains(" 12:") && (stored.equals(before) || stored.equals(after)));

            // A notification with a title but no text stores no message under that title.
            post("org.telegram.messenger", "Dan", null, false);
            assertTrue(db.getOtherAppsMessages("Dan").isEmpty());
        } finally {
            // Restoring the default zone keeps later tests in the same JVM off the shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void deletedMessagePostsAlertThatOpensTheChat() {
        post("com.whatsapp", "Alice", "See you at 5", true);
        // With a large icon and an earlier message in the chat, this deletion notice raises an
        // alert. The same text without an icon in the last test raises none.
        post("com.whatsapp", "Alice", "This message was deleted", true);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("foreground_channel_id_whats_delete"));
        Notification alert = shadowOf(manager).getNotification(84000997);
        assertEquals("Alice", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The saved Intent is what a tap on the alert would start: the single-chat screen, with
        // the avatar path and Check_Back in its extras.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(OpenSingleChatActivity.class.getName(), open.getComponent().getClassName());
        // StoragePaths keeps the first test's storage folder; the alert builds its path from this test's.
        String avatar = new File(StoragePaths.cacheFolder, "Alice.png").getPath()
                .replace(StoragePaths.rootFolder.getParent(), Environment.getExternalStorageDirectory().getPath());
        assertEquals(avatar, open.getStringExtra("user_icon"));
        assertTrue(open.getBooleanExtra("Check_Back", false));

        OpenSingleChatActivity chat = Robolectric.buildActivity(OpenSingleChatActivity.class, open).setup().get();
        assertEquals("Alice", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void groupTitlesAreRewrittenToTheChatName() {
        post("com.whatsapp", "Family: Alice", "Dinner at 8", true);
        post("com.whatsapp", "Bob @ Friends", "Match tonight", true);
        post("com.whatsapp", "Family (3 messages): Carol", "On my way", true);

        assertEquals(titles(db.getChatTitles()).toString(), "[Family, Friends]");
        assertEquals(texts(db.getChatMessages("Family")).toString(), "[Alice:\u200b Dinner at 8, Carol:\u200b On my way]");
        assertEquals(texts(db.getChatMessages("Friends")).toString(), "[Bob: Match tonight]");
    }

    @Test
    public void repeatsSummariesCallsAndIconlessDeletionsAreFiltered() {
        // None of these five posts has a large icon. The second "Hi there" is a repeat and is
        // dropped, "3 new messages" is dropped, the deletion notice is stored as an ordinary
        // message, and the missed-call title stores nothing.
        post("com.whatsapp", "Erin", "Hi there", false);
        post("com.whatsapp", "Erin", "Hi there", false);
        post("com.whatsapp", "Erin", "3 new messages", false);
        post("com.whatsapp", "Erin", "This message was deleted", false);
        post("com.whatsapp", "Missed voice call", "Dave", false);

        assertEquals(titles(db.getChatTitles()).toString(), "[Erin]");
        assertEquals(texts(db.getChatMessages("Erin")).toString(), "[Hi there, This message was deleted]");
        assertFalse(new File(StoragePaths.cacheFolder, "Erin.png").exists());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The iconless deletion notice raised no alert, so the manager holds no notifications at
        // all.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}

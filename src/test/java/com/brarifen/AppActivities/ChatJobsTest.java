/*
 * Robolectric tests that drive the chat-title lists and the two single-chat screens with real
 * touches, menu actions and dialogs, against a MessageDatabase seeded in each test. setUp mounts
 * external storage, makes AsyncTask work run on the calling thread, and clears the static action
 * modes that the fragments keep between tests. The helpers build MainActivity, move to the Chats
 * page and one of its inner tabs, find rows, read their text and background colour, and send
 * synthetic down/up events. After each step they idle the main looper so posted work and list
 * refreshes finish before the assertions run.
 */
package com.brarifen.AppActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarifen.LClasses.StoragePaths;
import com.brarifen.MainActivity;
import com.brarifen.database.MessageDatabase;
import com.brarifen.fragments.ChatListFragment;
import com.brarifen.fragments.ChatsFragment;
import com.brarifen.fragments.TabbedFragment;
import com.wamrr.whatdelete.messagebackup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two chat lists (Chats page of MainActivity) and the two chat screens, used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * The background colour a selected row is expected to have, compared with the row's
     * ColorDrawable colour.
     */
    static final int SELECTED = 0xFFB2DFDB;
    MessageDatabase db;
    MainActivity main;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runnable::run runs each background task on the calling thread, so list loads have
        // finished by the time idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = new MessageDatabase(RuntimeEnvironment.getApplication());
        // These fields are static and survive from one test to the next in the same JVM, so a
        // leftover mode could change titles and selection counts.
        ChatsFragment.actionMode = null;
        ChatListFragment.actionMode = null;
    }

    /**
     * Seeds two chats, giving the second the later title date and two messages each. Only the
     * second gets an avatar file, so the first one falls back to the logo drawable.
     */
    void seedWhatsApp() throws Exception {
        db.insertChatTitle("Alice", "2024-05-01 10:00:00.000");
        db.insertChatMessage("Alice", "Hi Bob");
        db.insertChatMessage("Alice", "See you at 5");
        db.insertChatTitle("Bob", "2024-05-02 09:00:00.000");
        db.insertChatMessage("Bob", "Lunch?");
        db.insertChatMessage("Bob", "At noon");
        avatar("Bob");
    }

    /**
     * Same pattern for the other-apps tables: the second title is newer, and only it has an
     * avatar.
     */
    void seedOthers() throws Exception {
        db.insertOtherAppsTitle("Carol", "2024-05-03 08:00:00.000");
        db.insertOtherAppsMessage("Carol", "Invoice sent");
        db.insertOtherAppsMessage("Carol", "Paid?");
        db.insertOtherAppsTitle("Dave", "2024-05-04 08:00:00.000");
        db.insertOtherAppsMessage("Dave", "Ping");
        avatar("Dave");
    }

    void avatar(String title) throws Exception {
        StoragePaths.cacheFolder.mkdirs();
        File png = new File(StoragePaths.cacheFolder, title + ".png");
        FileOutputStream out = new FileOutputStream(png);
        // Any valid PNG will do; an 8x8 bitmap is enough for the avatar to decode into a drawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    static void idle() {
        // Runs everything posted to the main looper, including delayed messages, up to half a
        // second ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens MainActivity's "Chats" page and the given tab (0 WhatsApp, 1 Others). */
    <T extends Fragment> T chatsTab(Class<T> type, int tab) {
        // setup() moves the activity through create, start, resume and visible, so the pager has
        // created its pages.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 2 is the Chats page in MainActivity's page order.
        MainActivity.viewPager.setCurrentItem(2);
        idle();
        // Switches the inner pager of the Chats page; tab 0 shows ChatsFragment and tab 1 shows
        // ChatListFragment.
        TabbedFragment.pager.setCurrentItem(tab);
        idle();
        return shownTab(type);
    }

    <T extends Fragment> T shownTab(Class<T> type) {
        // The inner lists are child fragments of the TabbedFragment page, so they are found
        // through its child manager. An AssertionError means that tab was never created.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof TabbedFragment) {
                for (Fragment child : page.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(child)) return type.cast(child);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View row(RecyclerView list, int position) {
        // Only rows that have been laid out have a view holder. An off-screen position returns
        // null here and fails on .itemView.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> shown(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Collects texts in adapter order, so the list checks below also check the order rows
            // appear in.
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static int background(RecyclerView list, int position) {
        // Works because row backgrounds are set with setBackgroundColor, which installs a
        // ColorDrawable.
        return ((ColorDrawable) row(list, position).getBackground()).getColor();
    }

    static void touch(RecyclerView list, int position, boolean longPress) {
        View row = row(list, position);
        // The centre of the row in the list's coordinates, since the events are sent to the list
        // itself.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down and up share one downTime. For a long press, the looper is advanced past the
        // long-press timeout before the up event, so GestureDetector's delayed message fires
        // first; a 500 ms timeout means idling 600 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        // For a short touch, this up event completes a single tap, which the list's touch listener
        // reports as a click.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps an action mode item; for delete, answers the question with the given button. */
    static void action(ActionMode mode, int itemId, int answer) {
        // performIdentifierAction runs the item's handler as if the user had tapped it in the
        // action bar.
        mode.getMenu().performIdentifierAction(itemId, 0);
        if (itemId == R.id.delete) {
            // Delete always asks first. The question text is checked exactly, and answer must be a
            // dialog button constant such as BUTTON_POSITIVE; for select_all it is ignored.
            AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Are you sure you to erase chat ?", shadowOf(question).getMessage().toString());
            question.getButton(answer).performClick();
        }
        idle();
    }

    static RecyclerView list(Activity chat) {
        // Both chat screens use this list id, so one helper serves both.
        return (RecyclerView) chat.findViewById(R.id.rw_Chat_List);
    }

    /**
     * The dateless chat is inserted before the others, so its position at the end comes from
     * sorting, not from insertion order.
     */
    @Test
    public void whatsAppListShowsChatsNewestFirstAndTapOpensChat() throws Exception {
        db.insertChatTitle("Zed", null);
        seedWhatsApp();
        ChatsFragment chats = chatsTab(ChatsFragment.class, 0);
        RecyclerView list = (RecyclerView) chats.getView().findViewById(R.id.rw_chat_titles);

        // A chat without a date comes after the dated ones.
        assertEquals(Arrays.asList("Bob", "Alice", "Zed"), shown(list, R.id.tv_chat_name));
        // Each row shows its chat's newest message; the chat with no messages shows an empty
        // string.
        assertEquals(Arrays.asList("At noon", "See you at 5", ""), shown(list, R.id.tv_last_message));
        assertEquals(View.GONE, chats.getView().findViewById(R.id.hide_layout).getVisibility());
        ImageView bobAvatar = (ImageView) row(list, 0).findViewById(R.id.iv_circle);
        // The avatar is decoded off the main thread, so this polls up to 200 times, about a second
        // of sleeping plus idling, until the image appears.
        for (int i = 0; i < 200 && bobAvatar.getDrawable() == null; i++) {
            idle();
            Thread.sleep(5);
        }
        assertNotNull(bobAvatar.getDrawable());

        touch(list, 0, false);
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // launch.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenSingleChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Bob", open.getStringExtra("title"));
        assertEquals(new File(StoragePaths.cacheFolder, "Bob.png").getAbsolutePath(), open.getStringExtra("user_icon"));
        touch(list, 1, false);
        assertEquals(R.drawable.logo, shadowOf(main).getNextStartedActivity().getIntExtra("user_icon", -1));

        // A row recycled from Alice to Bob keeps Bob's text when Alice's lookup ends last.
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are now queued instead of run. Entry 0 belongs to the bind at position 1 and
        // entry 1 to the bind at position 0, so running entry 1 first makes the stale result
        // arrive last.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // Binding one holder to two positions in a row imitates recycling without scrolling.
        list.getAdapter().bindViewHolder(holder, 1);
        list.getAdapter().bindViewHolder(holder, 0);
        lookups.get(1).run();
        lookups.get(0).run();
        idle();
        assertEquals("At noon", ((TextView) holder.itemView.findViewById(R.id.tv_last_message)).getText().toString());
    }

    /**
     * Long-pressing the second row starts action mode with a count of 1; select_all raises it to
     * 2; confirming delete closes the mode, empties both tables and shows the empty view.
     */
    @Test
    public void whatsAppListSelectsAllAndErasesChosenChats() throws Exception {
        seedWhatsApp();
        ChatsFragment chats = chatsTab(ChatsFragment.class, 0);
        RecyclerView list = (RecyclerView) chats.getView().findViewById(R.id.rw_chat_titles);

        touch(list, 1, true);
        assertEquals("1", ChatsFragment.actionMode.getTitle().toString());
        assertEquals(SELECTED, background(list, 1));
        action(ChatsFragment.actionMode, R.id.select_all, 0);
        assertEquals("2", ChatsFragment.actionMode.getTitle().toString());
        action(ChatsFragment.actionMode, R.id.delete, AlertDialog.BUTTON_POSITIVE);

        assertNull(ChatsFragment.actionMode);
        assertTrue(db.getChatTitles().isEmpty());
        assertEquals(0, db.countChatMessages("Alice") + db.countChatMessages("Bob"));
        assertEquals(View.VISIBLE, chats.getView().findViewById(R.id.hide_layout).getVisibility());
    }

    @Test
    public void othersListShowsChatsAndTapOpensOtherChat() throws Exception {
        seedOthers();
        ChatListFragment others = chatsTab(ChatListFragment.class, 1);
        RecyclerView list = (RecyclerView) others.getView().findViewById(R.id.rw_chat_titles);

        // Ordered by title date, newest first, as in the first tab.
        assertEquals(Arrays.asList("Dave", "Carol"), shown(list, R.id.tv_chat_name));
        touch(list, 0, false);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenSingleChatActivityOther.class.getName(), open.getComponent().getClassName());
        assertEquals("Dave", open.getStringExtra("title"));
        assertEquals(new File(StoragePaths.cacheFolder, "Dave.png").getAbsolutePath(), open.getStringExtra("user_icon"));

        // Long-press then delete removes only the older chat, its row and its messages.
        touch(list, 1, true);
        assertEquals("1", ChatListFragment.actionMode.getTitle().toString());
        action(ChatListFragment.actionMode, R.id.delete, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Dave"), shown(list, R.id.tv_chat_name));
        assertEquals(0, db.countOtherAppsMessages("Carol"));
    }

    /**
     * With no data, both tabs show their empty view.
     */
    @Test
    public void emptyListsShowTheirEmptyViewAndListenOnceAfterComingBack() {
        ChatsFragment chats = chatsTab(ChatsFragment.class, 0);
        assertEquals(View.VISIBLE, chats.getView().findViewById(R.id.hide_layout).getVisibility());
        TabbedFragment.pager.setCurrentItem(1);
        idle();
        ChatListFragment others = shownTab(ChatListFragment.class);
        assertEquals(View.VISIBLE, others.getView().findViewById(R.id.hide_layout).getVisibility());

        // Leaving the Chats page for a far one and coming back makes both lists anew.
        MainActivity.viewPager.setCurrentItem(6, false);
        idle();
        MainActivity.viewPager.setCurrentItem(2, false);
        idle();
        // Each of the two broadcast actions must have exactly one receiver, so the recreated lists
        // did not leave their earlier receivers registered.
        for (String action : new String[]{"the.hexcoders.whatsdeletf.USER_ACTION", "the.hexcoders.whatsdeletf.USER_ACTION_OTHER"}) {
            assertEquals(action, 1, shadowOf(main.getApplication()).getReceiversForIntent(new Intent(action)).size());
        }
    }

    /**
     * Passes the logo as an int icon extra, plus the Check_Back flag that decides what back does.
     */
    OpenSingleChatActivity openWhatsAppChat(String title, boolean checkBack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenSingleChatActivity.class)
                .putExtra("title", title).putExtra("user_icon", R.drawable.logo).putExtra("Check_Back", checkBack);
        OpenSingleChatActivity chat = Robolectric.buildActivity(OpenSingleChatActivity.class, intent).setup().get();
        idle();
        return chat;
    }

    /**
     * The tall screen qualifier lets all six rows be laid out, which row() needs.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void whatsAppChatShowsMessagesNewestFirstAndMediaMarksOpenTheirPages() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        db.insertChatTitle("Alice", "2024-05-01 10:00:00.000");
        // One text per media mark plus plain text, inserted oldest first, so the plain text ends
        // up in the top row.
        List<String> texts = Arrays.asList("\uD83D\uDCF7 Photo", "\uD83C\uDFA5 Video", "\uD83C\uDFA4 Voice message",
                "\uD83D\uDCC4 Report.pdf", "\uD83C\uDFB5 Song.mp3", "Hello");
        for (String text : texts) db.insertChatMessage("Alice", text);
        OpenSingleChatActivity chat = openWhatsAppChat("Alice", false);
        RecyclerView list = list(chat);

        assertEquals("Alice", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(Arrays.asList("Hello", "\uD83C\uDFB5 Song.mp3", "\uD83D\uDCC4 Report.pdf",
                "\uD83C\uDFA4 Voice message", "\uD83C\uDFA5 Video", "\uD83D\uDCF7 Photo"), shown(list, R.id.tv_message));
        // The top row shows the date of the sixth, last inserted, message, which confirms the
        // reversed order.
        assertEquals(db.getChatMessages("Alice").get(5).getDate(), shown(list, R.id.tv_message_date).get(0));

        // The expected main page after tapping each row: the plain text at row 0 stays on page 2,
        // while the marked rows lead to 5, 6, 4, 1 and 0 (Audio, Documents, Voice, Videos,
        // Images).
        int[] pages = {2, 5, 6, 4, 1, 0};
        for (int position = 0; position < pages.length; position++) {
            // Resetting to Chats before each tap means a row that does not move the pager reads as
            // 2.
            MainActivity.viewPager.setCurrentItem(2);
            touch(list, position, false);
            assertEquals(pages[position], MainActivity.viewPager.getCurrentItem());
        }
    }

    @Test
    public void whatsAppChatSelectsAndDeletesMessages() {
        db.insertChatTitle("Alice", "2024-05-01 10:00:00.000");
        for (String text : Arrays.asList("one", "two", "three")) db.insertChatMessage("Alice", text);
        OpenSingleChatActivity chat = openWhatsAppChat("Alice", false);
        RecyclerView list = list(chat);

        // Long-pressing row 0 selects "three", and tapping row 2 adds "one", giving a count of 2.
        // Tapping row 2 again removes it, so only "three" is deleted.
        touch(list, 0, true);
        touch(list, 2, false);
        assertEquals("2", chat.actionMode.getTitle().toString());
        assertEquals(SELECTED, background(list, 2));
        touch(list, 2, false);
        assertEquals("1", chat.actionMode.getTitle().toString());
        action(chat.actionMode, R.id.delete, AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("two", "one"), shown(list, R.id.tv_message));
        // Messages remain, so the screen stays open.
        assertFalse(chat.isFinishing());
        touch(list, 0, true);
        action(chat.actionMode, R.id.select_all, 0);
        assertEquals("2", chat.actionMode.getTitle().toString());
        // After select_all on the two remaining rows, both rows are selected; row 1 is checked as
        // an example.
        assertEquals(SELECTED, background(list, 1));
    }

    @Test
    public void deletingLastWhatsAppMessageErasesChatClosesScreenAndReloadsList() throws Exception {
        seedWhatsApp();
        ChatsFragment chats = chatsTab(ChatsFragment.class, 0);
        // The list fragment stays alive under the chat screen, so after the chat's last message is
        // deleted, the list can be checked to have reloaded without that chat.
        OpenSingleChatActivity chat = openWhatsAppChat("Alice", false);

        touch(list(chat), 0, true);
        action(chat.actionMode, R.id.select_all, 0);
        action(chat.actionMode, R.id.delete, AlertDialog.BUTTON_POSITIVE);

        assertTrue(chat.isFinishing());
        assertFalse(db.hasChatTitle("Alice"));
        RecyclerView list = (RecyclerView) chats.getView().findViewById(R.id.rw_chat_titles);
        assertEquals(Arrays.asList("Bob"), shown(list, R.id.tv_chat_name));
    }

    @Test
    public void backBarCountsOnePressOrReopensSplashFromAlert() {
        db.insertChatTitle("Alice", "2024-05-01 10:00:00.000");
        db.insertChatMessage("Alice", "This message was deleted");
        OpenSingleChatActivity plain = openWhatsAppChat("Alice", false);
        // Without Check_Back, back closes the screen and counts one press in the "first_ad"
        // preferences under "Value".
        plain.findViewById(R.id.rl_back).performClick();
        assertTrue(plain.isFinishing());
        assertEquals(1, plain.getSharedPreferences("first_ad", 0).getInt("Value", 0));

        OpenSingleChatActivity chat = openWhatsAppChat("Alice", true);

        // With Check_Back set, back closes the screen and starts SplashActivity.
        chat.findViewById(R.id.rl_back).performClick();
        assertTrue(chat.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherChatSelectsAndDeletesMessagesAndLastDeletionReloadsOthersList() throws Exception {
        seedOthers();
        // A third message makes the newest row "Thanks", so the rows are checked in reverse
        // insertion order.
        db.insertOtherAppsMessage("Carol", "Thanks");
        ChatListFragment others = chatsTab(ChatListFragment.class, 1);
        Intent intent = new Intent(main, OpenSingleChatActivityOther.class).putExtra("title", "Carol");
        OpenSingleChatActivityOther chat = Robolectric.buildActivity(OpenSingleChatActivityOther.class, intent).setup().get();
        idle();
        RecyclerView list = list(chat);
        assertEquals(Arrays.asList("Thanks", "Paid?", "Invoice sent"), shown(list, R.id.tv_message));

        // Long-pressing row 0 and tapping row 1 selects the two newest messages, leaving "Invoice
        // sent" after the delete.
        touch(list, 0, true);
        touch(list, 1, false);
        assertEquals("2", chat.actionMode.getTitle().toString());
        action(chat.actionMode, R.id.delete, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Invoice sent"), shown(list, R.id.tv_message));
        assertFalse(chat.isFinishing());

        touch(list, 0, true);
        action(chat.actionMode, R.id.select_all, 0);
        action(chat.actionMode, R.id.delete, AlertDialog.BUTTON_POSITIVE);
        assertTrue(chat.isFinishing());
        assertFalse(db.hasOtherAppsTitle("Carol"));
        RecyclerView titles = (RecyclerView) others.getView().findViewById(R.id.rw_chat_titles);
        assertEquals(Arrays.asList("Dave"), shown(titles, R.id.tv_chat_name));
    }
}

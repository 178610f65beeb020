/*
 * Walks the launch flow as a user would, under Robolectric. SplashActivity picks onboarding or the
 * main screen after its timer, StartupScreenActivity steps through battery, storage and
 * notification-access pages, AppListActivity records the chosen packages, MainActivity shows its
 * tabs and creates folders, and SettingActivity saves toggles and clears the message tables.
 * System state is set through shadows before each activity is built, because the screens read it
 * when they start or resume: granted permissions, the enabled_notification_listeners secure
 * setting, battery exemption and resolvable launcher apps. Started screens are taken off the
 * shadow's queue one per call, dialogs are answered through the latest ShadowAlertDialog, and
 * StartupScreenActivity.pager and MainActivity.viewPager are static fields read to see the current
 * page.
 */
package com.brarifen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.brarifen.AppActivities.AppListActivity;
import com.brarifen.AppActivities.SettingActivity;
import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.LClasses.StoragePaths;
import com.brarifen.NotiService.NotiService_Sticky;
import com.brarifen.database.MessageDatabase;
import com.brarifen.fragments.AudioFilesFragment;
import com.brarifen.fragments.BatteryOptimizationFragment;
import com.brarifen.fragments.DocumentFragment;
import com.brarifen.fragments.ImageGridFragment;
import com.brarifen.fragments.MediaGridFragment;
import com.brarifen.fragments.NotificationAccessFragment;
import com.brarifen.fragments.StatusFragment;
import com.brarifen.fragments.StoragePermissionFragment;
import com.brarifen.fragments.TabbedFragment;
import com.brarifen.fragments.VoiceNotesFragment;
import com.wamrr.whatdelete.messagebackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: launch, onboarding, app choice, main screen and settings, started as a user does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs everything already posted to the main looper. Dialog clicks and fragment switches only
     * take effect after it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String started(Activity activity) {
        // Takes one intent off the shadow's started-activity queue, so a second call looks at the
        // next launch.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void enableListener() {
        // The value is the flattened component of NotiService_Sticky under the secure key that
        // lists enabled notification listeners, so access checks for that service see it as
        // granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotiService_Sticky.class).flattenToString());
    }

    /** Runs the splash as the launcher does and returns the one screen it opened ~4 s later. */
    private String splashTarget() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the clock 4100 ms moves it past the splash delay, so its posted launch runs. A
        // second poll returning null shows exactly one screen was opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNull("only one screen is opened", shadowOf(splash).getNextStartedActivity());
        return next.getComponent().getClassName();
    }

    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        // Every fragment the manager holds is searched, not only the current page. This lets Next
        // be pressed on a neighbouring page the pager keeps attached but is not showing.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static void next(Fragment page) {
        page.getView().findViewById(R.id.btn_next).performClick();
    }

    private static void clickDialog(int which) {
        // which is one of the AlertDialog.BUTTON_ constants. The idle afterwards lets the click's
        // effects run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Delivers the permission answer the way the system does (which also ends the pending request). */
    private static void answer(Activity activity, ShadowActivity.PermissionsRequest request, int result) {
        // A result of 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. The results array holds
        // two copies because the storage request names two permissions (index 1 is write, as
        // checked below).
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        // This Activity method is not public, so it is called reflectively. That routes the answer
        // into the activity's permission callback with the given request code.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void splashOpensOnboardingUntilBothGrantedThenMain() {
        // With neither storage nor listener access, the splash opens onboarding. Granting both
        // makes it open MainActivity.
        assertEquals(StartupScreenActivity.class.getName(), splashTarget());
        grantStorage();
        enableListener();
        assertEquals(MainActivity.class.getName(), splashTarget());

        // Back before the timer: the splash closes and opens nothing afterwards.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.get().onBackPressed();
        // The activity is taken through pause, stop and destroy before the timer fires. The null
        // afterwards shows the pending launch was dropped and not just delayed.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void batteryPageAsksForExemptionThenMovesOnWhenBackExempt() {
        ActivityController<StartupScreenActivity> c = Robolectric.buildActivity(StartupScreenActivity.class).setup();
        next(page(c.get(), BatteryOptimizationFragment.class));
        // Next on the battery page asks the system for an exemption for this package ("package:"
        // plus the package name) and stays on page 0 until it is granted.
        Intent asked = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        assertEquals(0, StartupScreenActivity.pager.getCurrentItem());

        // Denied once: back on the page it asks again, and the answer after that still counts.
        c.pause().resume();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(c.get()).getNextStartedActivity().getAction());
        assertEquals(0, StartupScreenActivity.pager.getCurrentItem());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        c.pause().resume();
        assertEquals(1, StartupScreenActivity.pager.getCurrentItem());
    }

    @Test
    public void onboardingWithoutSettingsScreensMovesOnOrTellsWhatToDo() {
        // With checkActivities on, starting an intent that nothing resolves fails as it would on a
        // device without those settings screens. The battery page then simply moves on, and the
        // notification page shows a toast instead.
        shadowOf(app).checkActivities(true);
        StartupScreenActivity activity = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();
        next(page(activity, BatteryOptimizationFragment.class));
        assertEquals(1, StartupScreenActivity.pager.getCurrentItem());
        next(page(activity, NotificationAccessFragment.class));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Go to Settings and Grant the permission to use this feature.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePageRequestsPermissionAndMovesOnWhenGranted() {
        StartupScreenActivity activity = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();
        next(page(activity, StoragePermissionFragment.class));
        // The request's permission list has write at index 1, and the answer below reports both as
        // granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);

        grantStorage();
        answer(activity, request, 0);
        // Granted storage moves the pager to 2, after the battery and storage pages.
        assertEquals(2, StartupScreenActivity.pager.getCurrentItem());
    }

    @Test
    public void notificationPageSendsToSettingsThenOpensAppListWhenEnabled() {
        ActivityController<StartupScreenActivity> c = Robolectric.buildActivity(StartupScreenActivity.class).setup();
        next(page(c.get(), NotificationAccessFragment.class));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The positive dialog button sends the user to the notification-listener settings screen,
        // identified by this action string.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(c.get()).getNextStartedActivity().getAction());

        enableListener();
        // On resume with the listener enabled, onboarding opens AppListActivity with
        // From_Main_Activity set to 1000 and finishes itself.
        c.pause().resume();
        Intent appList = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), appList.getComponent().getClassName());
        assertEquals(1000, appList.getIntExtra("From_Main_Activity", 0));
        assertTrue(c.get().isFinishing());
    }

    private void installApp(String pkg, String label) {
        // Registers a launcher activity for pkg under the given label, so that a MAIN/LAUNCHER
        // query returns it. The label comes from nonLocalizedLabel.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    private static Switch switchOf(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows already laid out are children, and contentEquals compares the CharSequence
            // text without converting it.
            if (label.contentEquals(((TextView) row.findViewById(R.id.tv_app_name)).getText())) {
                return row.findViewById(R.id.switch_app);
            }
        }
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void appListSwitchesChooseTheRecordedPackages() {
        installApp("com.whatsapp", "WhatsApp");
        installApp("org.telegram.messenger", "Telegram");
        installApp("com.facebook.orca", "Messenger");
        SharedPreferences prefs = prefs("lockedApps");
        // pkgName in the lockedApps preferences holds the recorded packages. One package is stored
        // beforehand, so its switch must start checked.
        prefs.edit().putString("pkgName", "com.facebook.orca").commit();

        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class,
                new Intent(app, AppListActivity.class).putExtra("From_Main_Activity", 1000)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_apps);
        // A fixed 1080 by 1920 measure and layout makes the RecyclerView bind rows. Without it the
        // list has no children to find.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertTrue(switchOf(list, "Messenger").isChecked());
        assertFalse(switchOf(list, "WhatsApp").isChecked());

        // Turning two switches on and the stored one off must leave both new packages in pkgName
        // and drop the old one. The stored format is checked only by substring.
        switchOf(list, "WhatsApp").performClick();
        switchOf(list, "Telegram").performClick();
        switchOf(list, "Messenger").performClick();
        String chosen = prefs.getString("pkgName", "");
        assertTrue(chosen.contains("com.whatsapp") && chosen.contains("org.telegram.messenger"));
        assertFalse(chosen.contains("com.facebook.orca"));

        // Opened with From_Main_Activity set, back returns to MainActivity and finishes the list.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenShowsSevenPagesCreatesFoldersAndMenuOpensSettingsAndApps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage lets the folders be created, and running AsyncTask work inline makes
        // that work finish before the assertions below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        TabLayout tabs = activity.findViewById(R.id.tbl_main);
        String[] titles = {"Images", "Videos", "Chats", "Status", "Voice", "Audio", "Documents"};
        assertEquals(titles.length, tabs.getTabCount());
        Class<?>[] pages = {ImageGridFragment.class, MediaGridFragment.class, TabbedFragment.class, StatusFragment.class,
                VoiceNotesFragment.class, AudioFilesFragment.class, DocumentFragment.class};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            // Each tab is selected and the looper idled so its fragment is created. The
            // "android:switcher:<pager id>:<position>" tag is the one FragmentPagerAdapter gives
            // its pages.
            MainActivity.viewPager.setCurrentItem(i);
            idle();
            assertTrue(titles[i], pages[i].isInstance(activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.vp_main + ":" + i)));
        }
        // All nine StoragePaths folders must exist as directories once the main screen has
        // launched with storage granted.
        for (File folder : new File[]{StoragePaths.imagesFolder, StoragePaths.videosFolder, StoragePaths.documentsFolder,
                StoragePaths.audioFolder, StoragePaths.voiceNotesFolder, StoragePaths.statusFolder, StoragePaths.cacheFolder,
                StoragePaths.hiddenImagesFolder, StoragePaths.hiddenStatusFolder}) {
            assertTrue(folder.getPath(), folder.isDirectory());
        }

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), started(activity));
        shadowOf(activity).clickMenuItem(R.id.action_apps);
        Intent apps = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), apps.getComponent().getClassName());
        // The apps menu item must pass a non-zero From_Main_Activity extra, which is what makes
        // back from the list reopen MainActivity.
        assertTrue(apps.getIntExtra("From_Main_Activity", 0) != 0);
    }

    private static long rows(SQLiteDatabase db, String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void settingsTogglesClearAllHowItWorksAndUp() {
        // Video is stored as off while image is left unset, so the image switch shows the default
        // on state and video shows off.
        prefs("btnvideo").edit().putBoolean("checked2", false).commit();
        // One row goes into each of the five message tables, the deleted-message row inserted
        // directly with Title and Text columns, so clearing can be checked table by table.
        MessageDatabase store = new MessageDatabase(app);
        store.insertChatMessage("Ann", "hi");
        store.insertChatTitle("Ann", "01/01/2024 10:00 AM");
        store.insertOtherAppsTitle("Bob", "01/01/2024 10:00 AM");
        store.insertOtherAppsMessage("Bob", "yo");
        ContentValues deleted = new ContentValues();
        deleted.put("Title", "Ann");
        deleted.put("Text", "gone");
        store.getWritableDatabase().insert("DeleteMessage_Pro", null, deleted);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int on = activity.getResources().getColor(R.color.color_se_setting);
        int off = activity.getResources().getColor(R.color.color_unsetting);
        assertTrue(activity.imageSwitch.isChecked());
        assertEquals(on, ((TextView) activity.findViewById(R.id.tv_img)).getCurrentTextColor());
        assertFalse(activity.videoSwitch.isChecked());
        assertEquals(off, ((TextView) activity.findViewById(R.id.tv_vid)).getCurrentTextColor());

        // Switching image off saves false under btnimage/checked1 and recolours its label to the
        // off colour.
        activity.imageSwitch.performClick();
        assertFalse(prefs("btnimage").getBoolean("checked1", true));
        assertEquals(off, ((TextView) activity.findViewById(R.id.tv_img)).getCurrentTextColor());

        // Clear all asks first. OK must empty all five tables, read through a fresh
        // MessageDatabase, and show a toast.
        activity.findViewById(R.id.clear_all_messages).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        SQLiteDatabase db = new MessageDatabase(app).getReadableDatabase();
        for (String table : new String[]{"AllChat_Pro", "DeleteMessage_Pro", "ChatTitle_Pro", "Other_Apps_Title", "Other_Apps_Messages"}) {
            assertEquals(table, 0, rows(db, table));
        }
        assertEquals("All Chat Cleared", ShadowToast.getTextOfLatestToast());

        // The action_setting menu item opens the How it Works dialog, and home finishes the
        // screen.
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("How it Works?"));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    // Branches the jobs rest on.

    @Test
    public void splashNeedsBothStorageAndNotificationAccess() {
        // Storage alone is not enough. Enabling the listener while write storage is denied still
        // gives onboarding, so the splash needs both.
        grantStorage();
        assertEquals(StartupScreenActivity.class.getName(), splashTarget());
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        enableListener();
        assertEquals(StartupScreenActivity.class.getName(), splashTarget());
    }

    @Test
    public void onboardingNextMovesOnAtOnceWhenAlreadyAllowed() {
        // With every access already given, battery and storage Next move on without a request or a
        // started screen, and notification Next opens the app list without a dialog.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        grantStorage();
        enableListener();
        StartupScreenActivity activity = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();
        next(page(activity, BatteryOptimizationFragment.class));
        assertEquals(1, StartupScreenActivity.pager.getCurrentItem());
        next(page(activity, StoragePermissionFragment.class));
        assertEquals(2, StartupScreenActivity.pager.getCurrentItem());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
        next(page(activity, NotificationAccessFragment.class));
        assertEquals(AppListActivity.class.getName(), started(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storageDeniedAsksAgainWhenRationaleElseShowsSettingsToast() {
        StartupScreenActivity activity = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();
        next(page(activity, StoragePermissionFragment.class));
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // When a rationale should be shown, a denial makes a new request with no toast. Without a
        // rationale, a denial shows the settings toast, makes no new request and leaves the pager
        // on 0.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        answer(activity, first, -1);
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        answer(activity, second, -1);
        assertEquals("Go to Settings and Grant the permission to use this feature.", ShadowToast.getTextOfLatestToast());
        assertEquals(second, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, StartupScreenActivity.pager.getCurrentItem());

        // An interrupted request answers with empty lists: nothing changes.
        next(page(activity, StoragePermissionFragment.class));
        ShadowActivity.PermissionsRequest third = shadowOf(activity).getLastRequestedPermission();
        // Empty name and result arrays stand for an interrupted request. The test expects no new
        // request and no page change.
        Intent none = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[0])
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[0]);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, third.requestCode), ClassParameter.from(Intent.class, none));
        assertEquals(third, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, StartupScreenActivity.pager.getCurrentItem());
    }

    @Test
    public void backReopensMainOnlyWhenCameFromMain() {
        // From_Main_Activity 1 makes back open MainActivity. Without the extra, both screens only
        // finish and the list starts nothing.
        StartupScreenActivity fromMain = Robolectric.buildActivity(StartupScreenActivity.class,
                new Intent(app, StartupScreenActivity.class).putExtra("From_Main_Activity", 1)).setup().get();
        fromMain.onBackPressed();
        assertEquals(MainActivity.class.getName(), started(fromMain));
        assertTrue(fromMain.isFinishing());

        StartupScreenActivity plain = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();
        plain.onBackPressed();
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
        list.onBackPressed();
        assertTrue(plain.isFinishing() && list.isFinishing());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void settingsRestoreEachToggleAndSaveOnOnlyAfterOk() {
        // Six preference file and key pairs for the media and status toggles are stored as off.
        // The duplication and hidden-data switches have nothing stored and must also start off.
        String[][] stored = {{"btnimage", "checked1"}, {"btnvideo", "checked2"}, {"btnaudio", "checked3"},
                {"btndocument", "checked4"}, {"btnvoice", "checked5"}, {"btnstatus", "checked6"}};
        for (String[] s : stored) {
            prefs(s[0]).edit().putBoolean(s[1], false).commit();
        }
        new MessageDatabase(app).insertChatMessage("Ann", "hi");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (Switch s : new Switch[]{activity.imageSwitch, activity.videoSwitch, activity.audioSwitch, activity.documentSwitch,
                activity.voiceSwitch, activity.statusSwitch, activity.duplicationSwitch, activity.hiddenDataSwitch}) {
            assertFalse(s.isChecked());
        }

        SharedPreferences dup = prefs("btncheckbox");
        // The duplication switch saves nothing until the dialog's OK, which then stores checked7
        // as true.
        activity.duplicationSwitch.performClick();
        assertFalse(dup.contains("checked7"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dup.getBoolean("checked7", false));

        // For hidden data, the dialog stays open on back. Cancel leaves the switch off and
        // checked8 stored as false.
        activity.hiddenDataSwitch.performClick();
        // Back does not close the question, so the switch is never on while nothing is saved.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.hiddenDataSwitch.isChecked());
        assertFalse(prefs("btnhidedata").getBoolean("checked8", true));

        // Cancelling clear all must keep the single chat row inserted above.
        activity.findViewById(R.id.clear_all_messages).performClick();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, rows(new MessageDatabase(app).getReadableDatabase(), "AllChat_Pro"));
    }
}

/*
 * Hosts the seven saved-content pages behind a tab strip, plus an options menu that opens settings
 * or the app picker. onCreate first creates the app's folders through NotificationAccessFragment
 * and then attaches the pager adapter, which creates the first pages. The TabLayout takes one tab
 * per page and its title from getPageTitle, so getItem, getPageTitle and getCount must agree
 * position by position. The pager is static so other screens and tests can switch pages directly.
 */
package com.brarifen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.brarifen.AppActivities.AppListActivity;
import com.brarifen.AppActivities.SettingActivity;
import com.brarifen.fragments.AudioFilesFragment;
import com.brarifen.fragments.DocumentFragment;
import com.brarifen.fragments.ImageGridFragment;
import com.brarifen.fragments.MediaGridFragment;
import com.brarifen.fragments.NotificationAccessFragment;
import com.brarifen.fragments.StatusFragment;
import com.brarifen.fragments.TabbedFragment;
import com.brarifen.fragments.VoiceNotesFragment;
import com.wamrr.whatdelete.messagebackup.R;

/**
 * Main screen: seven tabs over a ViewPager. OpenSingleChatActivity moves the static pager to a
 * fixed page index, so the page order below must stay.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Each onCreate reassigns this field, so it always holds the pager of the most recently
     * created MainActivity.
     */
    @SuppressLint("StaticFieldLeak")
    public static ViewPager viewPager;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before the adapter is set on the next lines, which is when the first pages are
        // created.
        NotificationAccessFragment.createAppDirectories();

        viewPager = (ViewPager) findViewById(R.id.vp_main);
        tabLayout = (TabLayout) findViewById(R.id.tbl_main);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // Builds one tab per page, with labels from getPageTitle, and keeps tab selection and
        // swipes in sync.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                return true;
            case R.id.action_apps:
                // AppListActivity's back reopens MainActivity, so this one is finished first.
                Intent intent = new Intent(MainActivity.this, AppListActivity.class);
                // AppListActivity checks only that this value is nonzero.
                intent.putExtra("From_Main_Activity", 1000);
                finish();
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentPagerAdapter keeps each created fragment in the FragmentManager, so getItem runs
     * only the first time a position is needed.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ImageGridFragment();
                case 1:
                    return new MediaGridFragment();
                case 2:
                    return new TabbedFragment();
                case 3:
                    return new StatusFragment();
                case 4:
                    return new VoiceNotesFragment();
                case 5:
                    return new AudioFilesFragment();
                case 6:
                    return new DocumentFragment();
                default:
                    // Not reachable while getCount returns 7.
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getItem and getPageTitle. A larger value would
            // make getItem return null.
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Images";
                case 1:
                    return "Videos";
                case 2:
                    return "Chats";
                case 3:
                    return "Status";
                case 4:
                    return "Voice";
                case 5:
                    return "Audio";
                case 6:
                    return "Documents";
                default:
                    return null;
            }
        }
    }
}

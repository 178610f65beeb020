/*
 * Hosts a three-page ViewPager with battery optimisation, storage permission and notification
 * access fragments. The From_Main_Activity extra controls the back key: a nonzero value makes back
 * reopen MainActivity instead of leaving normally. A launch count is read from the
 * Check_Info_Startup preferences when the activity is created.
 */
package com.brarifen.AppActivities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Window;
import android.view.WindowManager;

import com.brarifen.MainActivity;
import com.brarifen.fragments.BatteryOptimizationFragment;
import com.brarifen.fragments.NotificationAccessFragment;
import com.brarifen.fragments.StoragePermissionFragment;
import com.wamrr.whatdelete.messagebackup.R;

public class StartupScreenActivity extends AppCompatActivity {
    /**
     * Colours the status bar on API 21 and above, where Window.setStatusBarColor exists. The
     * system-bar flag is needed for the colour to be drawn.
     */
    public void setStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    @SuppressLint("StaticFieldLeak")
    public static ViewPager pager;
    /**
     * Nonzero only when the activity is opened with a nonzero From_Main_Activity extra.
     * Bundle.getInt gives 0 when the key is absent.
     */
    int fromMain = 0;
    int launchCount;

    @Override
    public void onBackPressed() {


        // This activity is finished before MainActivity starts, so it is not left on the back
        // stack.
        if (fromMain != 0) {
            Intent mainIntent = new Intent(StartupScreenActivity.this, MainActivity.class);
            finish();
            startActivity(mainIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        try {
            setStatusBarColor();
        } catch (Exception ignored) {
        }

        setContentView(R.layout.activity_startup_screen);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            fromMain = extras.getInt("From_Main_Activity");
        }

        SharedPreferences launchCountPreferences = getSharedPreferences("Check_Info_Startup",
                MODE_PRIVATE);

        try {
            // Defaults to 0 when no count was stored.
            launchCount = launchCountPreferences.getInt("Count", 0);
        } catch (Exception e) {
        }

        pager = (ViewPager) findViewById(R.id.vp_pages);

        pager.clearOnPageChangeListeners();
        FragmentPagerAdapter startupPagerAdapter = null;
        // Below API 19 the adapter stays null, so the pager is given no pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startupPagerAdapter = new StartupPagerAdapter(getSupportFragmentManager());
        }
        // A limit of 2 with three pages keeps every page's view alive whichever page is shown.
        // From page 0, the limit covers pages 1 and 2.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(startupPagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {


                }
            }
        });

    }


    /**
     * Page order is 0 battery, 1 storage, 2 notification access. getCount() returns 3, so only positions
     * 0 to 2 are requested.
     */
    class StartupPagerAdapter extends FragmentPagerAdapter {


        StartupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new BatteryOptimizationFragment();
                case 1:
                    return new StoragePermissionFragment();
                case 2:
                    return new NotificationAccessFragment();


            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles are shown for the pages.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}

/*
 * Hosts two child fragments, ChatsFragment and ChatListFragment, in a ViewPager driven by a fixed,
 * full-width tab bar whose tabs are separated by thin white dividers. The pager is kept in a
 * static field. When this fragment becomes visible it returns the pager to the first page, and
 * when hidden it finishes whichever child selection mode is open.
 */
package com.brarifen.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.wamrr.whatdelete.messagebackup.R;

public class TabbedFragment extends Fragment {

    /**
     * Static, so it always refers to the pager from the most recently created view.
     */
    public static ViewPager pager;
    TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        pager = (ViewPager) view.findViewById(R.id.vp_pages);
        tabLayout = (TabLayout) view.findViewById(R.id.tbl_pages);
        TabsAdapter tabsAdapter = null;
        // Below KitKat the adapter stays null, so the pager shows no pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            tabsAdapter = new TabsAdapter(getChildFragmentManager());
        }
        // A limit of 1 keeps the neighbouring page created; with only two pages, both stay alive.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(tabsAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The tab strip is taken as the TabLayout's first child, and dividers are drawn only
        // between tabs.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(Color.WHITE);
        // Sets the divider's intrinsic size to 3 px wide by 1 px tall, with 10 px of padding at
        // its top and bottom.
        divider.setSize(3, 1);
        tabStrip.setDividerPadding(10);
        tabStrip.setDividerDrawable(divider);
        // This listener changes the pager's page when a tab is selected; each override only calls
        // super.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
            }

            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }

            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Returns to the first tab whenever this becomes visible and getView() is non-null.
        if (visible) {
            if (getView() != null) {
                pager.setCurrentItem(0);
            }
        } else {
            // Because of the else-if, when both modes are open only ChatsFragment's is finished.
            if (ChatsFragment.actionMode != null) {
                ChatsFragment.actionMode.finish();
            } else if (ChatListFragment.actionMode != null) {
                ChatListFragment.actionMode.finish();
            }
        }
    }

    /**
     * Provides two pages; getItem returns a new fragment for position 0 or 1 and null for any
     * other position.
     */
    class TabsAdapter extends FragmentPagerAdapter {
        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new ChatsFragment();
                case 1:
                    return new ChatListFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * setupWithViewPager uses these titles to label the two tabs.
         */
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "WhatsApp";
                case 1:
                    return "Others";
                default:
                    return null;
            }
        }
    }
}

/*
 * Loads one banner ad into a container that stays hidden until the ad has loaded and is hidden
 * again if loading fails, so a failed load leaves no empty slot.
 */
package com.brarifen.ads;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads the banner of a screen; its container shows only once an ad has loaded.
 */
public class AdHelper {

    Activity activity;

    public AdHelper(Activity activity) {
        this.activity = activity;
    }

    public void loadBanner(AdView adView, final RelativeLayout container) {
        // Hiding the container before the request means a reload never shows the old space while
        // the new ad is pending.
        container.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.setVisibility(View.GONE);
            }
        });
        // The load is asynchronous: the listener above decides visibility when the result arrives.
        adView.loadAd(new AdRequest.Builder().build());
    }
}

/*
 * Shows a splash screen and then opens MainActivity when storage permission and notification
 * listener access are both granted, or StartupScreenActivity otherwise. For users without the
 * "Purchased" flag, onCreate creates and requests an interstitial ad, and scheduleNavigation may
 * show it. Navigation comes either from a 4000 ms fallback timer or from the ad listener when the
 * ad closes or fails to load. Both paths go through navigate, which waits 100 ms and starts at
 * most one activity.
 */
package com.brarifen.AppActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.brarifen.MainActivity;
import com.brarifen.fragments.NotificationAccessFragment;
import com.brarifen.fragments.StoragePermissionFragment;
import com.wamrr.whatdelete.messagebackup.R;

public class SplashActivity extends Activity {

    /**
     * Exists only when the user has not purchased. Every use sits behind that same purchase check,
     * or inside the listener attached under it.
     */
    InterstitialAd interstitialAd;
    /**
     * adShown is set by SplashAdListener.onAdLoaded() and stops the 4000 ms fallback from navigating.
     */
    boolean mainIntent, adShown = false;
    /**
     * The fallback timer and the ad listener can both call navigate. This flag ensures only the
     * first call starts an activity, and onDestroy sets it so none starts once the splash is left.
     */
    private boolean navigated = false;

    NotificationAccessFragment notificationAccess;
    StoragePermissionFragment storagePermission;

    /**
     * Returns the stored purchase value, or an empty string when none was saved.
     */
    private String getPurchaseValue()
    {
        final SharedPreferences sharedPreferences = getSharedPreferences("check_Purchased", MODE_PRIVATE);
        final String string = sharedPreferences.getString("Value", "");
        return string;
    }

    private void scheduleNavigation(final boolean mainTarget) {
        // The ad path is taken only for non-purchasers when hasIncompleteNetwork reports true. The
        // fallback timer below is posted in every case.
        if (!getPurchaseValue().equals("Purchased") && hasIncompleteNetwork(SplashActivity.this)) {
            loadInterstitial(mainTarget);
        }
        // navigate anyway after a delay unless an ad has been shown
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // adShown is read when the timer fires 4000 ms later. An ad that has loaded by
                // then suppresses this navigation, and the listener navigates instead.
                if (!adShown) {
                    navigate(mainTarget);
                }
            }
        }, 4000);
    }

    private void navigate(final boolean mainTarget) {
        // Handler() binds to the calling thread's looper, so the runnable runs there after 100 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!navigated) {
                    navigated = true;

                    // true opens MainActivity, and false opens StartupScreenActivity.
                    if (mainTarget) {
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    } else {
                        startActivity(new Intent(getApplicationContext(), StartupScreenActivity.class));
                    }
                }
            }
        }, 100);
    }

    public void loadInterstitial(boolean mainInt) {
        // If the request made in onCreate has already finished, the ad is shown at once; otherwise
        // a new request is made. The listener is attached after either branch, so a load that
        // completes later still reaches onAdLoaded.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
        interstitialAd.setAdListener(new SplashAdListener(mainInt));
    }

    // true when connected while Wi-Fi or mobile data is not connected
    public boolean hasIncompleteNetwork(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.isConnectedOrConnecting()) {
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Example: with the active network on Wi-Fi and mobile data present but
                // disconnected, this returns true. With both present and connected it returns
                // false, and with no active network it also returns false.
                if ((mobile != null && !mobile.isConnectedOrConnecting()) || (wifi != null && !wifi.isConnectedOrConnecting())) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        notificationAccess = new NotificationAccessFragment();
        storagePermission = new StoragePermissionFragment();

        if (!getPurchaseValue().equals("Purchased")) {

            MobileAds.initialize(this, getString(R.string.appid));

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstial_adds_keys));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
        // MainActivity is the target only when both checks return true.
        scheduleNavigation(storagePermission.hasStoragePermission(SplashActivity.this) && notificationAccess.isNotificationListenerEnabled(SplashActivity.this));
    }

    @Override
    protected void onDestroy() {
        navigated = true;
        super.onDestroy();
    }

    /**
     * Carries the navigation target into the outer mainIntent field. It shows the ad as soon as it
     * loads and navigates when the ad is closed or fails to load.
     */
    class SplashAdListener extends AdListener {

        SplashAdListener(boolean mainInt) {
            mainIntent = mainInt;
        }

        @Override
        public void onAdLoaded() {
            // Set before showing the ad so the pending fallback timer skips its navigation.
            adShown = true;
            interstitialAd.show();
        }

        @Override
        public void onAdClosed() {
            navigate(mainIntent);
        }

        @Override
        public void onAdFailedToLoad(int i) {
            navigate(mainIntent);
        }
    }
}

/*
 * Onboarding page that asks the system to exempt the app from battery optimization, then moves the
 * shared StartupScreenActivity pager to page 1. The button calls requestBatteryWhitelist. If the
 * app is not yet exempt, that method opens the system request screen and sets pendingSettings, and
 * onResume runs the same check once when the user comes back. The pager advances at once below API
 * 23 or when the app is already exempt.
 */
package com.brarifen.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brarifen.AppActivities.StartupScreenActivity;
import com.wamrr.whatdelete.messagebackup.R;

public class BatteryOptimizationFragment extends Fragment {
    Button nextButton;
    /**
     * True only between opening the request screen and the next onResume, which clears it and
     * checks again.
     */
    private boolean pendingSettings = false;

    private void setupViews(View view) {
        this.nextButton = (Button) view.findViewById(R.id.btn_next);

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    requestBatteryWhitelist();
                } catch (Exception e) {
                    e.printStackTrace();
                    // No screen takes the request on this device, so onboarding moves on as it
                    // does where exemptions do not exist.
                    StartupScreenActivity.pager.setCurrentItem(1);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screen1, container, false);
        setupViews(rootView);
        return rootView;
    }


    @SuppressLint("BatteryLife")
    public void requestBatteryWhitelist() {


        // Battery optimization exemptions exist from API 23; below it the method goes straight to
        // advancing the pager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Intent whitelistIntent = new Intent();
            final String packageName = getActivity().getPackageName();
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // Without a PowerManager the method returns without advancing, so the user stays on
            // this page.
            if (powerManager == null)
                return;

            boolean isWhitelisted = powerManager.isIgnoringBatteryOptimizations(packageName);

            if (!isWhitelisted) {
                whitelistIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The "package:" URI tells the system dialog which app the exemption is for.
                whitelistIntent.setData(Uri.parse("package:" + packageName));
                // startActivity throws when no activity handles the request. pendingSettings is
                // set only after it, so a failed launch leaves the flag false and the button's
                // catch advances the pager instead.
                startActivity(whitelistIntent);
                pendingSettings = true;
                return;
            }

        }

        // Reached below API 23 or when the app is already exempt, including on the re-check after
        // returning from the request screen.
        StartupScreenActivity.pager.setCurrentItem(1);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The re-check runs once per return. pendingSettings is cleared before it, so a request
        // that the re-check launches again sets it for the next return.
        if (pendingSettings) {
            pendingSettings = false;
            try {
                requestBatteryWhitelist();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void onPause() {
        super.onPause();
    }

}

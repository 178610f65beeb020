// Stand-in for the ad network SDK's MobileAds (not rebuilt here): initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Does nothing, unlike the SDK's startup call.
     */
    public static void initialize(Context context, String applicationId) {
    }
}

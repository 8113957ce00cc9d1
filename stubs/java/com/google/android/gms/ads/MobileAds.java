package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Mobile Ads SDK (not served by the registries here): no network and no
 * account; ads come from the stand-in AdLoader.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationId) {
        Log.d("MobileAds", "initialised for " + applicationId);
    }
}

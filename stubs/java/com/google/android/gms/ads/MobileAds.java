/*
 * Stand-in for the ads SDK's MobileAds (not served at a usable version). Ads are a service that
 * is not rebuilt here: initialize only records the application id it was given.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static String applicationId;

    private MobileAds() {}

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }
}

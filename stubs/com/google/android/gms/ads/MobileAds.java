// Stand-in for Google Mobile Ads' MobileAds: initialize() only records that it ran (no network).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static volatile boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        if (context == null || appId == null) throw new NullPointerException("context and appId are required");
        initialized = true;
    }

    /** For tests: whether initialize() has run. */
    public static boolean isInitialized() {
        return initialized;
    }
}

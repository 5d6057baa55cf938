// Stand-in for the AdMob SDK's start (a stand-in, not the real SDK).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static volatile boolean _initialized;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        _initialized = true;
    }
}

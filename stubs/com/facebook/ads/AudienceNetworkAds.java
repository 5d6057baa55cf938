// Stand-in for Facebook Audience Network's SDK start (a stand-in, not the real SDK).
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private static volatile boolean _initialized;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        _initialized = true;
    }
}

// Stand-in for the AppLovin SDK's privacy settings (a stand-in, not the real SDK): keeps the
// user's consent.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static volatile boolean _hasUserConsent;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        _hasUserConsent = hasUserConsent;
    }

    public static boolean hasUserConsent(Context context) {
        return _hasUserConsent;
    }
}

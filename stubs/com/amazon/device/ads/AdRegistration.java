// Stand-in for the Amazon ads SDK's registration (a stand-in, not the real SDK): keeps the app key.
package com.amazon.device.ads;

public final class AdRegistration {
    private static volatile String _appKey;

    private AdRegistration() {
    }

    public static void setAppKey(String appKey) {
        _appKey = appKey;
    }
}

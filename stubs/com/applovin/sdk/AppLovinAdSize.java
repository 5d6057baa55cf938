// Stand-in for the AppLovin SDK's ad sizes (a stand-in, not the real SDK): the banner's size in dp
// is what the stand-in AppLovinAdView measures to.
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize(320, 50);
    // -1: the whole screen
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize(-1, -1);

    private final int _widthDp;
    private final int _heightDp;

    private AppLovinAdSize(int widthDp, int heightDp) {
        _widthDp = widthDp;
        _heightDp = heightDp;
    }

    public int getWidth() { return _widthDp; }

    public int getHeight() { return _heightDp; }
}

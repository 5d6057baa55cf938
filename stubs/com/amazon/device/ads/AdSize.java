// Stand-in for the Amazon ads SDK's banner sizes (a stand-in, not the real SDK): size in dp.
package com.amazon.device.ads;

public final class AdSize {
    public static final AdSize SIZE_320x50 = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    // The stand-in never scales a banner, so the size stays as it is.
    public AdSize disableScaling() {
        return this;
    }
}

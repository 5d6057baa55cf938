package by.pellevan.med.plugins.facebook;

import com.facebook.ads.InterstitialAdExtendedListener;

/**
 * Listener types that add the adapter's own events to the network's listeners.
 */
final class FacebookListenerExt {
    /**
     * The interstitial listener plus the expiry of a loaded ad, which the adapter's ExpirationTimer
     * reports.
     */
    interface ExtendedFbInterstitialListener extends InterstitialAdExtendedListener {
        void onInterstitialExpired();
    }

    private FacebookListenerExt() {
    }
}

package by.pellevan.med;

/**
 * An interstitial listener that is also told of the reward.
 */
public interface RewardedListener extends InterstitialListener {
    /**
     * Called only when the placement's listener implements this interface; see
     * FullscreenPlacement.
     */
    void onRewarded(LineItem lineItem);
}

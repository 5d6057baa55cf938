package by.pellevan.med;

/**
 * What an interstitial placement tells the app. Calls come on the library's thread.
 */
public interface InterstitialListener {
    void onLoaded(LineItem lineItem);

    void onExpired(LineItem lineItem);

    void onShown(LineItem lineItem);

    void onDismissed(LineItem lineItem);

    /**
     * Also called when show comes before the config installed the placement.
     */
    void onShowFailed(LineItem lineItem, String reason);
}

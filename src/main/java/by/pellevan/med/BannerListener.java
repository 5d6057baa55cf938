package by.pellevan.med;

/**
 * What the banner placement tells the app. Calls come on the library's thread.
 */
public interface BannerListener {
    /**
     * Called with the line item the waterfall fetched for this placement.
     */
    void onLoaded(LineItem lineItem);

    void onExpired(LineItem lineItem);

    void onShown(LineItem lineItem);

    void onShowFailed(LineItem lineItem, String reason);
}

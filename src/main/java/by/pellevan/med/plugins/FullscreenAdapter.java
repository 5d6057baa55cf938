package by.pellevan.med.plugins;

/**
 * What InterstitialAdapter and RewardedAdapter share, so one waterfall handler drives either.
 */
public interface FullscreenAdapter {
    void fetch();

    boolean canShowAd();

    void show();

    /**
     * Called by the waterfall handler on reset.
     */
    void dismiss();

    /**
     * Compared with LineItem.getId() to tell whether a bus event is about this adapter.
     */
    String getItemId();
}

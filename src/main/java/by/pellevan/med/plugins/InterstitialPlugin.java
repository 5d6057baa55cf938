package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;

/**
 * A network's interstitial for one line item; InterstitialAdapter drives it.
 */
public interface InterstitialPlugin {
    interface Factory {
        /**
         * May return null, as NONE does; the adapter is then not created.
         */
        InterstitialPlugin create(LineItem lineItem, PluginDeps deps);
    }

    /**
     * For networks without interstitials: it makes no plugin, so the adapter is not created.
     */
    Factory NONE = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return null;
        }
    };

    interface ShowListener {
        void interstitialShowRequested();

        void interstitialShowStarted();

        void interstitialClicked();

        void interstitialDismissed();

        /**
         * code and message come from the network.
         */
        void interstitialShowFailed(int code, String message);
    }

    /**
     * After a fetch time-out, this listener's calls go to OutOfOrderLoadListener, not to the
     * adapter.
     */
    void fetch(PluginFetchListener fetchListener);

    void show(ShowListener showListener);
}

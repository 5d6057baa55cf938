package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;

/**
 * A network's rewarded ad for one line item; RewardedAdapter drives it.
 */
public interface RewardedPlugin {
    interface Factory {
        /**
         * May return null, as NONE does; the adapter is then not created.
         */
        RewardedPlugin create(LineItem lineItem, PluginDeps deps);
    }

    /**
     * For networks without rewarded ads: it makes no plugin, so the adapter is not created.
     */
    Factory NONE = new Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return null;
        }
    };

    interface ShowListener {
        void rewardedShowRequested();

        void rewardedShowStarted();

        void rewardedClicked();

        /**
         * ShowGuard.onAdRewarded logs a second reward in one show as an error.
         */
        void rewardedGot();

        void rewardedDismissed();

        void rewardedShowFailed(int code, String message);
    }

    /**
     * After a fetch time-out, this listener's calls go to OutOfOrderLoadListener, not to the
     * adapter.
     */
    void fetch(PluginFetchListener fetchListener);

    void show(ShowListener showListener);
}

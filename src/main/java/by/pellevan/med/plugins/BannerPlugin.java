package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.view.AdViewContainer;

/**
 * A network's banner for one line item; BannerAdapter drives it.
 */
public interface BannerPlugin {
    interface Factory {
        /**
         * May return null, as NONE does; the adapter is then not created.
         */
        BannerPlugin create(LineItem lineItem, PluginDeps deps);
    }

    /**
     * For networks without banners: it makes no plugin, so the adapter is not created.
     */
    Factory NONE = new Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return null;
        }
    };

    interface ShowListener {
        void bannerShown(int width, int height);

        void bannerShowFailed(int code, String message);

        void bannerClicked();
    }

    /**
     * The listener a plugin gets is a Proxy, whose target may change while the load is still
     * running.
     */
    void fetch(PluginFetchListener fetchListener);

    void show(AdViewContainer container, ShowListener showListener);

    void destroy();
}

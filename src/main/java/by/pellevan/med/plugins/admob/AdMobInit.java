package by.pellevan.med.plugins.admob;

import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.JsonObject;

/**
 * Initializes the AdMob SDK with the app context; the app id lives in the manifest, so no
 * per-network JSON is read. Consent reaches AdMob with each request (AdMobPlugin.setupRequest).
 */
final class AdMobInit implements InitPlugin {
    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new AdMobInit(deps);
        }
    };

    private final PluginDeps _deps;
    private final InitPluginConfig _config;

    private AdMobInit(PluginDeps deps) {
        _deps = deps;
        _config = new InitPluginConfig.Builder(AdMobPlugin.pluginConfig)
                .needsConfiguration(false)
                .build();
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    public void init(JsonObject config, Listener listener) {
        try {
            MobileAds.initialize(_deps.contextReference.getAppContext());
        } catch (Exception e) {
            listener.onError(2, "Exception during AdMob init", e);
            return;
        }
        listener.onInitialized();
    }
}

/*
 * Initializes the Audience Network SDK with the application context and reports the outcome to the
 * caller's listener; its config is derived from the shared Facebook plugin config with
 * configuration switched off.
 */
package by.pellevan.med.plugins.facebook;

import androidx.annotation.NonNull;

import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.facebook.ads.AudienceNetworkAds;
import com.google.gson.JsonObject;

final class FacebookInit implements InitPlugin {

    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @NonNull
        @Override
        public InitPlugin create(@NonNull PluginDeps deps) {
            return new FacebookInit(deps);
        }
    };

    @NonNull private final PluginDeps _deps;
    @NonNull private final InitPluginConfig _config;

    private FacebookInit(@NonNull PluginDeps deps) {
        _deps = deps;
        // needsConfiguration(false) marks this plugin as needing no settings of its own, and the
        // JsonObject passed to init is not read.
        _config = new InitPluginConfig.Builder(FacebookPlugin.pluginConfig)
                .needsConfiguration(false)
                .build();
    }

    @NonNull
    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    public void init(@NonNull JsonObject config, @NonNull InitPlugin.Listener listener) {
        Exception ex = null;
        String text = "";
        // Initialization runs synchronously on the calling thread; any exception is kept and then
        // reported through onError with code 2 instead of being rethrown.
        try {
            AudienceNetworkAds.initialize(_deps.contextReference.getAppContext());
            listener.onInitialized();

        } catch(Exception e) {
            ex = e;
        }

        if(ex != null) {
            listener.onError(2, text, ex);
        }
    }
}

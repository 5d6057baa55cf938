/*
 * Reads the app id from the network's JSON config and registers it with the Amazon SDK. The
 * listener then hears exactly one outcome: onInitialized, error -100 for a missing or empty id, or
 * error 2 when reading the id or registering it throws.
 */
package by.pellevan.med.plugins.amazon;

import android.text.TextUtils;

import by.pellevan.med.common.DefaultFields;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.amazon.device.ads.AdRegistration;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Registers the app key from the network's config with the Amazon SDK.
 */
final class AmazonInit implements InitPlugin {
    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new AmazonInit();
        }
    };

    private final InitPluginConfig _config = new InitPluginConfig.Builder(AmazonPlugin.pluginConfig).build();

    private AmazonInit() {
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    public void init(JsonObject config, Listener listener) {
        try {
            JsonElement appIdElement = config.get(DefaultFields.pluginAppId);
            // A missing field gives null here, so the empty check below reports -100 instead of a
            // NullPointerException.
            String appId = appIdElement == null ? null : appIdElement.getAsString();
            if (TextUtils.isEmpty(appId)) {
                listener.onError(-100, "Amazon appId is empty", null);
                return;
            }
            AdRegistration.setAppKey(appId);
        } catch (Exception e) {
            // This catches getAsString failing on a field that is not a primitive, such as a JSON
            // object, and setAppKey throwing; the return keeps onInitialized from firing as well.
            listener.onError(2, "Exception during Amazon init", e);
            return;
        }
        listener.onInitialized();
    }
}

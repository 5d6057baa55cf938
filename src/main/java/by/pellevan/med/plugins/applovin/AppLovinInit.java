/*
 * Initialises the AppLovin SDK for the mediation layer. getConfig builds the config once and marks
 * configuration as needed when the app manifest has no AppLovin SDK key. init applies and
 * registers a consent listener, then gets an SDK instance using either the key from the JSON
 * config or the manifest. It stores that instance in AppLovinPlugin, sets the mediation provider
 * and plugin version, and then reports either success or a single error to the listener.
 */
package by.pellevan.med.plugins.applovin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import by.pellevan.med.common.DefaultFields;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.gson.JsonObject;

final class AppLovinInit implements InitPlugin {
    final static InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new AppLovinInit(deps);
        }
    };

    private final PluginDeps _deps;

    private InitPluginConfig _initConfig;

    private AppLovinInit(PluginDeps deps) {
        _deps = deps;
    }

    @Override
    public InitPluginConfig getConfig() {
        // Built lazily and cached, so the package manager is queried at most once per instance.
        if (_initConfig == null) {
            _initConfig = new InitPluginConfig.Builder(AppLovinPlugin.pluginConfig)
                    .needsConfiguration(!manifestContainsSdkKey(_deps.contextReference.getAppContext()))
                    .needsAppStarted(true)
                    .build();
        }
        return _initConfig;
    }

    @Override
    public void init(JsonObject jAppLovin, Listener listener) {
        try {
            final PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
                @Override
                public void onConsentChanged() {
                    AppLovinPrivacySettings.setHasUserConsent(_deps.privacy.canCollectPersonalInfo(), _deps.contextReference.getAppContext());
                }
            };
            // Called once directly so the current consent is applied before the SDK instance is
            // obtained, then registered for later changes.
            consentListener.onConsentChanged();
            _deps.privacy.addConsentListener(consentListener);

            // A missing field gives null, which TextUtils.isEmpty treats the same as an empty key.
            String appId = jAppLovin.get(DefaultFields.pluginAppId) == null ? null : jAppLovin.get(DefaultFields.pluginAppId).getAsString();
            if (TextUtils.isEmpty(appId)) {
                // Example: no key in the config and none in the manifest gives error -100. No key
                // in the config but one in the manifest falls through to the manifest-based
                // instance.
                if (getConfig().needsConfiguration()) {
                    listener.onError(-100, "AppLovin sdk key is not set neither in manifest, nor in config", null);
                    return;
                }
                AppLovinPlugin.setInstance(
                        AppLovinSdk.getInstance(_deps.contextReference.getAppContext()), _deps);
            } else {
                AppLovinPlugin.setInstance(
                        AppLovinSdk.getInstance(appId, new AppLovinSdkSettings(), _deps.contextReference.getAppContext()), _deps);
            }

            AppLovinSdk sdk = AppLovinPlugin.getInstance();
            sdk.setMediationProvider("SayMed");
            sdk.setPluginVersion(AppLovinPlugin.pluginConfig.getCanonicalPluginVersion());
        } catch (Exception ex) {
            listener.onError(2, "Exception during AppLovin init", ex);
            return;
        }

        listener.onInitialized();
    }

    private static boolean manifestContainsSdkKey(Context context) {
        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                // Returns false when the metadata bundle is absent, the key is missing or empty,
                // or the package lookup fails.
                return !TextUtils.isEmpty(metaData.getString("applovin.sdk.key"));
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return false;

    }
}

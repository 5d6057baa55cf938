// Stand-in for the AppLovin SDK's entry point (a stand-in, not the real SDK): one instance per SDK
// key, always enabled.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;

public final class AppLovinSdk {
    private static final HashMap<String, AppLovinSdk> _instances = new HashMap<>();

    private final AppLovinAdService _adService = new AppLovinAdService();
    private volatile String _mediationProvider;
    private volatile String _pluginVersion;

    private AppLovinSdk() {
    }

    // The key from the manifest (applovin.sdk.key)
    public static AppLovinSdk getInstance(Context context) {
        // Unlike the SDK, this reads no manifest: these calls share the null-keyed instance.
        return getInstance(null, new AppLovinSdkSettings(), context);
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = _instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk();
            _instances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public AppLovinAdService getAdService() {
        return _adService;
    }

    public boolean isEnabled() {
        return true;
    }

    public void setMediationProvider(String mediationProvider) {
        _mediationProvider = mediationProvider;
    }

    public void setPluginVersion(String pluginVersion) {
        _pluginVersion = pluginVersion;
    }
}

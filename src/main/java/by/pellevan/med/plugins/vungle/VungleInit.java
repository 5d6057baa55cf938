/*
 * Initializes the Vungle SDK for the mediation layer. init reads the app id from the JSON config
 * and calls Vungle.init with the app context. On success it applies the current consent,
 * subscribes to later consent changes and reports onInitialized. On an SDK error it reports the
 * failure, then schedules a fresh init on the shared handler, so attempts repeat until one
 * succeeds.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.DefaultFields;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleSettings;
import com.vungle.warren.error.VungleException;

final class VungleInit implements InitPlugin {
    /**
     * Delay passed to postDelayed before each retry after a failed Vungle.init.
     */
    private static final long REINIT_INTERVAL = 30000;

    static final Factory factory = new Factory() {
        @Override
        public InitPlugin create(PluginDeps pluginDeps) {
            return new VungleInit(pluginDeps);
        }
    };

    private final PluginDeps _deps;
    private final InitPluginConfig _config;

    private VungleInit(PluginDeps deps) {
        _deps = deps;
        // Copies the shared Vungle plugin config and sets needsAppStarted, so init waits for the
        // app to be started.
        _config = new InitPluginConfig.Builder(VunglePlugin.pluginConfig)
                .needsAppStarted(true)
                .build();
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    public void init(JsonObject config, final Listener listener) {
        try {
            JsonElement appIdElement = config.get(DefaultFields.pluginAppId);
            // A missing key gives null here, and the check below then reports code -100 without
            // calling the SDK.
            String appId = appIdElement == null ? null : appIdElement.getAsString();
            if (appId == null || appId.isEmpty()) {
                listener.onError(-100, "Vungle appId is empty", null);
                return;
            }
            final VungleSettings settings = new VungleSettings.Builder().build();
            Vungle.init(appId, _deps.contextReference.getAppContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
                        @Override
                        public void onConsentChanged() {
                            // Consent is pushed only when GDPR applicability is reported as TRUE;
                            // null or false leaves Vungle's consent state alone.
                            if(_deps.privacy.isGdprApplicable() == Boolean.TRUE) {
                                Vungle.Consent vungleConsent = _deps.privacy.canCollectPersonalInfo() ?
                                        Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT;
                                Vungle.updateConsentStatus(vungleConsent, "");
                            }
                        }
                    };
                    // Runs once right away so the current consent reaches Vungle before the
                    // listener is registered and before onInitialized is reported.
                    consentListener.onConsentChanged();
                    _deps.privacy.addConsentListener(consentListener);
                    listener.onInitialized();
                }

                @Override
                public void onError(Throwable e) {
                    // Exception codes 3, 2 or 16 are reported as code 20 with the exception only
                    // in the message; any other error is code 2 with the Throwable attached.
                    if(isKnownVungleError(e)) {
                        listener.onError(20, getClass().getSimpleName() + ".onError " + e, null);
                    } else {
                        listener.onError(2, getClass().getSimpleName() + ".onError", e);
                    }
                    _deps.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _deps.log.logEvent(PluginNetwork.Vungle, "Reiniting vungle");
                            // Re-enters init with the same config and listener, so each failure
                            // reports an error and schedules another attempt, with no cap on
                            // attempts in this code.
                            init(config, listener);
                        }
                    }, REINIT_INTERVAL);
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                    //unused
                }
            }, settings);
        } catch (Exception e) {
            // Catches exceptions thrown before the SDK callback, such as a non-string app id;
            // these are reported once and never retried.
            listener.onError(2, "", e);
        }
    }

    private static boolean isKnownVungleError(Throwable e) {
        if (!(e instanceof VungleException)) {
            return false;
        }
        VungleException ex = (VungleException) e;
        // Checks whether e is a VungleException with code 3, 2 or 16; any other Throwable returns
        // false.
        return ex.getExceptionCode() == 3
                || ex.getExceptionCode() == 2
                || ex.getExceptionCode() == 16;
    }
}

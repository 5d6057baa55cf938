package by.pellevan.med.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import by.pellevan.med.async.MedHandler;
import by.pellevan.med.plugins.PluginPrivacy;

import java.util.ArrayList;

/**
 * The user's GDPR consent, kept in the "SayMed" SharedPreferences under DefaultFields' UserConfig
 * keys. A value that was never stored is unknown (null). Consent listeners are called on the
 * library handler.
 */
public final class Privacy implements PluginPrivacy {
    private static final String PREFERENCES_NAME = "SayMed";

    private final SharedPreferences _preferences;
    private final MedHandler _handler;
    private final ArrayList<ConsentListener> _listeners = new ArrayList<ConsentListener>();
    @Nullable
    private volatile Boolean _isGdprApplicable;
    @Nullable
    private volatile Boolean _consent;

    public Privacy(Context context, MedHandler handler) {
        _preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        _handler = handler;
        _isGdprApplicable = readBoolean(DefaultFields.isGdprApplicable);
        _consent = readBoolean(DefaultFields.gdprConsent);
    }

    @Nullable
    private Boolean readBoolean(String key) {
        // contains is checked first, so an absent key gives null instead of getBoolean's default.
        return _preferences.contains(key) ? Boolean.valueOf(_preferences.getBoolean(key, false)) : null;
    }

    /**
     * Stores the user's answer with its time and refreshes.
     */
    public void setConsent(boolean isGdprApplicable, boolean consent) {
        // apply updates memory at once and the disk later, so the refresh below already reads the
        // new values.
        _preferences.edit()
                .putBoolean(DefaultFields.isGdprApplicable, isGdprApplicable)
                .putBoolean(DefaultFields.gdprConsent, consent)
                .putLong(DefaultFields.gdprConsentTimestamp, System.currentTimeMillis())
                .apply();
        refresh();
    }

    /**
     * Re-reads the stored values; when they changed, the consent listeners are told.
     */
    public void refresh() {
        Boolean isGdprApplicable = readBoolean(DefaultFields.isGdprApplicable);
        Boolean consent = readBoolean(DefaultFields.gdprConsent);
        // Compare and set under one lock, so two refreshes that see one change notify only once.
        synchronized (this) {
            if (same(isGdprApplicable, _isGdprApplicable) && same(consent, _consent)) {
                return;
            }
            _isGdprApplicable = isGdprApplicable;
            _consent = consent;
        }
        // Listeners are told outside the lock, on the library handler, from a copy, so they may
        // add listeners while being called.
        _handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                ArrayList<ConsentListener> listeners;
                synchronized (_listeners) {
                    listeners = new ArrayList<ConsentListener>(_listeners);
                }
                for (ConsentListener listener : listeners) {
                    listener.onConsentChanged();
                }
            }
        });
    }

    private static boolean same(@Nullable Boolean a, @Nullable Boolean b) {
        return a == null ? b == null : a.equals(b);
    }

    // -------------------------------------------------------------------------
    // PluginPrivacy
    // -------------------------------------------------------------------------

    @Override
    public void addConsentListener(ConsentListener listener) {
        synchronized (_listeners) {
            // Unlike Lifecycle, a listener added twice is called twice.
            _listeners.add(listener);
        }
    }

    /**
     * True unless GDPR applies and the user gave no consent; an unknown GDPR state counts as not
     * applicable.
     */
    @Override
    public boolean canCollectPersonalInfo() {
        // For example, applicable true with consent false or null gives false; applicable null or
        // false gives true.
        return !Boolean.TRUE.equals(_isGdprApplicable) || Boolean.TRUE.equals(_consent);
    }

    @Nullable
    @Override
    public Boolean isGdprApplicable() {
        return _isGdprApplicable;
    }
}

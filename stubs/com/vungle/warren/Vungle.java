// Stand-in for the Vungle SDK (a stand-in, not the real SDK; ads are not served): init succeeds; a
// load succeeds; a play starts and ends completed (the reward); callbacks on the main looper. With
// no server list of placements, every non-empty placement id is valid once init succeeded.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private static volatile boolean _initialized = false;
    private static volatile Consent _consent;
    private static final Set<String> _loaded = Collections.synchronizedSet(new HashSet<String>());

    private static final Collection<String> _validPlacements = new AbstractCollection<String>() {
        @Override
        public boolean contains(Object placementId) {
            return _initialized && placementId instanceof String && !((String) placementId).isEmpty();
        }

        // Only contains is asked: the stand-in can't list the placements.
        @Override
        public Iterator<String> iterator() {
            return Collections.<String>emptySet().iterator();
        }

        @Override
        public int size() {
            return 0;
        }
    };

    private Vungle() {
    }

    public static void init(String appId, Context context, final InitCallback callback, VungleSettings settings) {
        post(new Runnable() {
            @Override
            public void run() {
                _initialized = true;
                callback.onSuccess();
            }
        });
    }

    public static void updateConsentStatus(Consent consent, String consentMessageVersion) {
        _consent = consent;
    }

    public static Consent getConsentStatus() {
        return _consent;
    }

    public static Collection<String> getValidPlacements() {
        return _validPlacements;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                _loaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return _loaded.contains(placementId);
    }

    /**
     * Unlike Vungle, which reports onError for a placement with no loaded ad, this stub plays it
     * anyway.
     */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        _loaded.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdStart(placementId);
                callback.onAdEnd(placementId, true, false);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

// Stand-in for the AdMob SDK's ad request (a stand-in, not the real SDK): carries the extras per
// network adapter class, and the load error codes.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        private final HashMap<Class<?>, Bundle> _networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            _networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(_networkExtras));
        }
    }

    private final HashMap<Class<?>, Bundle> _networkExtras;

    private AdRequest(HashMap<Class<?>, Bundle> networkExtras) {
        _networkExtras = networkExtras;
    }
}

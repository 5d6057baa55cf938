// Stand-in for the Amazon ads SDK's targeting options (a stand-in, not the real SDK): kept, not
// sent anywhere.
package com.amazon.device.ads;

import java.util.HashMap;

public final class AdTargetingOptions {
    private boolean _geoLocation = true;
    private final HashMap<String, String> _advancedOptions = new HashMap<>();

    public void enableGeoLocation(boolean enable) {
        _geoLocation = enable;
    }

    public void setAdvancedOption(String key, String value) {
        _advancedOptions.put(key, value);
    }
}

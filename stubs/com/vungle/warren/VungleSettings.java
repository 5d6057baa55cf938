// Stand-in for the Vungle SDK's settings (a stand-in, not the real SDK): the plugins set none.
package com.vungle.warren;

public final class VungleSettings {
    public static final class Builder {
        public VungleSettings build() {
            return new VungleSettings();
        }
    }

    private VungleSettings() {
    }
}

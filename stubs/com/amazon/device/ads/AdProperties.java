// Stand-in for the Amazon ads SDK's properties of a loaded ad (a stand-in, not the real SDK): the
// plugin reads none.
package com.amazon.device.ads;

public final class AdProperties {
    AdProperties() {
    }
}

// Stand-in for AdMob's own network adapter class (a stand-in, not the real SDK): the key under
// which AdMobPlugin gives the request its extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}

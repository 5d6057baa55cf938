// Stand-in for the AppLovin SDK's loaded ad (a stand-in, not the real SDK): the plugins only pass it on.
package com.applovin.sdk;

public interface AppLovinAd {
}

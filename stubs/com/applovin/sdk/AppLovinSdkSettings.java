// Stand-in for the AppLovin SDK's settings (a stand-in, not the real SDK): the plugins set none.
package com.applovin.sdk;

public final class AppLovinSdkSettings {
}

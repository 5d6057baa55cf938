// Stand-in for the AppLovin SDK's banner display error code (a stand-in, not the real SDK).
package com.applovin.adview;

public enum AppLovinAdViewDisplayErrorCode {
    UNSPECIFIED
}

// Stand-in for Facebook Audience Network's bidder token (a stand-in, not the real SDK): a random
// token made once per process on this device.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public final class BidderTokenProvider {
    private static String _token;

    private BidderTokenProvider() {
    }

    public static synchronized String getBidderToken(Context context) {
        if (_token == null) {
            _token = UUID.randomUUID().toString();
        }
        return _token;
    }
}

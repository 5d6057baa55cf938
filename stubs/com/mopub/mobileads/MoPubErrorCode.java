// Stand-in for MoPub's MoPubErrorCode (the MoPub SDK, the adapter's host, which Maven can't build from its
// Android archives): only the error the adapter reports, with its number.
package com.mopub.mobileads;

public enum MoPubErrorCode {
  NETWORK_NO_FILL(1);

  private final int mIntCode;

  MoPubErrorCode(int intCode) {
    mIntCode = intCode;
  }

  public int getIntCode() {
    return mIntCode;
  }
}

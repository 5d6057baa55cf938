// Stand-in for Facebook Audience Network's error (a stand-in, not the real SDK).
package com.facebook.ads;

public final class AdError {
    private final int _errorCode;
    private final String _errorMessage;

    public AdError(int errorCode, String errorMessage) {
        _errorCode = errorCode;
        _errorMessage = errorMessage;
    }

    public int getErrorCode() { return _errorCode; }

    public String getErrorMessage() { return _errorMessage; }
}

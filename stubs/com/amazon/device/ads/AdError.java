// Stand-in for the Amazon ads SDK's load error (a stand-in, not the real SDK).
package com.amazon.device.ads;

public final class AdError {
    public enum ErrorCode {
        NETWORK_ERROR,
        NETWORK_TIMEOUT,
        NO_FILL,
        INTERNAL_ERROR
    }

    private final ErrorCode _code;
    private final String _message;

    public AdError(ErrorCode code, String message) {
        _code = code;
        _message = message;
    }

    public ErrorCode getCode() { return _code; }

    public String getMessage() { return _message; }
}

// Stand-in for the Vungle SDK's exception with its code (a stand-in, not the real SDK).
package com.vungle.warren.error;

public class VungleException extends Exception {
    private final int _code;

    public VungleException(int code) {
        super("Vungle exception code " + code);
        _code = code;
    }

    public int getExceptionCode() {
        return _code;
    }
}

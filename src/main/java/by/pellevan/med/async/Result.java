package by.pellevan.med.async;

/**
 * What a Mapping returns: a value for the next future, or fall-through, which passes the
 * failure being recovered on (or, from map, resolves with null).
 */
public final class Result<R> {
    private final R _value;
    private final boolean _fallThrough;

    /**
     * Package-private: Mapping's result and fallThrough are the only way to build one.
     */
    Result(R value, boolean fallThrough) {
        _value = value;
        _fallThrough = fallThrough;
    }

    R getValue() {
        return _value;
    }

    boolean isFallThrough() {
        return _fallThrough;
    }
}

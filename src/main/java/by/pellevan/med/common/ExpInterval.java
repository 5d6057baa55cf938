package by.pellevan.med.common;

/**
 * An interval that doubles on each advance, up to a maximum, and goes back to its initial value
 * on reset.
 */
public final class ExpInterval {
    private final long _initial;
    private final long _max;
    private long _interval;

    public ExpInterval(long initial, long max) {
        _initial = initial;
        _max = max;
        _interval = initial;
    }

    public long getInterval() {
        return _interval;
    }

    public void advance() {
        // For example, initial 1000 and max 60000 give 1000, 2000, 4000 … 32000, then 60000 from
        // there on.
        _interval = Math.min(_interval * 2, _max);
    }

    public void reset() {
        _interval = _initial;
    }
}

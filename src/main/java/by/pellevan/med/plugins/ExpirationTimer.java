package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Tells its callbacks, on the main thread, that a loaded ad is too old to show, millis after
 * start(). start() restarts it; cancel() stops it.
 */
public final class ExpirationTimer {

    public interface Callback {
        void onTimeout(LineItem lineItem, ExpirationTimer timer);
    }

    private final LineItem _lineItem;
    private final PluginDeps _deps;
    private final long _millis;
    /**
     * Guarded by this object's lock; the timeout copies it under that lock.
     */
    private final ArrayList<Callback> _callbacks = new ArrayList<>();
    /**
     * Volatile, since start and cancel may come from other threads than the main one, where the
     * timeout runs.
     */
    private volatile boolean _running = false;

    public ExpirationTimer(LineItem lineItem, PluginDeps deps, long millis) {
        _lineItem = lineItem;
        _deps = deps;
        _millis = millis;
    }

    /**
     * The callback is told before the ones added earlier.
     */
    public synchronized void prependCallback(Callback callback) {
        // Prepending A and then B tells B first, then A.
        _callbacks.add(0, callback);
    }

    public void start() {
        _running = true;
        // Removed first, so a restart leaves only one pending timeout and the time counts from the
        // latest start.
        _deps.mainHandler.removeCallbacks(_timeout);
        _deps.mainHandler.postDelayed(_timeout, _millis);
    }

    public void cancel() {
        _running = false;
        _deps.mainHandler.removeCallbacks(_timeout);
    }

    private final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            // Checked because cancel may race with a run that is already dequeued.
            if (!_running) return;
            // Cleared before the callbacks, so one start fires once, and a callback may call
            // start() again.
            _running = false;
            _deps.log.logEvent(_lineItem, String.format(Locale.ENGLISH, "Ad expired after %d millis. %s",
                    _millis, _lineItem.toString()));
            ArrayList<Callback> callbacks;
            synchronized (ExpirationTimer.this) {
                // Copied so that a callback may prepend without a ConcurrentModificationException,
                // and no callback runs under the lock.
                callbacks = new ArrayList<>(_callbacks);
            }
            for (Callback callback : callbacks) {
                callback.onTimeout(_lineItem, ExpirationTimer.this);
            }
        }
    };
}

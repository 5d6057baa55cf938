package by.pellevan.med.common;

import android.os.SystemClock;

/**
 * Runs a runnable once on the library handler after a delay of real elapsed time, time in deep
 * sleep included (a handler's delay alone stops while the device sleeps). It checks the clock at
 * least once per CHECK_STEP_MS, so after a sleep it fires within that step. Starting again
 * (from any thread) restarts the delay.
 */
public final class RunnableRealTimer {
    private static final long CHECK_STEP_MS = 60 * 1000;

    private final Registry _registry;
    private final long _delayMs;
    private final Runnable _runnable;
    // Library thread only.
    private long _deadline;

    public RunnableRealTimer(Registry registry, long delayMs, Runnable runnable) {
        _registry = registry;
        _delayMs = delayMs;
        _runnable = runnable;
    }

    public void start() {
        // The restart runs on the library thread, which keeps _deadline to one thread even when
        // start is called from another.
        _registry.handler.tryDeliverImmediate(_restart);
    }

    private final Runnable _restart = new Runnable() {
        @Override
        public void run() {
            // Drops a pending check, so a restart never leaves two checking chains running.
            _registry.handler.removeCallbacks(_check);
            _deadline = SystemClock.elapsedRealtime() + _delayMs;
            // With a 150 000 ms delay and no sleep, the checks come at 60 s, 120 s and then 150 s,
            // when it fires.
            _registry.handler.postDelayed(_check, Math.min(_delayMs, CHECK_STEP_MS));
        }
    };

    private final Runnable _check = new Runnable() {
        @Override
        public void run() {
            long left = _deadline - SystemClock.elapsedRealtime();
            if (left > 0) {
                _registry.handler.postDelayed(this, Math.min(left, CHECK_STEP_MS));
                return;
            }
            _runnable.run();
        }
    };
}

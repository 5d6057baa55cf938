package by.pellevan.med.async;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler bound to one looper: the library's own thread or the main thread.
 */
public final class MedHandler {
    private final Handler _handler;

    public MedHandler(Looper looper) {
        _handler = new Handler(looper);
    }

    public Looper getLooper() {
        return _handler.getLooper();
    }

    public void post(Runnable runnable) {
        _handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        _handler.postDelayed(runnable, delay);
    }

    public void removeCallbacks(Runnable runnable) {
        _handler.removeCallbacks(runnable);
    }

    /**
     * Runs the runnable now when called on this handler's thread, else posts it there.
     */
    public void tryDeliverImmediate(Runnable runnable) {
        // Inline, the runnable finishes before this call returns, ahead of runnables already
        // queued; from another thread it is queued behind them.
        if (Looper.myLooper() == _handler.getLooper()) {
            runnable.run();
        } else {
            _handler.post(runnable);
        }
    }
}

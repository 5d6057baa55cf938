/*
 * Builds futures whose promise belongs to a MedHandler. result resolves the promise at once, and
 * delay resolves it with null once the handler runs a posted task after the given number of
 * milliseconds. An AlreadyFinishedException from resolving is swallowed in both methods.
 */
package by.pellevan.med.async;

public class Futures {
    static final long UNHANDLED_FAILURE_DELAY = 5000;

    public static <E> Future<E> result(
        final E result,
        MedHandler handler)
    {
        final HandlerPromise<E> promise = new HandlerPromise<E>(handler);
        try {
            promise.resolve(result);
        } catch(AlreadyFinishedException e) {
        }
        return promise.getFuture();
    }

    public static Future<Void> delay(
        long delay,
        MedHandler handler)
    {
        // A zero or negative delay skips the handler post and resolves right away, so delay(0, h)
        // behaves like result(null, h).
        if(delay <= 0) {
            return result(null, handler);
        }
        final HandlerPromise<Void> promise = new HandlerPromise<Void>(handler);
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    promise.resolve(null);
                } catch(AlreadyFinishedException e) {
                    // Already finished
                }
            }
        };
        handler.postDelayed(runnable, delay);
        return promise.getFuture();
    }
}

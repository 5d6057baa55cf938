package by.pellevan.med.async;

/**
 * The writing side of a Future whose callbacks run on the given handler.
 */
public final class HandlerPromise<T> {
    private final Future<T> _future;

    public HandlerPromise(MedHandler handler) {
        _future = new Future<T>(handler);
    }

    public void resolve(T value) throws AlreadyFinishedException {
        _future.finish(value, null);
    }

    public void reject(Exception error) throws AlreadyFinishedException {
        // A null error is replaced, so a rejected future always holds a non-null error and deliver
        // calls recover.
        _future.finish(null, error == null ? new Exception("Rejected without an error") : error);
    }

    public Future<T> getFuture() {
        return _future;
    }
}

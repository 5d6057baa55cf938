package by.pellevan.med.async;

/**
 * Turns the value of a future into the value of the next one. recover handles a failure; by
 * default it falls through, so the failure reaches the next future.
 */
public abstract class Mapping<T, R> {
    public abstract Result<R> map(T value) throws Exception;

    public Result<R> recover(Exception error) throws Exception {
        return fallThrough();
    }

    /**
     * Resolves the next future with null; unlike fallThrough, when returned from recover it ends
     * the failure.
     */
    protected final Result<R> result() {
        return new Result<R>(null, false);
    }

    protected final Result<R> result(R value) {
        return new Result<R>(value, false);
    }

    protected final Result<R> fallThrough() {
        return new Result<R>(null, true);
    }
}

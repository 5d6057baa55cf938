/*
 * Holds a single outcome, a value or an error, set once by finish. A then call queues its callback
 * until the outcome exists, or posts it at once if it already does. Each callback runs its mapping
 * on the handler and finishes a new promise, so then calls chain. All state sits under the
 * future's own lock.
 */
package by.pellevan.med.async;

import by.pellevan.med.LogLevel;
import by.pellevan.med.log.ConsoleLog;

import java.util.ArrayList;

/**
 * The reading side of a promise. Mappings run on the promise's handler once it finishes; a
 * failure that no mapping takes within Futures.UNHANDLED_FAILURE_DELAY is logged.
 */
public final class Future<T> {
    private final MedHandler _handler;
    private final ArrayList<Runnable> _callbacks = new ArrayList<Runnable>();
    private boolean _finished = false;
    /**
     * Set by any then call, even before finish, which suppresses the unhandled-failure log.
     */
    private boolean _handled = false;
    private T _value;
    private Exception _error;

    Future(MedHandler handler) {
        _handler = handler;
    }

    public <R> Future<R> then(final Mapping<T, R> mapping) {
        final HandlerPromise<R> next = new HandlerPromise<R>(_handler);
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                deliver(mapping, next);
            }
        };
        synchronized (this) {
            _handled = true;
            // If the future is not finished yet, finish will post the queued callback; otherwise
            // it is posted below, outside the lock.
            if (!_finished) {
                _callbacks.add(callback);
                return next.getFuture();
            }
        }
        _handler.post(callback);
        return next.getFuture();
    }

    /**
     * A second finish throws AlreadyFinishedException and leaves the first outcome in place.
     */
    synchronized void finish(T value, Exception error) throws AlreadyFinishedException {
        if (_finished) {
            throw new AlreadyFinishedException();
        }
        _finished = true;
        _value = value;
        _error = error;
        for (Runnable callback : _callbacks) {
            _handler.post(callback);
        }
        _callbacks.clear();
        // Checked after a delay so that a then attached shortly after a rejection still counts as
        // handling it.
        if (error != null && !_handled) {
            _handler.postDelayed(_unhandledCheck, Futures.UNHANDLED_FAILURE_DELAY);
        }
    }

    private final Runnable _unhandledCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (Future.this) {
                if (_handled) {
                    return;
                }
            }
            ConsoleLog.log(LogLevel.Error, "Unhandled failure: " + _error);
        }
    };

    private <R> void deliver(Mapping<T, R> mapping, HandlerPromise<R> next) {
        Exception error;
        T value;
        synchronized (this) {
            error = _error;
            value = _value;
        }
        try {
            Result<R> result = error == null ? mapping.map(value) : mapping.recover(error);
            // Fall-through from recover passes the same error on; from map it resolves next with
            // null.
            if (result != null && result.isFallThrough() && error != null) {
                next.reject(error);
            } else {
                next.resolve(result == null ? null : result.getValue());
            }
        } catch (AlreadyFinishedException e) {
            // next is only finished here
        } catch (Exception e) {
            // A mapping that throws rejects next with what it threw.
            try {
                next.reject(e);
            } catch (AlreadyFinishedException ignored) {
                // next is only finished here
            }
        }
    }
}

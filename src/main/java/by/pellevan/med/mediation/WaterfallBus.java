/*
 * Delivers waterfall events to registered listeners. Each emit method wraps one callback in an
 * emitter and posts it to the handler, so listeners are called from the posted runnable rather
 * than inside the emit call. Listeners are grouped by priority in a sorted map and called in
 * ascending order: callback first, cleanup next, finalize last. Later groups therefore see the
 * state that earlier groups left. Removal during a dispatch is tracked, so a removed listener gets
 * no further calls from that dispatch.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.async.MedHandler;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ServerLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public class WaterfallBus {
    private final MedHandler _handler;
    private final ServerLog _serverLog;
    /**
     * TreeMap keeps keys ascending, which fixes the dispatch order of priority groups; addListener
     * keeps each listener in at most one group.
     */
    private final TreeMap<Integer, HashSet<Listener>> _listeners = new TreeMap<>();
    /**
     * True only while doEmit runs; lets removeListener know a dispatch is in progress.
     */
    private boolean _emitting = false;
    /**
     * Listeners removed mid-dispatch; they are skipped for the rest of that dispatch and cleared
     * at its end.
     */
    private final HashSet<Listener> _removedListeners = new HashSet<>();

    public WaterfallBus(MedHandler handler, ServerLog serverLog) {
        _handler = handler;
        _serverLog = serverLog;
    }

    private void emit(final Emitter op) {
        // Delivery happens in the posted runnable, not in the emit call itself.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                doEmit(op);
            }
        });
    }

    private void doEmit(final Emitter op) {
        _emitting = true;

        // Entries and each set are copied before iterating, so listeners added or removed by a
        // callback do not break the loops.
        final ArrayList<Map.Entry<Integer, HashSet<Listener>>> priorities = new ArrayList<>(_listeners.entrySet());
        for (Map.Entry<Integer, HashSet<Listener>> entry : priorities) {
            // Within one priority group the order is HashSet order, so no order between listeners
            // of the same priority may be assumed.
            final HashSet<Listener> listeners = new HashSet<>(entry.getValue());
            for (final Listener listener : listeners) {
                // A listener removed by an earlier callback of this dispatch is skipped even
                // though it is still in the copy.
                if (_removedListeners.contains(listener)) {
                    continue;
                }

                // An exception from one listener is logged with its class name, and the dispatch
                // continues with the rest.
                try {
                    op.emit(listener);
                } catch (Exception e) {
                    _serverLog.logException(e, listener.getClass().getSimpleName());
                }
            }
        }

        // Once the dispatch ends the removal list is emptied; it only ever holds listeners removed
        // during this run.
        _emitting = false;
        _removedListeners.clear();
    }

    /**
     * Each emit method below captures its arguments in an emitter and queues it; they differ only
     * in the callback called.
     */
    public void emitWaterfallFailed(final String waterfallId, final int errorCode, final String errorMessage) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onWaterfallFailed(waterfallId, errorCode, errorMessage);
            }
        });
    }

    public void emitItemAttempt(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemAttempt(lineItem);
            }
        });
    }

    public void emitItemError(final LineItem lineItem, final int errorCode, final String errorMessage) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemError(lineItem, errorCode, errorMessage);
            }
        });
    }

    public void emitItemNoFill(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemNoFill(lineItem);
            }
        });
    }

    public void emitItemReady(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemReady(lineItem);
            }
        });
    }

    public void emitItemReadyOutOfOrder(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemReadyOutOfOrder(lineItem);
            }
        });
    }

    public void emitItemExpired(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemExpired(lineItem);
            }
        });
    }

    public void emitItemConsumed(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemConsumed(lineItem);
            }
        });
    }

    public void emitShowRequested(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onShowRequested(lineItem);
            }
        });
    }

    public void emitShowStarted(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onShowStarted(lineItem);
            }
        });
    }

    public void emitRewarded(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onRewarded(lineItem);
            }
        });
    }

    public void emitClick(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onClick(lineItem);
            }
        });
    }

    public void emitDismissed(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onDismissed(lineItem);
            }
        });
    }

    public void emitShowFailed(final LineItem lineItem, final int errorCode, final String errorMessage) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onShowFailed(lineItem, errorCode, errorMessage);
            }
        });
    }

    // Listeners
    private interface Emitter {
        /**
         * Calls one callback on one listener; one instance is built per emitted event.
         */
        void emit(Listener listener);
    }

    /**
     * Base class with an empty body for every callback, so subclasses override only the events
     * they need.
     */
    public static class Listener {
        public void onWaterfallFailed(String waterfallId, int errorCode, String errorMessage) {
        }

        public void onItemAttempt(LineItem lineItem) {
        }

        public void onItemError(LineItem lineItem, int errorCode, String errorMessage) {
        }

        public void onItemNoFill(LineItem lineItem) {
        }

        public void onItemReady(LineItem lineItem) {
        }

        public void onItemReadyOutOfOrder(LineItem lineItem) {
        }

        public void onItemExpired(LineItem lineItem) {
        }

        public void onItemConsumed(LineItem lineItem) {
        }

        public void onShowRequested(LineItem lineItem) {
        }

        public void onShowStarted(LineItem lineItem) {
        }

        public void onRewarded(LineItem lineItem) {
        }

        public void onClick(LineItem lineItem) {
        }

        public void onDismissed(LineItem lineItem) {
        }

        public void onShowFailed(LineItem lineItem, int errorCode, String errorMessage) {
        }
    }

    /**
     * Lower numbers are dispatched first: 0 before 1 before 2.
     */
    public static final int PRIORITY_CALLBACK = 0;
    public static final int PRIORITY_CLEANUP = 1;
    public static final int PRIORITY_FINALIZE = 2;

    /**
     * A listener already present in any group is not added again; asking for a different priority
     * only logs an error and keeps the first one.
     */
    public void addListener(final int priority, final Listener listener) {
        for (Map.Entry<Integer, HashSet<Listener>> entry : _listeners.entrySet()) {
            HashSet<Listener> listeners = entry.getValue();
            if (listeners.contains(listener)) {
                if (priority != entry.getKey()) {
                    ConsoleLog.log(LogLevel.Error, "Your are trying to reinstall bus listener with different priority. Rejecting it.");
                }
                return;
            }
        }

        HashSet<Listener> listeners = _listeners.get(priority);
        if (listeners == null) {
            listeners = new HashSet<>();
            _listeners.put(priority, listeners);
        }
        // Example: BannerWaterfall at 1 and WaterfallInstance at 2 land in separate groups, and
        // within one dispatch the banner's callback runs first.
        listeners.add(listener);
    }

    public void removeListener(final Listener listener) {
        // Removes the listener from every group; removing an absent listener changes nothing.
        for (Map.Entry<Integer, HashSet<Listener>> entry : _listeners.entrySet()) {
            HashSet<Listener> listeners = entry.getValue();
            listeners.remove(listener);
        }
        // Recorded only during a dispatch, since the copied sets there may still contain the
        // listener.
        if (_emitting) {
            _removedListeners.add(listener);
        }
    }
}

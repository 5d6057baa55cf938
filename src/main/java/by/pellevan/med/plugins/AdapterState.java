package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;

import java.util.Arrays;

/**
 * The states an adapter walks through. The order matters: adapters compare states with compareTo.
 */
public enum AdapterState {
    /**
     * compareTo follows this declaration order: Idle < Fetch < Show < Finished < Dismissed.
     * Reordering it changes every comparison.
     */
    Idle,
    Fetch,
    Show,
    Finished,
    Dismissed;

    private static final int ILLEGAL_STATE_CODE = -902;
    private static final int UNEXPECTED_STATE_CODE = -903;

    /**
     * Both end states count as finished.
     */
    public boolean isFinished() {
        return this == Finished || this == Dismissed;
    }

    /**
     * Logs an error when this state is none of the allowed ones. It only logs; the caller goes on.
     */
    public void logIllegalState(LineItem lineItem, PluginLog log, String where, AdapterState... allowed) {
        logIfNotIn(lineItem, log, ILLEGAL_STATE_CODE, "illegal", where, allowed);
    }

    /**
     * The same as logIllegalState, for callbacks that may come in another state without a fault of
     * the adapter (a late dismiss or show failure).
     */
    public void logUnexpectedState(LineItem lineItem, PluginLog log, String where, AdapterState... allowed) {
        logIfNotIn(lineItem, log, UNEXPECTED_STATE_CODE, "unexpected", where, allowed);
    }

    private void logIfNotIn(LineItem lineItem, PluginLog log, int code, String kind, String where, AdapterState[] allowed) {
        // An empty allowed list logs for every state.
        for (AdapterState state : allowed) {
            if (state == this) return;
        }
        // For example: "show: illegal state Idle, expected [Fetch]." followed by the line item.
        log.logError(lineItem, code, String.format("%s: %s state %s, expected %s. %s",
                where, kind, name(), Arrays.toString(allowed), lineItem.toString()));
    }
}

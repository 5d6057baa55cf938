/*
 * Turns each error, exception or event into both a console line and a JSON entry sent to the
 * server. The public overloads only fix the level (Error for errors and exceptions, Info for
 * events) and pass on whichever of line item, network, code, throwable and place they have. One
 * private log method builds both outputs from the same values. It reads the Registry's
 * ServerFacade at call time, so logging while the Registry is still being built reaches the
 * console only.
 */
package by.pellevan.med.log;

import android.util.Log;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.DefaultFields;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.ServerFacade;
import by.pellevan.med.plugins.PluginLog;

import com.google.gson.JsonObject;

/**
 * Writes errors, exceptions and events to the console and reports each one to the server as a
 * small JSON entry: "level", "message", "where", and the DefaultFields keys status (the error
 * code), networkId, lineitemSid, waterfallSid and adType where they are known; "error" holds a
 * throwable's stack trace.
 */
public final class ServerLog implements PluginLog {
    private final Registry _registry;

    public ServerLog(Registry registry) {
        _registry = registry;
    }

    // -------------------------------------------------------------------------
    // Errors
    // -------------------------------------------------------------------------

    public void logError(int code, String message) {
        // With neither a line item nor a network, the entry holds only level, message and status.
        log(LogLevel.Error, null, null, code, message, null, null);
    }

    @Override
    public void logError(LineItem lineItem, int code, String message) {
        log(LogLevel.Error, lineItem, null, code, message, null, null);
    }

    public void logError(PluginNetwork network, int code, String message) {
        log(LogLevel.Error, null, network, code, message, null, null);
    }

    public void logError(PluginNetwork network, int code, String message, @Nullable Throwable error, String where) {
        log(LogLevel.Error, null, network, code, message, error, where);
    }

    // -------------------------------------------------------------------------
    // Exceptions
    // -------------------------------------------------------------------------

    public void logException(Exception e, String where) {
        // Exceptions carry no code, so no status field is written, and the message is the
        // exception's own text form.
        log(LogLevel.Error, null, null, null, String.valueOf(e), e, where);
    }

    public void logException(PluginNetwork network, Exception e, String where) {
        log(LogLevel.Error, null, network, null, String.valueOf(e), e, where);
    }

    @Override
    public void logException(LineItem lineItem, Exception e, String where) {
        log(LogLevel.Error, lineItem, null, null, String.valueOf(e), e, where);
    }

    // -------------------------------------------------------------------------
    // Events
    // -------------------------------------------------------------------------

    @Override
    public void logEvent(LineItem lineItem, String message) {
        log(LogLevel.Info, lineItem, null, null, message, null, null);
    }

    @Override
    public void logEvent(PluginNetwork network, String message) {
        log(LogLevel.Info, null, network, null, message, null, null);
    }

    // -------------------------------------------------------------------------
    // Console and server
    // -------------------------------------------------------------------------

    private void log(LogLevel level, @Nullable LineItem lineItem, @Nullable PluginNetwork network, @Nullable Integer code,
                     String message, @Nullable Throwable error, @Nullable String where) {
        // The line item supplies the network only when no network is given; each public overload
        // passes at most one of the two.
        if (network == null && lineItem != null) {
            network = lineItem.getNetwork();
        }

        JsonObject entry = new JsonObject();
        entry.addProperty("level", level.toString());
        entry.addProperty("message", message);
        if (where != null) {
            entry.addProperty("where", where);
        }
        if (code != null) {
            entry.addProperty(DefaultFields.status, code);
        }
        if (network != null) {
            entry.addProperty(DefaultFields.networkId, network.toString());
        }
        if (lineItem != null) {
            // The ad type is written for any line item, nil included, while the id and waterfall
            // id are written only for a non-nil one.
            entry.addProperty(DefaultFields.adType, String.valueOf(lineItem.getAdType()));
            if (!LineItem.isNil(lineItem)) {
                entry.addProperty(DefaultFields.lineItemSid, lineItem.getId());
                entry.addProperty(DefaultFields.waterfallSid, lineItem.getWaterfallId());
            }
        }
        // The stack trace is built once and used in both the entry and the console text.
        String stackTrace = error == null ? null : Log.getStackTraceString(error);
        if (stackTrace != null) {
            entry.addProperty("error", stackTrace);
        }

        // For example, where "load", message "timeout", code 3 and a line item give "load: timeout
        // (code 3) " followed by the line item's text; when both could appear, the line item is
        // shown instead of the network.
        ConsoleLog.log(level, (where == null ? "" : where + ": ") + message
                + (code == null ? "" : " (code " + code + ")")
                + (lineItem != null ? " " + lineItem : (network != null ? " " + network : ""))
                + (stackTrace == null ? "" : "\n" + stackTrace));

        // Null only while the Registry is still being built.
        ServerFacade server = _registry.server;
        if (server != null) {
            // report deep-copies the entry and queues it on its own thread, so this call returns
            // without waiting for the network.
            server.report(entry);
        }
    }
}

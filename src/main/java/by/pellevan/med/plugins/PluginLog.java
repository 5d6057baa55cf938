package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;

/**
 * The log that plugins write to; the library's ServerLog implements it.
 */
public interface PluginLog {
    void logError(LineItem lineItem, int code, String message);

    void logEvent(LineItem lineItem, String message);

    /**
     * For events of a network as a whole rather than of one line item.
     */
    void logEvent(PluginNetwork network, String message);

    /**
     * where names the call site, as in the "Class.method" style ShowGuard uses.
     */
    void logException(LineItem lineItem, Exception e, String where);
}

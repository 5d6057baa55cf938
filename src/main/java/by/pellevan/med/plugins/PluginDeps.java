/*
 * Bundles the library services handed to every plugin; each field is public and final, so plugins
 * read them directly and the set never changes after construction.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.async.MedHandler;
import by.pellevan.med.common.ContextReference;

/**
 * What the library hands to every plugin; made by the Registry.
 */
public final class PluginDeps {
    /**
     * ExpirationTimer schedules and cancels its timeout on mainHandler; handler is a second
     * MedHandler.
     */
    public final MedHandler mainHandler;
    public final MedHandler handler;
    public final ContextReference contextReference;
    public final PluginLog log;
    public final PluginPrivacy privacy;
    public final PluginActLifecycle lifecycle;

    public PluginDeps(MedHandler mainHandler, MedHandler handler, ContextReference contextReference, PluginLog log, PluginPrivacy privacy, PluginActLifecycle lifecycle) {
        this.mainHandler = mainHandler;
        this.handler = handler;
        this.contextReference = contextReference;
        this.log = log;
        this.privacy = privacy;
        this.lifecycle = lifecycle;
    }
}

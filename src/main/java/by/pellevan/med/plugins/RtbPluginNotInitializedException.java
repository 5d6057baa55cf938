package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;

/**
 * No token can be had: the network's init failed.
 */
public final class RtbPluginNotInitializedException extends Exception {
    public RtbPluginNotInitializedException(PluginNetwork network) {
        // The message names the network by its toString.
        super("RTB plugin " + network + " is not initialized");
    }
}

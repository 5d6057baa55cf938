package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;

/**
 * A plugin's network and version (a date-like number such as 2020031800).
 */
public final class PluginConfig {
    private final PluginNetwork _network;
    /**
     * An int: 2020031800 fits under the 2147483647 limit, and getCanonicalPluginVersion prints it
     * in plain decimal as "2020031800".
     */
    private final int _version;

    public PluginConfig(PluginNetwork network, int version) {
        _network = network;
        _version = version;
    }

    public PluginNetwork getPluginNetwork() { return _network; }

    public int getPluginVersion() { return _version; }

    /**
     * The version as the SDKs are told it.
     */
    public String getCanonicalPluginVersion() { return Integer.toString(_version); }
}

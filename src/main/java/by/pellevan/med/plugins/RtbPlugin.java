/*
 * Contract for a network's bidding-token source, created per network through Factory.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.Future;

public interface RtbPlugin
{
    interface Factory {
        RtbPlugin create(final PluginDeps pluginDeps);
    }

    /**
     * Factory for networks without bidding; its null result makes RtbAdapter skip them.
     */
    Factory NONE = new Factory() {
        @Override
        public RtbPlugin create(PluginDeps pluginDeps) {
            return null;
        }
    };

    PluginNetwork getNetwork();

    Future<RtbToken> getToken();
}

/*
 * Wraps each registered network's RTB plugin so bidding tokens can be requested as futures.
 * getList builds the adapter list lazily on its first call from PluginReg's records, skipping
 * networks whose RTB factory yields null, and keeps it in a static field. getToken waits for the
 * network's initialization, then forwards the plugin's token or error into a handler promise;
 * failed initialization rejects with RtbPluginNotInitializedException.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.AlreadyFinishedException;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;

import java.util.ArrayList;

public final class RtbAdapter
{
    private final RtbPlugin _plugin;
    private final Registry _registry;

    /**
     * Shared across all callers and built once.
     */
    private static ArrayList<RtbAdapter> _adapters;

    public static ArrayList<RtbAdapter> getList(final Registry registry) {
        // Only the first call's registry is used; later calls return the cached list and ignore
        // their argument.
        if (_adapters == null) {
            _adapters = new ArrayList<>();

            for (PluginReg.Record record : PluginReg.getRecords()) {
                RtbPlugin plugin = record.getRtbFactory().create(registry.pluginDeps);
                // Networks without bidding support get null from the NONE factory and are left
                // out.
                if (plugin == null)
                    continue;

                _adapters.add(new RtbAdapter(plugin, registry));
            }
        }

        return _adapters;
    }

    private RtbAdapter(final RtbPlugin plugin, final Registry registry)
    {
        _plugin = plugin;
        _registry = registry;
    }


    public Future<RtbToken> getToken() {
        // The future is returned at once and settles later from the initialization callback.
        final HandlerPromise<RtbToken> promise = new HandlerPromise<>(_registry.handler);

        _registry.initManager.runWhenInitFinished(_plugin.getNetwork(), new InitManager.InitCallable() {
            @Override
            public void call(boolean init) {
                try {
                    if (init) {
                        _plugin.getToken().then(new Mapping<RtbToken, Void>() {
                            @Override
                            public Result<Void> map(RtbToken value) throws Exception {
                                promise.resolve(value);
                                return result();
                            }

                            @Override
                            public Result<Void> recover(Exception error) throws Exception {
                                promise.reject(error);
                                return result();
                            }
                        });
                    } else {
                        promise.reject(new RtbPluginNotInitializedException(_plugin.getNetwork()));
                    }
                } catch (Exception e) {
                    // If the promise was already settled, reject throws; both that exception and
                    // the original one are logged instead of propagating.
                    try {
                        promise.reject(e);
                    } catch (AlreadyFinishedException afe) {
                        _registry.serverLog.logException(_plugin.getNetwork(), e, "RtbAdapter.getToken");
                        _registry.serverLog.logException(_plugin.getNetwork(), afe, "RtbAdapter.getToken.reject");
                    }
                }
            }
        });

        return promise.getFuture();
    }

    public PluginNetwork getNetwork() { return _plugin.getNetwork(); }
}

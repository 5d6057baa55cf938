/*
 * Builds one initialization adapter per registered plugin whose init factory yields a plugin, and
 * runs that plugin's initialization with its network's config. init looks up the config and
 * substitutes an empty object when there is none. It then relays the plugin's success or error to
 * the caller's Listener through the registry handler, logging errors first.
 */
package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.Registry;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public final class InitAdapter {

    /**
     * Built once by getList and shared by all later callers; the registry passed on later calls is
     * not used.
     */
    private static ArrayList<InitAdapter> _adapters;

    public static ArrayList<InitAdapter> getList(Registry registry) {
        if (_adapters == null) {
            _adapters = new ArrayList<>();
            // Records whose factory returns null are skipped, so the list can be shorter than
            // PluginReg.getRecords().
            for (PluginReg.Record rec : PluginReg.getRecords()) {
                InitPlugin plugin = rec.getInitFactory().create(registry.pluginDeps);
                if (plugin != null) {
                    _adapters.add(new InitAdapter(plugin, registry));
                }
            }
        }
        return _adapters;
    }

    private final InitPlugin _plugin;
    private final Registry _reg;

    private InitAdapter(InitPlugin plugin, Registry registry) {
        _reg = registry;
        _plugin = plugin;
    }

    public PluginNetwork getPluginNetwork() {
        return _plugin.getConfig().getShared().getPluginNetwork();
    }

    public void init(final Listener listener) {
        JsonObject config = _reg.config.getInitConfig(_plugin.getConfig().getShared().getPluginNetwork());
        // A missing config is logged with code -100 only when the plugin declares that it needs
        // one. Either way the plugin then receives an empty object, so init never passes it null.
        if (config == null) {
            if (needsConfiguration()) {
                _reg.serverLog.logError(getPluginNetwork(), -100,
                        String.format("Plugin for network %s requires configuration, but we got null JsonObject", getPluginNetwork().toString()));
            }
            config = new JsonObject();
        }
        _plugin.init(config, new InitPlugin.Listener() {
            @Override
            public void onInitialized() {
                _reg.handler.tryDeliverImmediate(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInitialized(InitAdapter.this);
                    }
                });
            }

            @Override
            public void onError(int code, String message, @Nullable Throwable err) {
                // The plugin class name is attached only when a Throwable is present; the listener
                // hears of the error only after it has been logged.
                if (err == null) {
                    _reg.serverLog.logError(
                            getPluginNetwork(), code, message
                    );
                } else {
                    _reg.serverLog.logError(
                            getPluginNetwork(), code, message, err,
                            _plugin.getClass().getSimpleName()
                    );
                }

                _reg.handler.tryDeliverImmediate(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(InitAdapter.this);
                    }
                });
            }
        });
    }

    public boolean needsAppStarted() {
        return _plugin.getConfig().needsAppStarted();
    }

    public boolean needsConfiguration() {
        return _plugin.getConfig().needsConfiguration();
    }

    public interface Listener {
        void onInitialized(InitAdapter adapter);
        void onError(InitAdapter adapter);
    }

}

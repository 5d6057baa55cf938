package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

/**
 * Initialises one network's SDK; InitAdapter runs it with the network's config from the server.
 */
public interface InitPlugin {
    interface Factory {
        /**
         * May return null, as NONE does; InitAdapter then leaves the network out.
         */
        InitPlugin create(PluginDeps deps);
    }

    /**
     * For networks with nothing to initialise: it makes no plugin, so InitAdapter leaves it out.
     */
    Factory NONE = new Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return null;
        }
    };

    interface Listener {
        void onInitialized();

        /**
         * err may be null when there is no throwable to pass on.
         */
        void onError(int code, String message, @Nullable Throwable err);
    }

    InitPluginConfig getConfig();

    /**
     * config is the network's init config sent by the server.
     */
    void init(JsonObject config, Listener listener);
}

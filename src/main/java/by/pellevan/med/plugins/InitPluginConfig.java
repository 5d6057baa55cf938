package by.pellevan.med.plugins;

/**
 * When InitManager may run an init plugin: at once, after the app's start() and/or after the
 * server's config for its network arrived.
 */
public final class InitPluginConfig {
    private final PluginConfig _shared;
    private final boolean _needsAppStarted;
    private final boolean _needsConfiguration;

    /**
     * Values are taken from the builder, so changing the builder after build() does not change
     * this config.
     */
    private InitPluginConfig(Builder builder) {
        _shared = builder._shared;
        _needsAppStarted = builder._needsAppStarted;
        _needsConfiguration = builder._needsConfiguration;
    }

    public PluginConfig getShared() { return _shared; }

    public boolean needsAppStarted() { return _needsAppStarted; }

    public boolean needsConfiguration() { return _needsConfiguration; }

    /**
     * Defaults: no need to wait for the app's start; the server's config is needed.
     */
    public static final class Builder {
        private final PluginConfig _shared;
        private boolean _needsAppStarted = false;
        /**
         * Unless told otherwise, a plugin waits for the server's config for its network.
         */
        private boolean _needsConfiguration = true;

        public Builder(PluginConfig shared) {
            _shared = shared;
        }

        /**
         * Returns the builder: new
         * Builder(shared).needsAppStarted(true).needsConfiguration(false).build() waits only for
         * start().
         */
        public Builder needsAppStarted(boolean value) {
            _needsAppStarted = value;
            return this;
        }

        public Builder needsConfiguration(boolean value) {
            _needsConfiguration = value;
            return this;
        }

        public InitPluginConfig build() {
            return new InitPluginConfig(this);
        }
    }
}

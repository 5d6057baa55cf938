package by.pellevan.med.plugins;

/**
 * What a plugin reports about its load.
 */
public interface PluginFetchListener {
    void itemReady();

    void itemFailed(int code, String message);

    void itemExpired();

    void itemNoFill();

    /**
     * The listener a plugin is handed: it forwards every call to its current target, which
     * OutOfOrderLoadListener swaps once the adapter stops listening.
     */
    final class Proxy implements PluginFetchListener {
        /**
         * Volatile, so a target swapped on one thread is seen by the plugin's calls on another.
         */
        private volatile PluginFetchListener _target;

        /**
         * A null target makes every forwarded call throw NullPointerException.
         */
        public Proxy(PluginFetchListener target) {
            _target = target;
        }

        public void setTarget(PluginFetchListener target) {
            _target = target;
        }

        @Override
        public void itemReady() {
            // Each call reads the target once; a call racing a swap goes to either the old or the
            // new target.
            _target.itemReady();
        }

        @Override
        public void itemFailed(int code, String message) {
            _target.itemFailed(code, message);
        }

        @Override
        public void itemExpired() {
            _target.itemExpired();
        }

        @Override
        public void itemNoFill() {
            _target.itemNoFill();
        }
    }
}

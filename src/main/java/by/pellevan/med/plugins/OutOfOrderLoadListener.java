package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;

/**
 * Takes over a plugin's fetch listener once its adapter gave the item up after a fetch time-out:
 * a load that still arrives is reported to the bus as ready out of order.
 */
public final class OutOfOrderLoadListener implements PluginFetchListener {

    /**
     * Where the proxy points once a late load was reported, so it is reported only once.
     */
    private static final PluginFetchListener SILENT = new PluginFetchListener() {
        @Override
        public void itemReady() {}

        @Override
        public void itemFailed(int code, String message) {}

        @Override
        public void itemExpired() {}

        @Override
        public void itemNoFill() {}
    };

    private final LineItem _lineItem;
    private final PluginFetchListener.Proxy _proxy;
    private final WaterfallBus _bus;
    private final Registry _registry;

    /**
     * Private: instances are made only through listen.
     */
    private OutOfOrderLoadListener(LineItem lineItem, PluginFetchListener.Proxy proxy, WaterfallBus bus, Registry registry) {
        _lineItem = lineItem;
        _proxy = proxy;
        _bus = bus;
        _registry = registry;
    }

    /**
     * Points the proxy away from the adapter, at a listener that waits for a late load.
     */
    public static void listen(LineItem lineItem, PluginFetchListener.Proxy proxy, WaterfallBus bus, Registry registry) {
        // From here on, the plugin's load calls through this proxy no longer reach the adapter.
        proxy.setTarget(new OutOfOrderLoadListener(lineItem, proxy, bus, registry));
    }

    /**
     * Reports a late load once, on the library handler; later plugin calls are dropped.
     */
    public static void ready(final LineItem lineItem, PluginFetchListener.Proxy proxy, final WaterfallBus bus, Registry registry) {
        // Retargeted before posting, so a second itemReady from the plugin, even one close behind,
        // goes to SILENT.
        proxy.setTarget(SILENT);
        // The bus hears about the late load on the library handler, whatever thread the plugin
        // called from.
        registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                bus.emitItemReadyOutOfOrder(lineItem);
            }
        });
    }

    @Override
    public void itemReady() {
        ready(_lineItem, _proxy, _bus, _registry);
    }

    // The item already failed on the bus, so a late failure has nothing more to tell.
    @Override
    public void itemFailed(int code, String message) {}

    /**
     * A late expiry or no fill is dropped for the same reason; the bus only hears about a late
     * ready.
     */
    @Override
    public void itemExpired() {}

    @Override
    public void itemNoFill() {}
}

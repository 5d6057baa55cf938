/*
 * Runs each plugin's InitAdapter once, tracks a PluginState per network, and calls the
 * InitCallables that wait on that network when its adapter reports back. Adapters enter an
 * append-only queue in three ways: init queues those needing neither app start nor configuration,
 * onConfigUpdated adds those whose configuration is present, and start releases the ones held back
 * for app start. continueInit posts each newly queued adapter's init to the registry handler. The
 * adapter listener then records Initialized or Error and drains the waiters. For example, an
 * adapter that needs both start and configuration is skipped until start has run and the config
 * holds its init config.
 */
package by.pellevan.med.common;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.InitAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public final class InitManager {
    public interface InitCallable {
        public void call(boolean success);
    }

    private ArrayList<InitAdapter> _adapters;
    private final ArrayList<InitAdapter> _queue = new ArrayList<InitAdapter>();
    /**
     * Index of the first queued adapter not yet posted; because _queue only grows, each adapter is
     * posted exactly once.
     */
    private int _nextAdapter = 0;
    private boolean _started = false;
    private boolean _configUpdated = false;
    /**
     * Keyed by network rather than adapter, so every adapter sharing a network shares one state.
     */
    private final HashMap<PluginNetwork, PluginState> _adapterStates = new HashMap<PluginNetwork, PluginState>();
    private final HashMap<PluginNetwork, ArrayList<InitCallable>> _waiters = new HashMap<PluginNetwork, ArrayList<InitCallable>>();
    private final InitAdapter.Listener _adapterListener = new InitAdapter.Listener() {

        @Override
        public void onInitialized(InitAdapter adapter) {
            // A repeated success report is ignored so the waiters are not run twice; after an
            // earlier Error, the state can still move to Initialized.
            if (getPluginState(adapter.getPluginNetwork()) == PluginState.Initialized) {
                return;
            }
            setState(adapter, PluginState.Initialized);
            pluginInitFinished(adapter, true);
        }

        @Override
        public void onError(InitAdapter adapter) {
            if (getPluginState(adapter.getPluginNetwork()) == PluginState.Error) {
                return;
            }

            setState(adapter, PluginState.Error);
            pluginInitFinished(adapter, false);
        }
    };
    private final Registry _reg;

    InitManager(Registry registry) {
        _reg = registry;
    }

    public void init() {
        _adapters = InitAdapter.getList(_reg);

        enqueueStaticAdapters();
        continueInit();
    }

    public void onConfigUpdated() {
        _configUpdated = true;
        enqueueAdapters();
        continueInit();
    }

    public void start() {
        if (_started) {
            return;
        }

        _started = true;

        // The adapters that were waiting on start are queued here; those that need configuration
        // only once it has arrived.
        if (_configUpdated) {
            enqueueAdapters();
        } else {
            enqueueStaticAdapters();
        }
        continueInit();
    }

    public void runWhenInitFinished(PluginNetwork network, InitCallable callable) {
        PluginState state = getPluginState(network);

        // An Idle network has never been queued; the call is logged, but the callable is still
        // stored and runs if that network finishes later.
        if (state == PluginState.Idle) {
            _reg.serverLog.logError(network, -900, String.format("InitManager.runWhenInitFinished(%s) is called with PluginState %s", network.toString(), state.toString()));
        }

        if (state == PluginState.Initialized) {
            callable.call(true);
        } else if (state == PluginState.Error) {
            callable.call(false);
        } else {
            // While Initing, the callable waits in a per-network list, and a callable already in
            // that list is not added a second time.
            ArrayList<InitCallable> callables = _waiters.get(network);

            if (callables == null) {
                callables = new ArrayList<InitCallable>();
                _waiters.put(network, callables);
            }

            if (!callables.contains(callable)) {
                callables.add(callable);
            }
        }
    }

    public void forget(PluginNetwork network, InitCallable callable) {
        ArrayList<InitCallable> callables = _waiters.get(network);
        if (callables != null) {
            callables.remove(callable);
        }
    }

    private void continueInit() {
        while (_nextAdapter < _queue.size()) {
            final InitAdapter adapter = _queue.get(_nextAdapter);

            // The init call is posted rather than run inline, so adapters start only after the
            // current call returns, in queue order.
            _reg.handler.post(new Runnable() {

                @Override
                public void run() {
                    adapter.init(_adapterListener);
                }
            });

            _nextAdapter++;
        }
    }

    private void pluginInitFinished(InitAdapter adapter, boolean success) {

        ArrayList<InitCallable> callables = _waiters.get(adapter.getPluginNetwork());
        // The waiters are removed before they are called, so each callable runs at most once per
        // report, even if a callback registers again.
        _waiters.remove(adapter.getPluginNetwork());

        if(callables == null || callables.isEmpty()) {
            return;
        }

        for (InitCallable callable : callables) {
            try {
                callable.call(success);
            } catch (Exception e) {
                _reg.serverLog.logException(e, callable.getClass().getSimpleName());
            }
        }
    }

    private void enqueueStaticAdapters() {
        for (InitAdapter adapter : _adapters) {
            if (needsWaitStart(adapter)) {
                continue;
            }
            // Adapters that need configuration wait for enqueueAdapters, which runs once the
            // config has been updated.
            if (adapter.needsConfiguration()) {
                continue;
            }
            enqueueAdapter(adapter);
        }
    }

    private void enqueueAdapters() {
        for (InitAdapter adapter : _adapters) {
            if (needsWaitStart(adapter)) {
                continue;
            }
            if (!hasConfiguration(adapter)) {
                continue;
            }
            enqueueAdapter(adapter);
        }
    }

    private void enqueueAdapter(InitAdapter adapter) {
        // A duplicate is ignored, so its state is not reset to Initing after it has finished.
        if (_queue.contains(adapter)) {
            return;
        }
        setState(adapter, PluginState.Initing);
        _queue.add(adapter);
    }

    private boolean needsWaitStart(InitAdapter adapter) {
        return !_started && adapter.needsAppStarted();
    }

    private boolean hasConfiguration(InitAdapter adapter) {
        return (!adapter.needsConfiguration() || _reg.config.hasInitConfig(adapter.getPluginNetwork()));
    }

    private void setState(InitAdapter adapter, PluginState state) {
        _adapterStates.put(adapter.getPluginNetwork(), state);
    }

    public PluginState getPluginState(PluginNetwork network) {
        PluginState pluginState = _adapterStates.get(network);
        // A network with no entry counts as Idle.
        return pluginState == null ? PluginState.Idle : pluginState;
    }

    public static enum PluginState {
        Idle,
        Initing,
        Error,
        Initialized
    }
}

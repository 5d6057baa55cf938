/*
 * Builds and holds the library's shared parts for one activity: a started background thread named
 * "SayMed" with its MedHandler, a MedHandler on the main looper, and the parts other code reaches
 * through these public final fields. ServerLog, Config, ServerFacade and InitManager receive the
 * Registry itself and read its fields later. PluginDeps is handed six parts directly.
 */
package by.pellevan.med.common;

import android.app.Activity;
import android.os.HandlerThread;
import android.os.Looper;

import by.pellevan.med.async.MedHandler;
import by.pellevan.med.config.Config;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.plugins.PluginDeps;

/**
 * Holds the library's shared parts. Each part's constructor only keeps what it is given, so the
 * order below does not matter to them.
 */
public final class Registry {
    public final MedHandler handler;
    public final MedHandler mainHandler;
    public final ContextReference contextReference;
    public final Lifecycle lifecycle;
    public final Connectivity connectivity;
    public final Privacy privacy;
    public final ServerLog serverLog;
    public final Config config;
    public final ServerFacade server;
    public final PluginDeps pluginDeps;
    public final InitManager initManager;

    public Registry(Activity activity, String appKey, String serverUrl) {
        HandlerThread thread = new HandlerThread("SayMed");
        thread.start();
        // HandlerThread gives a looper only after start, so the thread must be started before the
        // library handler is made.
        handler = new MedHandler(thread.getLooper());
        mainHandler = new MedHandler(Looper.getMainLooper());
        contextReference = new ContextReference(activity);
        lifecycle = new Lifecycle(activity.getApplication(), contextReference, handler);
        connectivity = new Connectivity(activity.getApplicationContext(), handler);
        privacy = new Privacy(activity.getApplicationContext(), handler);
        serverLog = new ServerLog(this);
        config = new Config(this);
        server = new ServerFacade(this, appKey, serverUrl);
        // PluginDeps receives these fields as values, so it must come after all of them are
        // assigned.
        pluginDeps = new PluginDeps(mainHandler, handler, contextReference, serverLog, privacy, lifecycle);
        initManager = new InitManager(this);
    }
}

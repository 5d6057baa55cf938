package by.pellevan.med.plugins;

import android.app.Activity;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Watches one show. If the ad has not started SHOW_START_TIMEOUT after the show (or after the
 * plugin's show request), it reports a show error (code 9) once. Once started, it waits for the
 * app's own activity to come back in front; if no dismiss follows within DISMISS_TIMEOUT, it
 * forces the dismiss once. All but the lifecycle callbacks run on the library handler.
 */
public final class ShowGuard {

    private static final long SHOW_START_TIMEOUT = 10000; // 10 seconds
    private static final long DISMISS_TIMEOUT = 3000; // 3 seconds after the app is back in front

    private final LineItem _lineItem;
    private final Registry _registry;
    private final Listener _listener;
    /**
     * The activity that asked for the show: its resume means the app is back in front, while the
     * resume of the ad's own activity does not.
     */
    private final WeakReference<Activity> _activity;

    /**
     * Read and written only on the library handler, as the class comment says.
     */
    private boolean _started = false;
    private boolean _rewarded = false;
    private volatile boolean _dismissed = false;

    public interface Listener {
        void onShowError(int errorCode, String errorMessage);

        void onForceDismiss();
    }

    public ShowGuard(LineItem lineItem, Registry registry, Listener listener) {
        _lineItem = lineItem;
        _registry = registry;
        _listener = listener;
        // Captured at construction, so the activity in front when the show is asked for counts as
        // the app's. It is weak so the guard does not hold a closed activity.
        _activity = _registry.contextReference.getWeakActivity();

        // The start window counts from construction, so the guard is made when the show is called.
        _registry.handler.postDelayed(_startTimeout, SHOW_START_TIMEOUT);
    }

    /**
     * The plugin is about to show: the start window counts again from here.
     */
    public void onAdShowRequested() {
        // A late request after the start or the dismiss cannot arm the start timeout again.
        if (_dismissed || _started) return;
        _registry.handler.removeCallbacks(_startTimeout);
        _registry.handler.postDelayed(_startTimeout, SHOW_START_TIMEOUT);
    }

    public void onAdShowStarted() {
        // Started once, so the lifecycle listener is added only once.
        if (_dismissed || _started) return;
        _started = true;
        _registry.handler.removeCallbacks(_startTimeout);
        // Lifecycle events are watched only after the start, so app resumes before the ad appears
        // do not arm the dismiss window.
        _registry.lifecycle.addListener(_lifecycleListener);
    }

    /**
     * A reward also proves that the show started. A second reward for the same show is logged.
     */
    public void onAdRewarded() {
        if (_rewarded) {
            _registry.serverLog.logError(_lineItem, -901,
                    String.format("ShowGuard.onAdRewarded: the reward came twice in one show. %s", _lineItem.toString()));
        }
        // Set after the check, so every reward after the first is logged. A reward that comes
        // before any start callback also counts as the start.
        _rewarded = true;
        onAdShowStarted();
    }

    public void onAdDismissed() {
        dismiss();
    }

    public void dismiss() {
        // Set first, so a timeout already dequeued sees it and returns.
        _dismissed = true;
        _registry.handler.removeCallbacks(_startTimeout);
        _registry.handler.removeCallbacks(_forceDismiss);
        _registry.lifecycle.removeListener(_lifecycleListener);
    }

    private final Runnable _startTimeout = new Runnable() {
        @Override
        public void run() {
            // Checked because dismiss may race with a run that is already dequeued.
            if (_dismissed) return;
            // Dismissed before the listener hears of it, so the error is reported once and no
            // forced dismiss can follow.
            dismiss();
            String errorMessage = String.format(Locale.ENGLISH, "Plugin %s didn't start the show in %d millis. %s",
                    _lineItem.getNetwork().toString(), SHOW_START_TIMEOUT, _lineItem.toString());
            _registry.serverLog.logError(_lineItem, 9, errorMessage);
            // The same code 9 is logged and passed to the listener.
            _listener.onShowError(9, errorMessage);
        }
    };

    private final Runnable _forceDismiss = new Runnable() {
        @Override
        public void run() {
            // Checked because dismiss may race with a run that is already dequeued.
            if (_dismissed) return;
            dismiss();
            _registry.serverLog.logError(_lineItem, -904, String.format(Locale.ENGLISH,
                    "Plugin %s didn't dismiss the ad in %d millis after the app came back. %s",
                    _lineItem.getNetwork().toString(), DISMISS_TIMEOUT, _lineItem.toString()));
            _listener.onForceDismiss();
        }
    };

    /**
     * Called on the main thread; the app's activity coming back starts the dismiss window, and
     * leaving again stops it.
     */
    private final PluginActLifecycle.Listener _lifecycleListener = new PluginActLifecycle.Listener() {
        @Override
        public void onResume(final Activity activity) {
            _registry.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the library handler, so the flags and timers are touched on one
                    // thread. A resume of the ad's own activity does not arm the window.
                    if (_dismissed || !isAppActivity(activity)) return;
                    _registry.handler.removeCallbacks(_forceDismiss);
                    // Each app resume restarts the window. Resumed at 0 s, paused at 1 s and
                    // resumed at 5 s, the forced dismiss comes at 8 s unless a dismiss arrives
                    // first.
                    _registry.handler.postDelayed(_forceDismiss, DISMISS_TIMEOUT);
                }
            });
        }

        @Override
        public void onPause(final Activity activity) {
            _registry.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAppActivity(activity)) _registry.handler.removeCallbacks(_forceDismiss);
                }
            });
        }
    };

    private boolean isAppActivity(Activity activity) {
        Activity appActivity = _activity == null ? null : _activity.get();
        // When the app's activity was never known or has been collected, every activity counts as
        // the app's, so the ad's own resume also arms the window.
        return appActivity == null || appActivity == activity;
    }
}

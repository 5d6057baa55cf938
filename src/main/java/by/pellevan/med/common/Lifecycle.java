package by.pellevan.med.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import by.pellevan.med.async.MedHandler;
import by.pellevan.med.plugins.PluginActLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the resume and pause of every activity of the application. The app is in the foreground
 * from an activity's resume until its pause. When the library starts, the state comes from the
 * process importance (IMPORTANCE_FOREGROUND while one of its activities is in front, or while it is
 * being launched); the next resume or pause corrects it.
 */
public final class Lifecycle implements PluginActLifecycle {
    private final ContextReference _contextReference;
    private final MedHandler _handler;
    private final ArrayList<Runnable> _waiting = new ArrayList<Runnable>();
    private final ArrayList<Listener> _listeners = new ArrayList<Listener>();
    /**
     * volatile: written on the main thread by the activity callbacks, read on the library thread
     * and by plugins.
     */
    private volatile boolean _inForeground;

    public Lifecycle(Application application, ContextReference contextReference, MedHandler libraryHandler) {
        _contextReference = contextReference;
        _handler = libraryHandler;
        // Read once here; from then on the activity callbacks keep it right.
        _inForeground = isProcessInForeground(application);
        // The callbacks report only activities resumed or paused after this point.
        application.registerActivityLifecycleCallbacks(_callbacks);
    }

    private static boolean isProcessInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    // Only this process's entry counts, and any importance but foreground means
                    // background.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // Without an answer the library assumes it was started from the activity in front.
        return true;
    }

    // -------------------------------------------------------------------------
    // Foreground runs
    // -------------------------------------------------------------------------

    /**
     * Runs the runnable on the library handler: now when the app is in the foreground, else after
     * the next resume. A runnable already waiting is not added twice.
     */
    public void runWhenForeground(Runnable runnable) {
        synchronized (_waiting) {
            if (!_waiting.contains(runnable)) {
                _waiting.add(runnable);
            }
        }
        // In the background the runnable waits until onActivityResumed posts the drain.
        if (_inForeground) {
            _handler.tryDeliverImmediate(_runWaiting);
        }
    }

    public void forget(Runnable runnable) {
        synchronized (_waiting) {
            _waiting.remove(runnable);
        }
    }

    private final Runnable _runWaiting = new Runnable() {
        @Override
        public void run() {
            // One at a time, so a runnable forgotten by an earlier one does not run.
            while (_inForeground) {
                Runnable runnable;
                synchronized (_waiting) {
                    if (_waiting.isEmpty()) {
                        return;
                    }
                    runnable = _waiting.remove(0);
                }
                runnable.run();
            }
        }
    };

    // -------------------------------------------------------------------------
    // PluginActLifecycle
    // -------------------------------------------------------------------------

    /**
     * Listeners are called on the main thread.
     */
    @Override
    public void addListener(Listener listener) {
        synchronized (_listeners) {
            // Adding a listener twice keeps one entry, so it is called once.
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    @Override
    public boolean isInForeground() {
        return _inForeground;
    }

    private ArrayList<Listener> copyListeners() {
        // A copy, so listeners can remove themselves while they are called.
        synchronized (_listeners) {
            return new ArrayList<Listener>(_listeners);
        }
    }

    // -------------------------------------------------------------------------
    // Activity callbacks (main thread)
    // -------------------------------------------------------------------------

    private final Application.ActivityLifecycleCallbacks _callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            // Set before the flag, so work that runs once the app is in the foreground sees this
            // activity.
            _contextReference.setActivity(activity);
            _inForeground = true;
            // Posted, not run: the drain belongs on the library thread, and this is the main
            // thread.
            _handler.post(_runWaiting);
            for (Listener listener : copyListeners()) {
                listener.onResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Set before listeners are told, so a drain on the library thread stops at its next
            // check.
            _inForeground = false;
            for (Listener listener : copyListeners()) {
                listener.onPause(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed activity is the current one, so another resumed
            // activity stays.
            if (_contextReference.getActivity() == activity) {
                _contextReference.setActivity(null);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };
}

package by.pellevan.med.plugins;

import android.app.Activity;

/**
 * The activities' resume and pause as plugins see them; the library's Lifecycle implements it.
 */
public interface PluginActLifecycle {
    /**
     * ShowGuard takes these as main-thread calls and moves its work to the library handler.
     */
    interface Listener {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * Whether one of the app's activities is in front.
     */
    boolean isInForeground();
}

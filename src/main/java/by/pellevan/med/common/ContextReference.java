package by.pellevan.med.common;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * The activity the library works with (the last resumed one, kept weakly) and the application
 * context. Lifecycle moves it to each activity that resumes.
 */
public final class ContextReference {
    private final Context _appContext;
    /**
     * volatile: set on the main thread by Lifecycle and read from the library thread.
     */
    private volatile WeakReference<Activity> _activity;

    public ContextReference(Activity activity) {
        // The application context is kept strongly; it outlives any activity.
        _appContext = activity.getApplicationContext();
        _activity = new WeakReference<Activity>(activity);
    }

    /**
     * Null once the activity is gone.
     */
    @Nullable
    public Activity getActivity() {
        return _activity.get();
    }

    public WeakReference<Activity> getWeakActivity() {
        return _activity;
    }

    public Context getAppContext() {
        return _appContext;
    }

    /**
     * Null clears the activity; the reference object is replaced, never changed in place.
     */
    public void setActivity(@Nullable Activity activity) {
        _activity = new WeakReference<Activity>(activity);
    }
}

/*
 * Writes messages to logcat under one tag, picking the Android priority from the library's log
 * level.
 */
package by.pellevan.med.log;

import android.util.Log;

import by.pellevan.med.LogLevel;

/**
 * The library's console log (logcat, tag "SayMed").
 */
public final class ConsoleLog {
    private static final String TAG = "SayMed";

    public static void log(LogLevel level, String message) {
        switch (level) {
            case Error:
                Log.e(TAG, message);
                break;
            case Warning:
                Log.w(TAG, message);
                break;
            // Every other level goes out at info priority.
            default:
                Log.i(TAG, message);
                break;
        }
    }
}

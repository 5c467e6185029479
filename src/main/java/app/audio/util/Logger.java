/*
 * Writes debug-level messages to logcat: log and debug both use the "VideoEditor" tag, and
 * logWithTag uses the caller's tag.
 */
package app.audio.util;

import android.util.Log;

/**
 * The app's debug log, under one tag.
 */
public class Logger {
    private static final String TAG = "VideoEditor";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logWithTag(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}

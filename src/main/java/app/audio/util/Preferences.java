package app.audio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in SharedPreferences. init must run once with a context before getInstance.
 */
public class Preferences {
    private static Preferences instance;
    private final Context context;
    private final SharedPreferences preferences;

    private Preferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("video_editor", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Preferences(context.getApplicationContext());
        }
    }

    public static Preferences getInstance() {
        return instance;
    }

    /**
     * Reads a text value, or defaultValue when the key is not set.
     */
    public <T> T get(String key, Class<T> type, T defaultValue) {
        return preferences.contains(key) ? type.cast(preferences.getString(key, null)) : defaultValue;
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}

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
     * Reads a String, Integer, Long or Boolean value, or defaultValue when the key is not set.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type, T defaultValue) {
        if (!preferences.contains(key)) {
            return defaultValue;
        }
        if (type == Integer.class) {
            return (T) Integer.valueOf(preferences.getInt(key, 0));
        } else if (type == Long.class) {
            return (T) Long.valueOf(preferences.getLong(key, 0));
        } else if (type == Boolean.class) {
            return (T) Boolean.valueOf(preferences.getBoolean(key, false));
        }
        return (T) preferences.getString(key, null);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}

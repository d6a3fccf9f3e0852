/*
 * A static wrapper over the default shared preferences, where every getter and setter goes through
 * the one preferences field, so any call made before init throws a NullPointerException. Writes
 * use apply, which changes the in-memory values at once and writes them to disk in the background.
 */
package app.core.music.loader;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences (the rate dialog reads "show_rate"
 * there too). init must run first, in MainApplication.onCreate.
 */
public final class PreferenceUtils {
    public static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A key that was never stored reads as 0.
     */
    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Returns before the disk write is done, but a read right after already sees the new value.
     */
    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * A key that was never stored reads as 0L.
     */
    public static long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * After removal, later reads fall back to the default each getter passes.
     */
    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * The preferences hold listeners weakly, so the caller keeps its own reference.
     */
    public static void registerOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Registered listeners are called on the main thread after each changed key.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}

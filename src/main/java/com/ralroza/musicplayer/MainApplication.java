/*
 * Holds process-wide singletons in static fields: the application context, a Handler on the main
 * looper and one Gson instance. It also picks the activity theme from a stored position. All
 * static getters return null until onCreate has set the fields.
 */
package com.ralroza.musicplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;

import app.core.music.loader.AppInitializer;
import app.core.music.loader.PreferenceUtils;

public class MainApplication extends MultiDexApplication {
    public static Context appContext;
    public static Handler mainHandler;
    public static Gson gson;

    public static Context getAppContext() {
        return appContext;
    }

    public static Gson getGson() {
        return gson;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static ContentResolver getAppContentResolver() {
        return appContext.getContentResolver();
    }

    public static int getThemePosition() {
        // Falls back to 5 when no position has been stored.
        return PreferenceUtils.getInt("theme_position", 5);
    }

    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void setThemePosition(int position) {
        PreferenceUtils.putInt("theme_position", position);
    }

    /**
     * Asks for a style resource named themeName followed by the stored position, so "AppTheme"
     * with the default position 5 looks up the style "AppTheme5". A null or empty name leaves the
     * context's theme as it is.
     */
    public static void loadTheme(Context context, String themeName) {
        if (!TextUtils.isEmpty(themeName)) {
            context.setTheme(context.getResources()
                    .getIdentifier(themeName + getThemePosition(),
                            "style", context.getPackageName()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences must be ready before loadTheme, because the theme lookup reads the stored
        // position through them.
        PreferenceUtils.init(this);
        loadTheme(this, "AppTheme");
        AppInitializer.initialize();
        appContext = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        gson = new Gson();
    }
}

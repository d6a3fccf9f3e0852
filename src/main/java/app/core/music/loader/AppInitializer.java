package app.core.music.loader;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.ralroza.musicplayer.MainApplication;

import app.music.loader.ObserverRegistry;

/**
 * Starts what the whole app shares: the watch on the media library, which tells the open lists
 * to reload (LIBRARY_CHANGED) whenever songs are added, changed or deleted.
 */
public final class AppInitializer {
    /**
     * Called from MainApplication.onCreate before the static context is set, so the work is posted
     * to run once onCreate has returned.
     */
    public static void initialize() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> MainApplication.getAppContentResolver().registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        ObserverRegistry.notifyObservers(ObserverRegistry.LIBRARY_CHANGED);
                    }
                }));
    }
}

package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import app.AppUtils;
import app.core.music.loader.PlaylistManager;
import app.music.loader.ObserverRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: the stand-in media library and its songs, media
 * info for MediaPlayer, the user's answer to the storage prompt, creating the service the app
 * starts, and pictures of the screen.
 */
public final class Host {
    public static final int PERMISSION_REQUEST = 6666;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the media library; the loaders' background work runs inline. Robolectric keeps
     * the app's classes between tests, so their static state from an earlier test is cleared
     * first, as a new process would have it.
     */
    public static void installLibrary() {
        PlayerService.instance = null;
        PlayerService.queue.clear();
        PlayerService.originalQueue.clear();
        PlayerService.currentIndex = 0;
        PlayerService.shuffle = false;
        PlayerService.repeatMode = PlayerService.REPEAT_OFF;
        PlayerService.progressUpdates = true;
        PlayerService.speed = 1f;
        PlayerService.pitch = 1f;
        PlayerService.songChanged = false;
        ObserverRegistry.observers.clear();
        ObserverRegistry.pendingAdditions.clear();
        ObserverRegistry.pendingRemovals.clear();
        ObserverRegistry.notifyDepth = 0;
        PlaylistManager.instance = null;
        AppUtils.instance = null;
        BillingClient.ownedPurchases.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Adds a song to the library in folder (a relative path such as "Music/Rock/") and tells
     * MediaPlayer how long it plays.
     */
    public static Uri addSong(String title, String artist, String album, String folder, int duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.SIZE, 4_000_000);
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, folder);
        values.put(MediaStore.Audio.Media.DATA, "/storage/emulated/0/" + folder + title + ".mp3");
        Uri uri = app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        return uri;
    }

    /**
     * Five songs by two artists on three albums in two folders.
     */
    public static void addSampleSongs() {
        addSong("Morning Light", "Ana Reyes", "First Light", "Music/Ana Reyes/", 185_000);
        addSong("Harbor", "Ana Reyes", "First Light", "Music/Ana Reyes/", 201_000);
        addSong("Quiet Roads", "Ana Reyes", "Open Roads", "Music/Ana Reyes/", 243_000);
        addSong("Copper Sky", "The Lanterns", "Night Market", "Music/The Lanterns/", 174_000);
        addSong("Last Tram", "The Lanterns", "Night Market", "Music/The Lanterns/", 229_000);
    }

    /**
     * Starts the main screen and answers its storage prompt as the user would.
     */
    public static ActivityController<MainActivity> startMain(boolean allow) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        answerStoragePrompt(controller.get(), allow);
        return controller;
    }

    public static void answerStoragePrompt(Activity activity, boolean allow) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (allow) shadowOf(app()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(PERMISSION_REQUEST, permissions, new int[]{allow ? 0 : -1});
        idle();
    }

    /**
     * Creates the service that the app asked to start, as the system would.
     */
    public static PlayerService runRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent != null && PlayerService.instance == null) {
            Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        }
        idle();
        return PlayerService.instance;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the main looper and the background threads (Glide) run until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /**
     * Draws the activity's window into a PNG file (needs native graphics).
     */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

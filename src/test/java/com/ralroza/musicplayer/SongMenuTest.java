/*
 * Exercises the song menu actions from the main songs tab, and the player menu where it differs,
 * checking that each change reaches the other lists, the player, PlayerService and the MediaStore.
 * setUp builds the main activity and keeps its song list, and songMenu opens a row's more menu and
 * picks an item through Ui.menu. Some tests start playback by clicking a row and running the
 * requested service before building a PlayerActivity. App ops, the ringtone setting and the
 * package manager are prepared through Robolectric shadows so the menu's branches can be reached.
 */
package com.ralroza.musicplayer;

import static com.ralroza.musicplayer.Ui.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.activity.PlayerActivity;
import com.ralroza.musicplayer.fragment.PlaylistFragment;
import com.ralroza.musicplayer.fragment.SongsFragment;
import com.ralroza.musicplayer.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.core.music.loader.PlaylistManager;
import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SongMenuTest {
    /**
     * Built in setUp and shared by the test that follows.
     */
    MainActivity main;
    RecyclerView songs;

    @Before
    public void setUp() {
        Host.installLibrary();
        Host.addSampleSongs();
        main = Host.startMain(true).get();
        // Tab 0 holds the songs fragment, whose list the row lookups search.
        songs = ((SongsFragment) tab(main, 0)).recyclerView;
    }

    void songMenu(String title, int item) {
        // Opens the more menu of the row with this title and picks the item.
        menu(row(songs, title).findViewById(R.id.iv_more_icon), item);
    }

    @Test
    public void favoritesFollowInTheListsAndThePlayer() {
        row(songs, "Harbor").performClick();
        Host.runRequestedService();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Visiting tab 1 builds the playlists fragment so its counts can be read; the test then
        // returns to tab 0 for the song rows.
        RecyclerView playlists = ((PlaylistFragment) tab(main, 1)).recyclerView;
        tab(main, 0);

        // Favouriting from the list must reach the service's song, the player's button and the
        // favorites count.
        songMenu("Harbor", R.id.action_add_to_favorites);
        assertTrue(PlaylistManager.getInstance().isFavorite(PlayerService.getCurrentSong()));
        assertTrue(player.findViewById(R.id.btn_favorite).isSelected());
        assertEquals(asList("1 song"), texts(playlists, R.id.tv_playlist_song_count));

        songMenu("Harbor", R.id.action_remove_from_favorites);
        assertFalse(PlaylistManager.getInstance().isFavorite(PlayerService.getCurrentSong()));
        assertFalse(player.findViewById(R.id.btn_favorite).isSelected());
        assertEquals(asList("0 song"), texts(playlists, R.id.tv_playlist_song_count));
    }

    @Test
    public void saveQueueIsNotOfferedInTheListsNorTheQueueRows() {
        row(songs, "Harbor").performClick();
        Host.runRequestedService();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Checks both the song-list row and the player's queue row; neither popup may offer
        // save-queue.
        for (View anchor : new View[]{row(songs, "Harbor").findViewById(R.id.iv_more_icon),
                row(player.queueRecyclerView, "Harbor").findViewById(R.id.iv_more_icon)}) {
            anchor.performClick();
            Host.idle();
            ListView items = findList(shadowOf(Host.app()).getLatestPopupWindow().getContentView());
            for (int i = 0; i < items.getCount(); i++) {
                assertNotEquals(R.id.action_save_queue, ((MenuItem) items.getItemAtPosition(i)).getItemId());
            }
        }
    }

    @Test
    public void addToANewPlaylistChecksTheNameThenToAnExistingOne() {
        songMenu("Harbor", R.id.action_add_to_playlist);
        // With no playlists yet the list is empty, since the favorites are not offered; the
        // positive button asks for a new name.
        assertEquals(0, dialog().getListView().getCount());
        press(DialogInterface.BUTTON_POSITIVE);
        // A blank name is refused after trimming, the favorites name is taken, and Road is
        // accepted and receives Harbor.
        assertEquals("The name must not be empty", name("  "));
        assertEquals("A playlist with this name already exists", name("Favorite"));
        assertNull(name("Road"));

        // A second new playlist named Road is refused, and the dialog is cancelled.
        songMenu("Last Tram", R.id.action_add_to_playlist);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("A playlist with this name already exists", name("Road"));
        dialog().cancel();

        songMenu("Last Tram", R.id.action_add_to_playlist);
        // Road is now listed first, and choosing it appends Last Tram after Harbor.
        assertEquals("Road", dialog().getListView().getItemAtPosition(0));
        dialog().getListView().performItemClick(null, 0, 0);
        Host.idle();
        assertEquals(asList("Harbor", "Last Tram"),
                titles(PlaylistManager.getInstance().getPlaylist(2).getSongDetails()));
        RecyclerView playlists = ((PlaylistFragment) tab(main, 1)).recyclerView;
        assertEquals(asList("Favorite", "Road"), texts(playlists, R.id.tv_playlist_name));
        assertEquals(asList("0 song", "2 songs"), texts(playlists, R.id.tv_playlist_song_count));
    }

    @Test
    public void deleteAfterConfirmationTakesTheSongOutOfTheLibraryListsPlaylistsAndQueue() {
        // Copper Sky plays so the queue holds all five songs; Harbor is favourited so the delete
        // must also empty the favorites.
        row(songs, "Copper Sky").performClick();
        Host.runRequestedService();
        songMenu("Harbor", R.id.action_add_to_favorites);
        songMenu("Harbor", R.id.action_delete);
        assertEquals("Delete this song?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Cancelling the confirmation leaves the queue at five songs.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, PlayerService.queue.size());

        songMenu("Harbor", R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // After confirming, Harbor leaves the song list, the queue, the favorites and the artists
        // tab counts.
        assertEquals(asList("Copper Sky", "Last Tram", "Morning Light", "Quiet Roads"), texts(songs, R.id.tv_song_title));
        assertEquals(asList("Copper Sky", "Last Tram", "Morning Light", "Quiet Roads"), titles(PlayerService.queue));
        assertTrue(PlaylistManager.getInstance().findFavorites().isEmpty());
        assertEquals(asList("2 songs", "2 songs"), texts(tab(main, 4).recyclerView, R.id.tv_artist_song_count));
        // The MediaStore must no longer have a row titled Harbor.
        try (Cursor cursor = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "title = ?", new String[]{"Harbor"}, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void detailsShareRingtoneAndTrim() {
        songMenu("Last Tram", R.id.action_details);
        // The details message lists title, album, artist, duration, size and path, each on its own
        // line.
        assertEquals("Title: Last Tram\nAlbum: Night Market\nArtist: The Lanterns\nDuration: 3:49\nSize: 4.00 MB\n"
                        + "Path: /storage/emulated/0/Music/The Lanterns/Last Tram.mp3\n",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();

        songMenu("Last Tram", R.id.action_share);
        // Share starts a chooser wrapping an ACTION_SEND; its stream URI is kept to check the
        // ringtone below.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);

        // Writing settings is already allowed, so no settings screen comes first.
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);
        songMenu("Last Tram", R.id.action_set_ringtone);
        // Setting the ringtone shows a toast, makes the song's URI the default ringtone and flags
        // its MediaStore row with is_ringtone 1.
        assertEquals("Ringtone changed", ShadowToast.getTextOfLatestToast());
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
        try (Cursor cursor = main.getContentResolver().query(uri, new String[]{"is_ringtone", "title"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Last Tram", cursor.getString(1));
            assertEquals(1, cursor.getInt(0));
        }

        // Without the cutter package installed, trim opens the package's store page by URI.
        songMenu("Last Tram", R.id.action_trim);
        assertEquals(Uri.parse("market://details?id=com.ralroza.musiccutter"), shadowOf(main).getNextStartedActivity().getData());
        // Installing the package with a launcher activity makes trim launch that package instead.
        PackageInfo cutter = new PackageInfo();
        cutter.packageName = "com.ralroza.musiccutter";
        shadowOf(main.getPackageManager()).installPackage(cutter);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(cutter.packageName);
        ActivityInfo info = new ActivityInfo();
        info.packageName = cutter.packageName;
        info.name = "Cutter";
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = info;
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
        songMenu("Last Tram", R.id.action_trim);
        assertEquals(cutter.packageName, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }
}

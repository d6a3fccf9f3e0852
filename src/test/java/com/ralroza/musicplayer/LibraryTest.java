/*
 * Robolectric tests of library browsing: the song, album, artist and folder tabs of the main
 * screen, the album, artist, folder and playlist screens, and the loaders and sort order behind
 * them. Every test starts from Host's installed library with its sample songs. It drives real
 * views by tapping rows, typing searches and calling scroll listeners. It then checks the texts
 * the lists show, the search highlight spans, the activities started, and PlayerService's static
 * queue, shuffle flag and current song. Because that service state is static, the screen test that
 * shuffles inside a loop turns shuffle off before its next case.
 */
package com.ralroza.musicplayer;

import static com.ralroza.musicplayer.Ui.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralroza.musicplayer.activity.*;
import com.ralroza.musicplayer.fragment.BaseFragment;
import com.ralroza.musicplayer.fragment.SongsFragment;
import com.ralroza.musicplayer.model.*;
import com.ralroza.musicplayer.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.music.loader.AlbumSongsLoader;
import app.core.music.loader.FolderSongsLoader;
import app.core.music.loader.PlaylistManager;
import app.music.loader.AlbumLoader;
import app.music.loader.ArtistLoader;
import app.music.loader.FolderLoader;
import app.music.loader.SongLoader;
import host.Host;

/**
 * The qualifiers fix one emulated screen width, height and density for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LibraryTest {
    @Before
    public void setUp() {
        Host.installLibrary();
        // The sample library these tests expect holds five songs. Harbor, Morning Light and Quiet
        // Roads are under Music/Ana Reyes/, and Copper Sky and Last Tram are under Music/The
        // Lanterns/. They spread over the albums First Light, Night Market and Open Roads.
        Host.addSampleSongs();
    }

    @Test
    public void songsTabShufflesSearchesAndPlaysFromTheTappedSong() {
        MainActivity main = Host.startMain(true).get();
        // Tab 0 is the songs tab; the other tests use 2 for folders, 3 for albums and 4 for
        // artists.
        SongsFragment songs = tab(main, 0);
        RecyclerView list = songs.recyclerView;
        // Adapter position 0 is not a song row but the Shuffle all row clicked below, an empty
        // Song that sorts ahead of every title.
        assertEquals(1, list.getAdapter().getItemViewType(0));
        assertEquals(asList("Copper Sky", "Harbor", "Last Tram", "Morning Light", "Quiet Roads"),
                texts(list, R.id.tv_song_title));

        // Searching ignores case: the query har keeps only Harbor.
        search(songs.searchMenuItem, "har");
        assertEquals(asList("Harbor"), texts(list, R.id.tv_song_title));
        TextView title = find(row(list, "Harbor"), "Harbor");
        // The match covers characters 0 to 3 of Harbor, and exactly one span may overlap that
        // range, so the highlight is a single span with nothing else styled there.
        assertEquals(1, ((Spanned) title.getText()).getSpans(0, 3, Object.class).length);
        // Collapsing the search brings back the full list, including the Shuffle all row needed
        // next.
        songs.searchMenuItem.collapseActionView();

        row(list, "Shuffle all").performClick();
        // The click asks for the player service; the checks below come after Host runs that
        // request.
        Host.runRequestedService();
        // Shuffle all turns shuffle on, queues all five sample songs and starts playback.
        assertTrue(PlayerService.shuffle);
        assertEquals(5, PlayerService.queue.size());
        assertTrue(PlayerService.instance.isPlaying());

        // Tapping a song while shuffled playback runs makes that song current.
        row(list, "Harbor").performClick();
        Host.idle();
        assertEquals("Harbor", PlayerService.getCurrentSong().getTitle());
        // Only the playing song's row shows its play-now mark; Copper Sky's is gone.
        assertEquals(View.VISIBLE, row(list, "Harbor").findViewById(R.id.music_play_now).getVisibility());
        assertEquals(View.GONE, row(list, "Copper Sky").findViewById(R.id.music_play_now).getVisibility());
        // The tap also opens the player screen.
        assertTrue(started(main).contains(PlayerActivity.class.getName()));
    }


    @Test
    public void albumArtistAndFolderTabsListSearchOpenAndPlay() {
        MainActivity main = Host.startMain(true).get();
        // Each case holds a tab index, the id of the row's title view, the full list in order, a
        // search query, and the one name it should leave. It also holds the screen a row tap opens
        // and the titles the row's play-now button queues. The folder tab shows folder names,
        // which here match the artist names.
        Object[][] cases = {
                {3, R.id.tv_album_title, asList("First Light", "Night Market", "Open Roads"), "night",
                        "Night Market", AlbumActivity.class, asList("Copper Sky", "Last Tram")},
                {4, R.id.tv_artist_title, asList("Ana Reyes", "The Lanterns"), "lant",
                        "The Lanterns", ArtistActivity.class, asList("Copper Sky", "Last Tram")},
                {2, R.id.tv_folder_title, asList("Ana Reyes", "The Lanterns"), "ana",
                        "Ana Reyes", FolderActivity.class, asList("Harbor", "Morning Light", "Quiet Roads")}};
        for (Object[] c : cases) {
            BaseFragment tab = tab(main, (int) c[0]);
            RecyclerView list = tab.recyclerView;
            assertEquals(c[2], texts(list, (int) c[1]));
            search(tab.searchMenuItem, (String) c[3]);
            assertEquals(asList(c[4]), texts(list, (int) c[1]));
            tab.searchMenuItem.collapseActionView();
            // Pending work runs so the restored list is in place before the row lookup.
            Host.idle();

            View row = row(list, (String) c[4]);
            // The play-now icon queues only that album's, artist's or folder's songs, in title
            // order, and starts playback.
            row.findViewById(R.id.iv_play_now).performClick();
            Host.idle();
            Host.runRequestedService();
            assertEquals(c[6], titles(PlayerService.queue));
            assertTrue(PlayerService.instance.isPlaying());
        }
        // Opening a screen starts a scene transition that holds the main screen's layout.
        for (Object[] c : cases) {
            // Only the start request is checked; the opened screen is not built here.
            row(tab(main, (int) c[0]).recyclerView, (String) c[4]).performClick();
            assertTrue(started(main).contains(((Class<?>) c[5]).getName()));
        }
        // Counts read as N songs: Ana Reyes has three and The Lanterns two, in both the artist and
        // folder tabs.
        assertEquals(asList("3 songs", "2 songs"), texts(tab(main, 4).recyclerView, R.id.tv_artist_song_count));
        assertEquals(asList("3 songs", "2 songs"), texts(tab(main, 2).recyclerView, R.id.tv_folder_song_count));
    }

    @Test
    public void aSearchMarksTheMatchInNamesWhoseUpperCaseIsLonger() {
        // Arguments are title, artist, album and folder path. Each name contains ß, whose upper
        // case SS is one character longer, and ends in the four letters searched below.
        Host.addSong("Straße Nord", "Großstadt Kids", "Große Hits", "Music/Kids/", 100_000);
        MainActivity main = Host.startMain(true).get();
        // Each case is tab index, the name shown in the row, and the query.
        Object[][] cases = {{0, "Straße Nord", "nord"}, {3, "Große Hits", "hits"}, {4, "Großstadt Kids", "kids"}};
        for (Object[] c : cases) {
            BaseFragment tab = tab(main, (int) c[0]);
            search(tab.searchMenuItem, (String) c[2]);
            String name = (String) c[1];
            Spanned text = (Spanned) find(row(tab.recyclerView, name), name).getText();
            Object span = text.getSpans(0, text.length(), TextAppearanceSpan.class)[0];
            // The span must cover the last four characters of the name as shown: for Straße Nord,
            // length 11, it runs from 7 to 11. Offsets taken from the upper-case form STRASSE NORD
            // would put the match at 8 to 12, past the end of the shown text.
            assertEquals(name.length() - 4, text.getSpanStart(span));
            assertEquals(name.length(), text.getSpanEnd(span));
            // Collapsing before the next case clears the query from this tab.
            tab.searchMenuItem.collapseActionView();
        }
    }

    @Test
    public void theShuffleButtonHidesScrollingDownAndShowsScrollingUp() {
        // The first folder the loader returns backs the folder screen.
        Folder folder = new FolderLoader(null).doInBackground().get(0);
        Playlist playlist = new Playlist();
        playlist.setName("Road");
        // The playlist holds every song, so its screen has rows to scroll.
        playlist.setSongs(new SongLoader(null).loadSongs());
        PlaylistManager.getInstance().insertPlaylist(playlist);
        // Screens read their subject from the extra_folder and extra_playlist extras and go
        // through setup before use.
        FolderActivity folderScreen = Robolectric.buildActivity(FolderActivity.class,
                new Intent(Host.app(), FolderActivity.class).putExtra("extra_folder", folder)).setup().get();
        PlaylistActivity playlistScreen = Robolectric.buildActivity(PlaylistActivity.class,
                new Intent(Host.app(), PlaylistActivity.class).putExtra("extra_playlist", playlist)).setup().get();
        Object[][] screens = {{folderScreen.scrollListener, folderScreen.recyclerView, folderScreen.fab},
                {playlistScreen.scrollListener, playlistScreen.recyclerView, playlistScreen.fab}};
        for (Object[] screen : screens) {
            RecyclerView.OnScrollListener listener = (RecyclerView.OnScrollListener) screen[0];
            FloatingActionButton fab = (FloatingActionButton) screen[2];
            // The listener is called directly. A downward scroll of 120 and then of 1 must hide
            // the button, and upward moves of 60 and then 1 must show it again. isOrWillBeHidden
            // also counts a hide still animating.
            for (int dy : new int[]{120, 1}) listener.onScrolled((RecyclerView) screen[1], 0, dy);
            assertTrue(fab.isOrWillBeHidden());
            for (int dy : new int[]{-60, -1}) listener.onScrolled((RecyclerView) screen[1], 0, dy);
            assertFalse(fab.isOrWillBeHidden());
        }
    }

    @Test
    public void albumArtistAndFolderScreensSearchShufflePlayAndOfferTheSongMenu() {
        Album album = album(new AlbumLoader(null).doInBackground(), "Night Market");
        Artist artist = null;
        for (Artist a : new ArtistLoader(null).doInBackground()) if (a.getName().equals("Ana Reyes")) artist = a;
        Folder folder = null;
        for (Folder f : new FolderLoader(null).doInBackground()) if (f.getPath().equals("Music/The Lanterns/")) folder = f;
        // Each case is the screen's intent, its songs in order, a query, and the one song that
        // query leaves.
        Object[][] cases = {
                {new Intent(Host.app(), AlbumActivity.class).putExtra("extra_album", album),
                        asList("Copper Sky", "Last Tram"), "tram", "Last Tram"},
                {new Intent(Host.app(), ArtistActivity.class).putExtra("extra_artist", artist),
                        asList("Harbor", "Morning Light", "Quiet Roads"), "roads", "Quiet Roads"},
                {new Intent(Host.app(), FolderActivity.class).putExtra("extra_folder", folder),
                        asList("Copper Sky", "Last Tram"), "copper", "Copper Sky"}};
        for (Object[] c : cases) {
            Intent intent = (Intent) c[0];
            // The activity class comes from the intent's own component, so one loop can build all
            // three screens.
            Activity screen = Robolectric.buildActivity(
                    (Class<? extends Activity>) classOf(intent), intent).setup().get();
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            assertEquals(c[1], texts(list, R.id.tv_song_title));

            AppBarLayout appBar = screen.findViewById(R.id.app_bar);
            // Where the screen has an app bar, it is collapsed without animation before the search
            // item is read from the toolbar.
            if (appBar != null) appBar.setExpanded(false, false);
            Host.idle();
            MenuItem searchItem = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            assertTrue(searchItem.isVisible());
            search(searchItem, (String) c[2]);
            assertEquals(asList(c[3]), texts(list, R.id.tv_song_title));
            searchItem.collapseActionView();

            // The floating button shuffles the screen's songs into the queue.
            screen.findViewById(R.id.fab).performClick();
            Host.runRequestedService();
            assertTrue(PlayerService.shuffle);
            // Shuffled order varies, so only the queue's sorted titles are compared with the
            // screen's list.
            assertEquals(new ArrayList<>((List<String>) c[1]), sorted(titles(PlayerService.queue)));

            row(list, (String) c[3]).performClick();
            Host.idle();
            assertEquals(c[3], PlayerService.getCurrentSong().getTitle());
            assertEquals(View.VISIBLE, row(list, (String) c[3]).findViewById(R.id.music_play_now).getVisibility());
            assertTrue(started(screen).contains(PlayerActivity.class.getName()));

            // Add to favorites, chosen from the row's more icon, must mark the current song as a
            // favorite.
            menu(row(list, (String) c[3]).findViewById(R.id.iv_more_icon), R.id.action_add_to_favorites);
            assertTrue(PlaylistManager.getInstance().isFavorite(PlayerService.getCurrentSong()));
            // Shuffle is a static flag on the service, so it is turned off before the next case.
            PlayerService.setShuffle(false);
        }
    }

    /**
     * Turns an explicit intent's target back into its class; a name that cannot be loaded fails
     * the test rather than returning null.
     */
    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Loads the songs afresh on each call and returns the first one with exactly this title, or
     * null when none has it.
     */
    static Uri uriOf(String title) {
        for (Song song : new SongLoader(null).loadSongs()) if (song.getTitle().equals(title)) return song.getUri();
        return null;
    }

    /**
     * First album with exactly this name, or null.
     */
    static Album album(List<Album> albums, String name) {
        for (Album album : albums) if (album.getName().equals(name)) return album;
        return null;
    }

    @Test
    public void aLibraryChangeReloadsTheOpenLists() {
        MainActivity main = Host.startMain(true).get();
        Album album = album(new AlbumLoader(null).doInBackground(), "Night Market");
        AlbumActivity screen = Robolectric.buildActivity(AlbumActivity.class,
                new Intent(main, AlbumActivity.class).putExtra("extra_album", album)).setup().get();

        // Neon joins the existing Night Market album, while Blue Hour brings a new folder, Mira,
        // and a new album, Dusk.
        Host.addSong("Neon", "The Lanterns", "Night Market", "Music/The Lanterns/", 100_000);
        Host.addSong("Blue Hour", "Mira", "Dusk", "Music/Mira/", 120_000);
        // Nothing is reloaded until the pending work runs.
        Host.idle();
        // The open album screen and both tabs show the additions without being reopened.
        assertEquals(asList("Copper Sky", "Last Tram", "Neon"), texts(screen.recyclerView, R.id.tv_song_title));
        assertEquals(asList("Dusk", "First Light", "Night Market", "Open Roads"),
                texts(tab(main, 3).recyclerView, R.id.tv_album_title));
        assertEquals(asList("Ana Reyes", "Mira", "The Lanterns"), texts(tab(main, 2).recyclerView, R.id.tv_folder_title));

        // Deleting through the content resolver removes Copper Sky from the album screen and the
        // songs tab alike.
        Host.app().getContentResolver().delete(uriOf("Copper Sky"), null, null);
        Host.idle();
        assertEquals(asList("Last Tram", "Neon"), texts(screen.recyclerView, R.id.tv_song_title));
        assertEquals(asList("Blue Hour", "Harbor", "Last Tram", "Morning Light", "Neon", "Quiet Roads"),
                texts(((SongsFragment) tab(main, 0)).recyclerView, R.id.tv_song_title));
    }

    @Test
    public void songsSortShuffleRowFirstThenByTitleIgnoringCaseThenById() {
        // Song() with no arguments has id -1 and sorts ahead of every titled song.
        List<Song> songs = new ArrayList<>(asList(new Song(7, "banana", null, null, 0, 0, null),
                new Song(2, "Banana", null, null, 0, 0, null), new Song(), new Song(9, "apple", null, null, 0, 0, null)));
        Collections.sort(songs);
        // Expected order is the empty song, then apple (9), then Banana (2) and banana (7). The
        // last two titles tie once case is ignored, so the smaller id goes first.
        assertEquals(asList(-1L, 9L, 2L, 7L), asList(songs.get(0).getId(), songs.get(1).getId(),
                songs.get(2).getId(), songs.get(3).getId()));
    }

    @Test
    public void foldersGroupByRelativePathAndAlbumsAndArtistsCountTheirSongs() {
        // Encore sits in a subfolder, Music/Ana Reyes/Live/, on a new album, Live.
        Host.addSong("Encore", "Ana Reyes", "Live", "Music/Ana Reyes/Live/", 90_000);
        List<String> folders = new ArrayList<>();
        Folder anaReyes = null;
        for (Folder f : new FolderLoader(null).doInBackground()) {
            folders.add(f.getDisplayName() + " " + f.getCount());
            if (f.getPath().equals("Music/Ana Reyes/")) anaReyes = f;
        }
        // Folders group by their own path, compared here after sorting. Ana Reyes keeps its three
        // direct songs and Live counts Encore alone.
        assertEquals(asList("Ana Reyes 3", "Live 1", "The Lanterns 2"), sorted(folders));
        // The folder's songs come back in title order.
        assertEquals(asList("Harbor", "Morning Light", "Quiet Roads"),
                titles(new FolderSongsLoader(anaReyes, null).doInBackground()));

        List<String> albums = new ArrayList<>();
        for (Album a : new AlbumLoader(null).doInBackground()) {
            albums.add(a.getName() + " " + a.count);
            List<Uri> uris = new ArrayList<>();
            for (Song song : new AlbumSongsLoader(a, null).doInBackground()) uris.add(song.getUri());
            // An album's count equals the number of songs its loader returns, and its cover URI is
            // one of those songs' URIs.
            assertEquals(a.count, uris.size());
            assertTrue(uris.contains(a.getCoverUri()));
        }
        assertEquals(asList("First Light 2", "Live 1", "Night Market 2", "Open Roads 1"), sorted(albums));
        List<String> artists = new ArrayList<>();
        for (Artist a : new ArtistLoader(null).doInBackground()) artists.add(a.getName() + " " + a.getCount());
        // Artists count across folders, so Ana Reyes has four with Encore.
        assertEquals(asList("Ana Reyes 4", "The Lanterns 2"), sorted(artists));
    }
}

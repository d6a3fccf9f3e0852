/*
 * Tests the playlists tab, the playlist screen and PlaylistManager against the sample library.
 * Playlists are seeded directly in the store, and the UI is then checked against both the store
 * and PlayerService. The favorites are a special playlist: they are listed first, have no menu in
 * the tab, are emptied but not deleted by pruning, and stay out of getPlaylistNames. Several tests
 * change data while a search hides the rows, to check that the right rows are patched once the
 * search collapses. A fresh PlaylistManager built on the app reads back what was saved, which is
 * how persistence is checked.
 */
package com.ralroza.musicplayer;

import static com.ralroza.musicplayer.Ui.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.activity.PlayerActivity;
import com.ralroza.musicplayer.activity.PlaylistActivity;
import com.ralroza.musicplayer.fragment.PlaylistFragment;
import com.ralroza.musicplayer.fragment.SongsFragment;
import com.ralroza.musicplayer.model.Playlist;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.core.music.loader.PlaylistManager;
import app.music.loader.SongLoader;
import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PlaylistTest {
    /**
     * Songs in loader order, so an index picks the same song in every test.
     */
    List<Song> songs;
    /**
     * The shared PlaylistManager instance that the screens also use.
     */
    PlaylistManager store;

    @Before
    public void setUp() {
        Host.installLibrary();
        Host.addSampleSongs();
        songs = new SongLoader(null).loadSongs(); // Copper Sky, Harbor, Last Tram, Morning Light, Quiet Roads
        store = PlaylistManager.getInstance();
    }

    /**
     * Builds a playlist from song indexes in the order given and inserts it; tests later read the
     * id from the returned object.
     */
    Playlist insert(String name, int... indexes) {
        Playlist playlist = new Playlist();
        playlist.setName(name);
        for (int i : indexes) playlist.getSongDetails().add(songs.get(i));
        store.insertPlaylist(playlist);
        return playlist;
    }

    @Test
    public void playlistsTabListsFavoritesFirstSearchesOpensPlaysRenamesAndDeletes() {
        insert("Road", 1, 2);
        insert("Aaa", 0);
        store.addFavorite(songs.get(3));
        MainActivity main = Host.startMain(true).get();
        PlaylistFragment tab = tab(main, 1);
        RecyclerView list = tab.recyclerView;
        // Favorite comes first and the other names sort alphabetically, so Aaa comes before Road
        // although it was inserted later; a count of one uses the singular "song".
        assertEquals(asList("Favorite", "Aaa", "Road"), texts(list, R.id.tv_playlist_name));
        assertEquals(asList("1 song", "1 song", "2 songs"), texts(list, R.id.tv_playlist_song_count));

        // "oa" matches only Road; collapsing the search brings every row back.
        search(tab.searchMenuItem, "oa");
        assertEquals(asList("Road"), texts(list, R.id.tv_playlist_name));
        tab.searchMenuItem.collapseActionView();

        // Play-now queues the playlist's songs in their stored order and starts the service.
        row(list, "Road").findViewById(R.id.iv_play_now).performClick();
        Host.runRequestedService();
        assertEquals(asList("Harbor", "Last Tram"), titles(PlayerService.queue));
        assertTrue(PlayerService.instance.isPlaying());

        // The favorites have no menu: no rename, no delete.
        View favorites = row(list, "Favorite");
        assertEquals(View.GONE, favorites.findViewById(R.id.iv_more_icon).getVisibility());
        // The latest popup before the long press must still be the latest afterwards, which shows
        // that no menu opened.
        Object popup = shadowOf(Host.app()).getLatestPopupWindow();
        favorites.performLongClick();
        assertSame(popup, shadowOf(Host.app()).getLatestPopupWindow());

        menu(row(list, "Road").findViewById(R.id.iv_more_icon), R.id.action_rename);
        // name returns the error shown for a candidate, or null once the name is accepted. Empty,
        // the favorites name and an existing name are refused, and " Trip " is trimmed to Trip.
        assertEquals("The name must not be empty", name(""));
        assertEquals("A playlist with this name already exists", name("Favorite"));
        assertEquals("A playlist with this name already exists", name("Aaa"));
        assertNull(name(" Trip "));
        assertEquals(asList("Favorite", "Aaa", "Trip"), texts(list, R.id.tv_playlist_name));
        // A fresh manager confirms the rename was saved and that the favorites are not among the
        // names.
        assertEquals(asList("Aaa", "Trip"), sorted(new PlaylistManager(Host.app()).getPlaylistNames()));

        menu(row(list, "Aaa").findViewById(R.id.iv_more_icon), R.id.action_delete);
        // Cancelling the delete confirmation keeps all three rows; confirming removes Aaa from
        // both the tab and the store.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getAdapter().getItemCount());
        menu(row(list, "Aaa").findViewById(R.id.iv_more_icon), R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Favorite", "Trip"), texts(list, R.id.tv_playlist_name));
        assertEquals(asList("Trip"), store.getPlaylistNames());

        // Clicking a row opens PlaylistActivity.
        row(list, "Trip").performClick();
        assertTrue(started(main).contains(PlaylistActivity.class.getName()));
    }

    @Test
    public void aFavoriteChangedDuringASearchPatchesTheFavoritesAndNoOtherPlaylist() {
        insert("Road Trip", 1, 2);
        MainActivity main = Host.startMain(true).get();
        // Harbor plays, so the player's favourite button toggles Harbor.
        row(((SongsFragment) tab(main, 0)).recyclerView, "Harbor").performClick();
        Host.runRequestedService();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        PlaylistFragment tab = tab(main, 1);

        // A search that matches nothing hides every row while Harbor is favourited; after collapse
        // the favorites count is 1.
        search(tab.searchMenuItem, "qqq");
        player.favoriteButton.performClick();
        tab.searchMenuItem.collapseActionView();
        assertEquals(asList("1 song", "2 songs"), texts(tab.recyclerView, R.id.tv_playlist_song_count));

        // With only Road Trip visible, unfavouriting must still set the hidden favorites row to 0
        // and leave Road Trip at 2.
        search(tab.searchMenuItem, "trip");
        player.favoriteButton.performClick();
        tab.searchMenuItem.collapseActionView();
        assertEquals(asList("0 song", "2 songs"), texts(tab.recyclerView, R.id.tv_playlist_song_count));
        // The emptied favorites show the default cover, not Harbor's.
        assertTrue(String.valueOf(row(tab.recyclerView, "Favorite").findViewById(R.id.iv_playlist_art_1)
                .getTag(R.id.glide_custom_view_target_tag)).contains("model=null,"));
    }

    @Test
    public void songsAddedToAPlaylistThatTheSearchHidesLeaveItHiddenAndSingle() {
        insert("Road Trip", 1, 2);
        MainActivity main = Host.startMain(true).get();
        // Morning Light plays, and the player menu adds it to the first listed playlist, Road
        // Trip.
        row(((SongsFragment) tab(main, 0)).recyclerView, "Morning Light").performClick();
        Host.runRequestedService();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        PlaylistFragment tab = tab(main, 1);
        search(tab.searchMenuItem, "qqq");
        menu(player.findViewById(R.id.btn_more), R.id.action_add_to_playlist);
        dialog().getListView().performItemClick(null, 0, 0);
        // The playlist stays hidden during the search, then appears once with 3 songs after
        // collapse.
        assertEquals(asList(), texts(tab.recyclerView, R.id.tv_playlist_name));
        tab.searchMenuItem.collapseActionView();
        assertEquals(asList("Favorite", "Road Trip"), texts(tab.recyclerView, R.id.tv_playlist_name));
        assertEquals(asList("0 song", "3 songs"), texts(tab.recyclerView, R.id.tv_playlist_song_count));
    }

    /**
     * Re-reads the playlist from the store before passing it under "extra_playlist".
     */
    PlaylistActivity open(Playlist playlist) {
        return Robolectric.buildActivity(PlaylistActivity.class, new Intent(Host.app(), PlaylistActivity.class)
                .putExtra("extra_playlist", store.getPlaylist(playlist.getId()))).setup().get();
    }

    @Test
    public void playlistScreenPrunesMissingSongsSearchesShufflesPlaysAndRemoves() {
        // Road holds songs 4, 1, 0 and 2 in that order, and song 2 is deleted from the content
        // provider before the screen opens.
        Playlist road = insert("Road", 4, 1, 0, 2);
        Host.app().getContentResolver().delete(songs.get(2).getUri(), null, null);
        PlaylistActivity screen = open(road);
        assertEquals("Road", screen.getTitle().toString());
        // The screen lists titles alphabetically while the store keeps insertion order; both have
        // lost the deleted song.
        assertEquals(asList("Copper Sky", "Harbor", "Quiet Roads"), texts(screen.recyclerView, R.id.tv_song_title));
        assertEquals(asList("Quiet Roads", "Harbor", "Copper Sky"), titles(store.getPlaylist(road.getId()).getSongDetails()));

        search(screen.searchItem, "har");
        assertEquals(asList("Harbor"), texts(screen.recyclerView, R.id.tv_song_title));
        screen.searchItem.collapseActionView();

        // The floating button shuffles, so the queue is compared sorted because its order varies.
        screen.fab.performClick();
        Host.runRequestedService();
        assertTrue(PlayerService.shuffle);
        assertEquals(asList("Copper Sky", "Harbor", "Quiet Roads"), sorted(titles(PlayerService.queue)));

        // Clicking a row plays it, marks it as now playing and opens the player.
        row(screen.recyclerView, "Harbor").performClick();
        Host.idle();
        assertEquals("Harbor", PlayerService.getCurrentSong().getTitle());
        assertEquals(View.VISIBLE, row(screen.recyclerView, "Harbor").findViewById(R.id.music_play_now).getVisibility());
        assertTrue(started(screen).contains(PlayerActivity.class.getName()));

        // Removing from the playlist updates both the screen and the stored order.
        menu(row(screen.recyclerView, "Copper Sky").findViewById(R.id.iv_more_icon), R.id.action_remove_from_playlist);
        assertEquals(asList("Harbor", "Quiet Roads"), texts(screen.recyclerView, R.id.tv_song_title));
        assertEquals(asList("Quiet Roads", "Harbor"), titles(store.getPlaylist(road.getId()).getSongDetails()));
    }

    @Test
    public void aPlaylistWhoseSongsAllLeftTheLibraryIsDeletedWhenOpened() {
        // One holds only song 4, which is also a favourite, and that song is then deleted from the
        // library.
        Playlist one = insert("One", 4);
        store.addFavorite(songs.get(4));
        Host.app().getContentResolver().delete(songs.get(4).getUri(), null, null);
        PlaylistActivity screen = open(one);
        Host.idle();
        // Opening the emptied playlist shows the empty view and deletes the playlist from the
        // store.
        assertEquals(View.VISIBLE, screen.emptyView.getVisibility());
        assertNull(store.getPlaylist(one.getId()));
        assertEquals(asList(), store.getPlaylistNames());

        // The favorites are emptied by the same prune, never deleted.
        open(store.findFavorites());
        assertTrue(store.findFavorites().isEmpty());
    }

    @Test
    public void theStoreSurvivesARestartAndKeepsTheFavoritesApart() {
        Playlist road = insert("Road", 1, 2);
        store.addFavorite(songs.get(0));
        // Deleting the favorites and then favouriting again gives favorites named Favorite that
        // hold only the new song.
        store.deletePlaylist(store.findFavorites());
        store.addFavorite(songs.get(3));

        PlaylistManager restarted = new PlaylistManager(Host.app());
        assertEquals(asList("Road"), restarted.getPlaylistNames());
        assertEquals(asList("Harbor", "Last Tram"), titles(restarted.getPlaylist(road.getId()).getSongDetails()));
        assertTrue(restarted.isFavorite(songs.get(3)));
        assertFalse(restarted.isFavorite(songs.get(0)));
        assertEquals("Favorite", restarted.findFavorites().getName());

        // Removing a song that left the library deletes the playlist it empties, but not the favorites.
        restarted.removeSong(songs.get(1));
        restarted.removeSong(songs.get(2));
        restarted.removeSong(songs.get(3));
        assertNull(restarted.getPlaylist(road.getId()));
        assertTrue(restarted.findFavorites().isEmpty());
        // A new playlist must get an id different from the favorites' id.
        Playlist next = new Playlist();
        next.setName("Next");
        restarted.insertPlaylist(next);
        assertNotEquals(restarted.findFavorites().getId(), next.getId());
        // A fresh manager reads back two playlists: the favorites and Next.
        assertEquals(2, new PlaylistManager(Host.app()).getPlaylists(() -> false).size());
    }
}

/*
 * Robolectric checks of MainActivity's first screen. With storage granted, the pager shows five
 * tabs in a fixed order, and the title matches the first tab. The songs list is visible and holds
 * the five sample songs ordered by title. With storage denied, the negative button of the dialog
 * that appears finishes the activity.
 */
package com.ralroza.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.fragment.SongsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        Host.installLibrary();
        Host.addSampleSongs();
    }

    @Test
    public void grantedStorageShowsTheFiveTabsWithTheLibrarysSongs() {
        MainActivity activity = Host.startMain(true).get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        List<CharSequence> titles = new ArrayList<>();
        // Collects the title of each page from the pager adapter, so both the order and the count
        // of tabs are checked.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i));
        }
        assertEquals(Arrays.asList("Songs", "Playlists", "Folders", "Albums", "Artists"), titles);
        assertEquals("Songs", activity.getTitle().toString());

        SongsFragment songs = (SongsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = songs.recyclerView;
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> shown = new ArrayList<>();
        // getPlayableSongs lists only song rows, leaving out extra rows such as the shuffle row
        // and ad rows.
        for (com.ralroza.musicplayer.model.Song song : songs.mAdapter.getPlayableSongs()) {
            shown.add(song.getTitle());
        }
        // The sample songs are expected in alphabetical title order.
        assertEquals(Arrays.asList("Copper Sky", "Harbor", "Last Tram", "Morning Light", "Quiet Roads"), shown);
    }

    @Test
    public void deniedStorageClosesTheApp() {
        MainActivity activity = Host.startMain(false).get();
        // The latest dialog is the one shown after storage is refused; its negative button ends
        // the app once the looper idles.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }
}

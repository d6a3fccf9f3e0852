/*
 * Robolectric tests of the main screen's start-up. They cover which tab it reopens on, building
 * the tabs once storage is allowed from system settings, and setting a ringtone after
 * write-settings access is allowed. They also check how the two permission requesters answer.
 * Permission state is changed through Robolectric shadows, and the app's trips to settings are
 * read as started-for-result intents from the activity's shadow. A return from settings is played
 * back with receiveResult. Host.startMain(false) starts without storage, which shows a dialog and
 * leaves the pager without an adapter.
 */
package com.ralroza.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.fragment.SongsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import java.util.ArrayList;
import java.util.List;

import app.adapter.SongListAdapter;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.permission.SystemPermissionRequester;
import host.Host;

/**
 * Start and storage access (the last tab, the settings path) and the ringtone's settings flow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainScreenTest {
    @Before
    public void setUp() {
        Host.installLibrary();
        Host.addSampleSongs();
    }

    @Test
    public void reopeningReturnsToTheLastTabUsed() {
        ActivityController<MainActivity> first = Host.startMain(true);
        ((SmartTabLayout) first.get().findViewById(R.id.tabs)).getTabAt(3).performClick();
        // The full pause, stop and destroy sequence ends the first screen before a second one
        // starts.
        first.pause().stop().destroy();

        MainActivity again = Host.startMain(true).get();
        // The new screen opens on tab 3, titled Albums.
        assertEquals(3, ((ViewPager) again.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Albums", again.getTitle().toString());
    }

    @Test
    public void storageAllowedInTheSettingsScreenBuildsTheTabs() {
        MainActivity activity = Host.startMain(false).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = settingsScreen(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // No tabs exist while storage is denied.
        assertNull(((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter());

        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Settings returns RESULT_CANCELED, yet the tabs are built. The screen therefore goes by
        // the permission itself, not the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        // Five tabs are built and the title becomes Songs.
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals("Songs", activity.getTitle().toString());
    }

    @Test
    public void ringtoneIsSetAfterWritingIsAllowedInTheSettingsScreen() {
        // Writing system settings is refused before the screen starts.
        writeSettings(AppOpsManager.MODE_ERRORED);
        MainActivity activity = Host.startMain(true).get();
        SongsFragment songs = (SongsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        Host.idle();
        RecyclerView.ViewHolder row;
        int position = 0;
        // Pre-increment starts the search at position 1, past the shuffle row, and skips any
        // holder that is not a song row.
        do row = songs.recyclerView.findViewHolderForAdapterPosition(++position);
        while (!(row instanceof SongListAdapter.SongViewHolder));
        ((SongListAdapter.SongViewHolder) row).moreButton.performClick();
        // The row's menu appears as a popup whose content is a list of menu items.
        ListView menu = (ListView) shadowOf(Host.app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Only the Set ringtone item is clicked.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.action_set_ringtone) {
                menu.performItemClick(null, i, 0);
            }
        }
        ShadowActivity.IntentForResult settings = settingsScreen(activity);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // No ringtone is set while writing is refused.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With writing allowed, returning from settings finishes the pending ringtone request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        // The ringtone becomes the first playable song's URI.
        assertEquals(songs.mAdapter.getPlayableSongs().get(0).getUri(),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void eachRequestIsAnsweredForItsOwnPermissionsAlone() {
        MainActivity activity = Host.startMain(true).get();
        List<String> answers = new ArrayList<>();
        PermissionCallback callback = new PermissionCallback() {
            public void onGranted() { answers.add("granted"); }
            public void onDenied() { answers.add("denied"); }
            public void onSettingsOpened() { answers.add("settings"); }
        };
        // A request refused at the prompt leaves no trace in the next one, which is allowed.
        PermissionRequester requester = new PermissionRequester(activity);
        requester.requestPermissions(callback, Manifest.permission.RECORD_AUDIO);
        // The RECORD_AUDIO result arrives while it is not granted; it shows a dialog, which is
        // dismissed and adds no answer.
        requester.onRequestPermissionsResult(Host.PERMISSION_REQUEST);
        ShadowDialog.getLatestDialog().dismiss();
        requester.requestPermissions(callback, Manifest.permission.CAMERA);
        // CAMERA is granted after the request but before its result, and the result reports
        // granted.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        requester.onRequestPermissionsResult(Host.PERMISSION_REQUEST);
        assertEquals(asList("granted"), answers);

        // The settings requester can grant only its two settings permissions.
        new SystemPermissionRequester(activity).requestPermissions(callback, Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is not one of its settings permissions, so it is denied at once.
        assertEquals(asList("granted", "denied"), answers);
    }

    static void writeSettings(int mode) {
        // Sets the write-settings app op to the given mode for this app's uid and package.
        shadowOf(Host.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), Host.app().getPackageName(), mode);
    }

    /** The next screen started for a result, past the system's permission prompts. */
    static ShadowActivity.IntentForResult settingsScreen(Activity activity) {
        ShadowActivity.IntentForResult next;
        // Takes started-for-result intents in turn and skips those whose action does not start
        // with android.settings. It returns null once none are left.
        do next = shadowOf(activity).getNextStartedActivityForResult();
        while (next != null && !next.intent.getAction().startsWith("android.settings"));
        return next;
    }
}

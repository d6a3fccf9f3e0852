/*
 * Robolectric tests for what back does on MainActivity. With the drawer open, back closes it.
 * Otherwise, if show_rate is still set and a network is present, back shows the rate dialog; after
 * rating, back offers the more-apps dialog, and closing either one ends the app. Each test starts
 * a fresh screen through start(), presses back through back(), and reads the showing dialog
 * through shown().
 */
package com.ralroza.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.feedback.FeedbackActivity;
import com.ralroza.musicplayer.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.core.music.loader.PreferenceUtils;
import app.model.MoreApp;
import app.moreapps.MoreAppsDialog;
import host.Host;

/**
 * Back: the drawer, the rate dialog, the more-apps dialog, then the app closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ExitTest {
    MainActivity activity;

    @Before
    public void setUp() {
        Host.installLibrary();
        Host.addSampleSongs();
    }

    void start() {
        activity = Host.startMain(true).get();
        // Clears recorded activity starts so later checks see only the starts caused by back and
        // the dialog buttons.
        shadowOf(activity).clearNextStartedActivities();
    }

    void back() {
        activity.onBackPressed();
        // Idles a full second so delayed posts that show or close dialogs have run.
        Host.idleFor(1000);
    }

    Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one has been dismissed, so tests can
        // assert that nothing is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void tap(int button) {
        shown().findViewById(button).performClick();
        Host.idle();
    }

    @Test
    public void backClosesTheDrawerThenOffersRatingAndLaterCloses() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Host.idleFor(1000);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        back();
        // Runs 50 frames of drawer scrolling so its close animation finishes under the paused
        // looper.
        for (int frame = 0; frame < 50; frame++) {
            drawer.computeScroll();
            Host.idleFor(20);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(shown());
        assertFalse(activity.isFinishing());

        back();
        // Remind-later finishes the screen without starting anything, and the rate dialog is
        // offered again on the next start.
        tap(R.id.rd_btn_remind_later);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        start();
        back();
        assertTrue(shown().findViewById(R.id.rd_btn_good).isShown());
    }

    @Test
    public void goodOpensTheStorePageAndNotGoodTheFeedbackScreen() {
        start();
        back();
        tap(R.id.rd_btn_good);
        assertTrue(activity.isFinishing());
        assertEquals("market://details?id=com.ralroza.musicplayer", shadowOf(activity).getNextStartedActivity().getDataString());

        // show_rate is set again so the second start offers the rate dialog once more; not-good
        // then opens the feedback screen and clears show_rate.
        PreferenceUtils.putBoolean("show_rate", true);
        start();
        back();
        tap(R.id.rd_btn_not_good);
        assertTrue(activity.isFinishing());
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceUtils.getBoolean("show_rate", true));
    }

    @Test
    public void afterRatingBackOffersMoreAppsWhereNoStaysAndYesCloses() {
        start();
        back();
        tap(R.id.rd_btn_good);

        start();
        back();
        // After a good rating, back shows the more-apps dialog with one app. No closes the dialog
        // and keeps the screen open; yes on the next back finishes it.
        RecyclerView apps = shown().findViewById(R.id.recycler_view);
        assertEquals(1, apps.getAdapter().getItemCount());
        tap(R.id.btn_no);
        assertNull(shown());
        assertFalse(activity.isFinishing());
        back();
        tap(R.id.btn_yes);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    public void inLandscapeTheRateDialogHoldsPortraitAndCancelGivesBackTheOrientation() {
        start();
        // A sensor orientation is requested first. The rate dialog requests portrait while it
        // shows, and cancelling it restores the orientation that was requested before.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        back();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        shown().cancel();
        Host.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void withoutNetworkTheRateDialogIsSkippedAndBackCloses() {
        // With no active network info, back skips the rate dialog and finishes the screen at once.
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        back();
        assertNull(shown());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsShowsAtMostSixOfTheApps() {
        start();
        List<MoreApp> list = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            MoreApp app = new MoreApp();
            app.appName = "App " + i;
            list.add(app);
        }
        MoreAppsDialog dialog = new MoreAppsDialog(activity, list);
        assertTrue(dialog.show());
        Host.idle();
        // Of eight apps, six distinct ones are shown, and all of them come from the given list.
        assertEquals(6, new HashSet<>(dialog.adapter.shownApps).size());
        assertTrue(list.containsAll(dialog.adapter.shownApps));
    }
}

/*
 * Robolectric tests for the navigation drawer's items: theme colour, theme background, sleep
 * timer, shake setting and outside links. The helpers run a menu item as if tapped, read back
 * dialogs and views, and reopen MainActivity after a theme change, which finishes the current
 * screen and starts a new one. Tests read stored settings through PreferenceUtils and
 * MainApplication and check them against what the new screen shows. The theme colour array is
 * indexed from 0, while the stored theme position counts from 1.
 */
package com.ralroza.musicplayer;

import static com.ralroza.musicplayer.Ui.dialog;
import static com.ralroza.musicplayer.Ui.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.widget.ColorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;

import app.core.music.loader.PreferenceUtils;
import app.core.util.MusicUtils;
import host.Host;
import lib.core.music.helper.ShakeHelper;

/**
 * The drawer's items: theme colour and background, sleep timer, shake setting and links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DrawerTest {
    /**
     * Set by each test and read by restarted and drawerCountdown, so it must hold the current
     * screen before those helpers run.
     */
    MainActivity activity;
    int[] colors;

    @Before
    public void setUp() {
        Host.installLibrary();
        Host.addSampleSongs();
        // The colour list from theme_colors, indexed from 0, against which the drawer dot and the
        // applied theme colour are compared.
        colors = Host.app().getResources().getIntArray(R.array.theme_colors);
    }

    static NavigationView drawer(MainActivity activity) {
        return activity.findViewById(R.id.nav_view);
    }

    /**
     * Runs the menu item's action directly, then idles so any dialog or activity start it posts
     * has happened before the test looks.
     */
    static void tap(MainActivity activity, int item) {
        drawer(activity).getMenu().performIdentifierAction(item, 0);
        Host.idle();
    }

    /**
     * Reads the colour that the ColorView in the theme item's action view paints with.
     */
    int themeDot(MainActivity activity) {
        ColorView dot = drawer(activity).getMenu().findItem(R.id.nav_theme).getActionView().findViewById(R.id.color_view);
        return dot.paint.getColor();
    }

    /**
     * Checks that a theme change started MainActivity again and finished the old screen. It then
     * starts a new MainActivity with storage granted so the new theme is read at creation.
     */
    MainActivity restarted() {
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return Host.startMain(true).get();
    }

    /**
     * The idle comes after finding the grid so the adapter lays out its holders before tests look
     * them up by position.
     */
    RecyclerView openThemePicker() {
        tap(activity, R.id.nav_theme);
        RecyclerView grid = dialog().findViewById(R.id.recycler_view);
        Host.idle();
        return grid;
    }

    @Test
    public void pickingAThemeColourRestartsTheScreenInThatColour() {
        activity = Host.startMain(true).get();
        // With nothing stored, the drawer dot shows colors[4].
        assertEquals(colors[4], themeDot(activity));
        // Picking position 1 and pressing OK gives colors[1] on the restarted screen, in both the
        // dot and getThemeColor.
        openThemePicker().findViewHolderForAdapterPosition(1).itemView.performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        MainActivity again = restarted();
        assertEquals(colors[1], themeDot(again));
        assertEquals(colors[1], MusicUtils.getThemeColor(again));
    }

    @Test
    public void thePickerMarksTheStoredOneBasedThemeAndKeepsItOnOk() {
        // A stored position of 3 counts from 1, so the check mark shows only on grid index 2 and
        // the theme colour is colors[2]. Pressing OK keeps 3.
        MainApplication.setThemePosition(3);
        activity = Host.startMain(true).get();
        RecyclerView grid = openThemePicker();
        for (int i = 0; i < colors.length; i++) {
            View check = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.check_icon);
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, check.getVisibility());
        }
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, MainApplication.getThemePosition());
        assertEquals(colors[2], MusicUtils.getThemeColor(restarted()));
    }

    @Test
    public void everyThemeColourHasItsStyles() {
        // Style names are the family name plus a number from 1 to the colour count, for example
        // AppTheme1. getIdentifier returns 0 for a missing name, which fails the test.
        for (String family : new String[]{"AppTheme", "AppThemeTransparentStatusBar", "AppThemePlayer", "ActionViewPlayer"}) {
            for (int n = 1; n <= colors.length; n++) {
                assertNotEquals(family + n, 0, Host.app().getResources().getIdentifier(family + n, "style", Host.app().getPackageName()));
            }
        }
    }

    @Test
    public void theChosenThemeBackgroundIsTheOneTheAppReads() {
        activity = Host.startMain(true).get();
        tap(activity, R.id.nav_theme_bg);
        ListView choices = dialog().getListView();
        // With nothing stored, row 0 is checked. Clicking row 1 selects the dark background, and
        // reopening the picker shows row 1 checked.
        assertEquals(0, choices.getCheckedItemPosition());
        choices.performItemClick(null, 1, 1);
        Host.idle();
        assertEquals(R.color.theme_background_dark, MusicUtils.getThemeBackgroundRes(activity));
        tap(activity, R.id.nav_theme_bg);
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
    }

    SeekBar timerBar;

    /**
     * Computes x as a fraction of the track between the left and right padding: 0 lands on the
     * start and 1 on the end. A down event and an up event at that x move the bar, and y is just a
     * point inside it.
     */
    void slideTimerTo(float fraction) {
        timerBar = dialog().findViewById(R.id.timer_seek_bar);
        float x = timerBar.getPaddingLeft() + fraction * (timerBar.getWidth() - timerBar.getPaddingLeft() - timerBar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        timerBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        timerBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    String timerLabel() {
        return ((TextView) dialog().findViewById(R.id.tv_selected_time)).getText().toString();
    }

    /**
     * Milliseconds between the stored stop time and now; time_stop is 0 when the timer is off.
     */
    static long timeLeft() {
        return PreferenceUtils.getLong("time_stop") - Calendar.getInstance().getTimeInMillis();
    }

    TextView drawerCountdown() {
        return drawer(activity).getMenu().findItem(R.id.nav_timer).getActionView().findViewById(R.id.tv_time_remaining);
    }

    @Test
    public void sleepTimerStoresTheStopTimeAndTheDrawerCountsDown() {
        activity = Host.startMain(true).get();
        tap(activity, R.id.nav_timer);
        assertEquals("5'", timerLabel());
        slideTimerTo(0.5f);
        // The label shows progress plus 5 minutes, so progress 0 reads 5'.
        int minutes = timerBar.getProgress() + 5;
        assertEquals(minutes + "'", timerLabel());
        assertTrue(((SwitchCompat) dialog().findViewById(R.id.timer_switch)).isChecked());
        press(DialogInterface.BUTTON_POSITIVE);

        // OK stores now plus minutes times 60,000 ms, and up to five seconds may pass before the
        // check. For 60 minutes, the result must fall between 3,595,000 and 3,600,000 ms.
        assertTrue(timeLeft() <= minutes * 60_000L && timeLeft() > minutes * 60_000L - 5_000);
        assertEquals(View.VISIBLE, drawerCountdown().getVisibility());
        String shown = drawerCountdown().getText().toString();
        // The countdown may already have ticked once, so the text is either the full time or one
        // second less.
        assertTrue(shown, shown.equals(MusicUtils.formatTime(minutes * 60_000L)) || shown.equals(MusicUtils.formatTime(minutes * 60_000L - 1000)));
    }

    @Test
    public void timerMinutesRunFrom5To120AndTheSwitchTurnsItOff() {
        activity = Host.startMain(true).get();
        tap(activity, R.id.nav_timer);
        slideTimerTo(1);
        assertEquals("120'", timerLabel());
        slideTimerTo(0);
        assertEquals("5'", timerLabel());
        press(DialogInterface.BUTTON_POSITIVE);
        // At the start of the range the timer is 5 minutes, so the time left must be over 240,000
        // ms and at most 300,000 ms.
        assertTrue(timeLeft() > 4 * 60_000 && timeLeft() <= 5 * 60_000);

        tap(activity, R.id.nav_timer);
        SwitchCompat on = dialog().findViewById(R.id.timer_switch);
        assertTrue(on.isChecked());
        // With the switch turned off, OK clears time_stop to 0 and hides the drawer countdown.
        on.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, PreferenceUtils.getLong("time_stop"));
        assertEquals(View.GONE, drawerCountdown().getVisibility());
    }

    @Test
    public void shakeToChangeSongIsTurnedOnAndOff() {
        activity = Host.startMain(true).get();
        // Without an accelerometer the shake item is missing from the menu entirely, so findItem
        // returns null.
        assertNull(drawer(activity).getMenu().findItem(R.id.nav_shake));

        // Adds an accelerometer to the shadow sensor manager; only a screen started afterwards
        // offers the shake item.
        shadowOf(Host.app().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = Host.startMain(true).get();
        tap(activity, R.id.nav_shake);
        assertFalse(dialog().getListView().isItemChecked(0));
        dialog().getListView().performItemClick(null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShakeHelper.isEnabled());

        tap(activity, R.id.nav_shake);
        assertTrue(dialog().getListView().isItemChecked(0));
        // The second toggle is checked without pressing OK, because the dialog's listener writes
        // the setting as soon as a row is clicked.
        dialog().getListView().performItemClick(null, 0, 0);
        assertFalse(ShakeHelper.isEnabled());
    }

    @Test
    public void linksStartTheirScreens() {
        activity = Host.startMain(true).get();
        tap(activity, R.id.nav_more_apps);
        assertEquals("market://dev?id=YOUR_DEVELOPER_ID", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(activity, R.id.nav_privacy_policy);
        assertEquals("https://privacy.example/policy/", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(activity, R.id.nav_rate_app);
        assertEquals("market://details?id=com.ralroza.musicplayer", shadowOf(activity).getNextStartedActivity().getDataString());
        // Opening the rate link also stores show_rate as false.
        assertFalse(PreferenceUtils.getBoolean("show_rate", true));
        tap(activity, R.id.nav_share);
        // Share goes through a chooser intent whose EXTRA_INTENT holds the SEND intent with the
        // text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.ralroza.musicplayer"));
    }

    @Test
    public void timesAndColourChecks() {
        // Times are cut to whole seconds: 999 ms shows 0:00. Hours appear only when present:
        // 3,725,000 ms is 1 hour, 2 minutes and 5 seconds, shown as 1:02:05.
        assertEquals("0:00", MusicUtils.formatTime(999));
        assertEquals("1:05", MusicUtils.formatTime(65_000));
        assertEquals("59:59", MusicUtils.formatTime(3_599_000));
        assertEquals("1:02:05", MusicUtils.formatTime(3_725_000));
        assertTrue(MusicUtils.isLightColor(0xFFFDD835));
        assertFalse(MusicUtils.isLightColor(0xFF1A237E));
        assertFalse(MusicUtils.isDarkTheme(MusicUtils.getThemeMode(Host.app())));
        // Adding the night qualifier switches the theme mode the app reads, and isDarkTheme
        // reports it.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(MusicUtils.isDarkTheme(MusicUtils.getThemeMode(Host.app())));
    }

    @Test
    public void marketLinksFallBackToTheWebPage() {
        // Registers a browser activity that handles https VIEW intents. With checkActivities on,
        // starting an intent that no activity handles fails, so the market links fall back to
        // their web page.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(Host.app()).checkActivities(true);
        // Storage is granted by hand because this screen is built directly rather than through
        // Host.startMain.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back brings up the rate dialog, and its good button opens the web page instead of the
        // market link.
        activity.onBackPressed();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.rd_btn_good).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.ralroza.musicplayer", shadowOf(activity).getNextStartedActivity().getDataString());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.nav_more_apps);
        assertEquals("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(activity, R.id.nav_rate_app);
        assertEquals("https://play.google.com/store/apps/details?id=com.ralroza.musicplayer", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

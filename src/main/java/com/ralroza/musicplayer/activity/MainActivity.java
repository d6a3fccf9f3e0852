/*
 * Runs the music library screen: a navigation drawer, a pager of five library tabs and a mini
 * player bar at the bottom. onCreate binds the views and listeners, starts billing, resumes any
 * sleep countdown and then asks for storage access. The pager and its fragments are built only in
 * onGranted, so pagerAdapter is null until then; setRefreshNeeded and onActivityResult check for
 * that. Player events arrive in onEvent and update the mini player's title, artist, cover, play
 * state and progress. The sleep timer's end time lives in the "time_stop" preference, and the
 * selected tab index is saved in onDestroy and restored when the pager is built.
 */
package com.ralroza.musicplayer.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.fragment.AlbumsFragment;
import com.ralroza.musicplayer.fragment.ArtistsFragment;
import com.ralroza.musicplayer.fragment.BaseFragment;
import com.ralroza.musicplayer.fragment.FoldersFragment;
import com.ralroza.musicplayer.fragment.PlaylistFragment;
import com.ralroza.musicplayer.fragment.SongsFragment;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;
import com.ralroza.musicplayer.widget.CustomProgressBar;
import com.ralroza.musicplayer.widget.PlayPauseButton;
import com.ralroza.widget.ColorView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import app.AppUtils;
import app.billing.BillingManager;
import app.moreapps.MoreAppsDialog;
import app.music.loader.ObserverRegistry;
import app.core.music.loader.PreferenceUtils;
import lib.core.music.helper.ShakeHelper;
import lib.core.music.helper.ThemeBackgroundPicker;
import app.glide.api.GlideApp;
import app.adapter.ThemePicker;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.rate.RateDialog;
import app.core.util.MusicUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is its own page listener, drawer menu listener and permission callback, so all of
 * those hooks arrive in the methods below.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        NavigationView.OnNavigationItemSelectedListener, PermissionCallback {
    /**
     * Set in onCreateOptionsMenu and null before the menu exists, which is why onPageSelected
     * checks it.
     */
    private MenuItem searchItem;
    private ViewPager viewPager;
    private MoreAppsDialog exitDialog;
    private SmartTabLayout tabLayout;
    /**
     * Holds the billing connection, which onDestroy ends.
     */
    private BillingManager adsHelper;
    /**
     * Shown or hidden by updateRemoveAdsItem from the pro state and the ad settings.
     */
    private MenuItem removeAdsItem;
    private TextView songTitleView;
    private TextView songArtistView;
    private View bottomPlayer;
    private DrawerLayout drawerLayout;
    private PlayPauseButton playPauseButton;
    private CustomProgressBar progressBar;
    /**
     * Text inside the timer drawer item's action view; it is visible only while a countdown runs.
     */
    private TextView timerRemainingView;
    private ImageView coverView;
    private PermissionRequester permissionHelper;
    /**
     * Null until storage access is granted and onGranted builds the tabs.
     */
    private TabPagerAdapter pagerAdapter;
    /**
     * At most one countdown is live, because startSleepTimer cancels the old one before it creates
     * a new one.
     */
    private CountDownTimer sleepTimer;

    /**
     * Its shape matches the callback passed to addThemeListener in onBottomPlayerClick.
     */
    private void expandPlayer(boolean shown) {
        PlayerActivity.start(this);
    }

    /**
     * Clears every tab's reload flag before leaving for the player, then hands expandPlayer to
     * addThemeListener instead of opening the player directly.
     */
    private void onBottomPlayerClick(View v) {
        setRefreshNeeded(false);
        addThemeListener(this::expandPlayer);
    }

    /**
     * The picker gives zero-based positions while the stored theme position is one-based, so
     * picker position 2 is saved as 3; the theme menu case subtracts one again when it preselects.
     */
    private void restartWithTheme(int oldPosition, int position) {
        MainApplication.setThemePosition(position + 1);
        // Restart this activity without animation to apply the new theme
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // The zero transitions, set both after starting the new activity and after finishing this
        // one, keep the theme swap from animating in either direction.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Runs once from onCreate, so a later change to the preference, such as the one the rate menu
     * item makes, takes effect only when the activity is next created.
     */
    private void initExitDialogIfNeeded() {
        if (PreferenceUtils.getBoolean("show_rate", true)) return;
        // The null check keeps a single dialog instance, configured once.
        if (exitDialog == null) {
            exitDialog = new MoreAppsDialog(this);
            exitDialog.setRandomGift(true);
        }
    }

    private boolean showExitDialog() {
        // show both tries to show the dialog and reports whether it did. exitDialog is only
        // created when the "show_rate" preference is false. Otherwise it stays null and back press
        // skips it.
        return exitDialog != null && exitDialog.show();
    }

    /**
     * A fresh dialog is built on every back press; its show result decides whether back handling
     * goes on to the exit dialog.
     */
    private boolean showRateDialog() {
        RateDialog dialog = new RateDialog(this);
        dialog.setIconTint(0xFFFDD835);
        dialog.setButtonTint(MusicUtils.getAccentColor(this));
        return dialog.show();
    }

    /**
     * Lets the user pick a sleep duration of 5 to 120 minutes: the bar runs from 0 to 115 and
     * every reading adds 5, so progress 0 means 5 minutes and progress 115 means 120.
     */
    private void showTimerDialog() {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_timer, null, false);
        SwitchCompat timerSwitch = contentView.findViewById(R.id.timer_switch);
        TextView selectedTimeView = contentView.findViewById(R.id.tv_selected_time);
        AppCompatSeekBar seekBar = contentView.findViewById(R.id.timer_seek_bar);
        seekBar.setMax(115); // 5->120 minutes
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label; the starting label is set after the switch
                // state is chosen below.
                if (fromUser) selectedTimeView.setText((progress + 5) + "'");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar turns the switch on, so choosing a time also arms the timer.
                timerSwitch.setChecked(true);
            }
        });
        Calendar current = Calendar.getInstance();
        long timeStop = PreferenceUtils.getLong("time_stop");
        // A stored end time still in the future means a countdown is running and the switch starts
        // on. Otherwise the switch starts off and the bar resets to 0, which is 5 minutes.
        if (timeStop - current.getTimeInMillis() > 0) {
            timerSwitch.setChecked(true);
        } else {
            timerSwitch.setChecked(false);
            seekBar.setProgress(0);
        }
        selectedTimeView.setText((seekBar.getProgress() + 5) + "'");
        new MaterialAlertDialogBuilder(this)
                .setView(contentView)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (timerSwitch.isChecked()) {
                        // Example: progress 25 adds (25 + 5) * 60 * 1000 = 1,800,000 ms, an end
                        // time 30 minutes from now. The product is int arithmetic, and the largest
                        // value, 7,200,000 for 120 minutes, fits easily.
                        PreferenceUtils.putLong("time_stop",
                                Calendar.getInstance().getTimeInMillis()
                                        + (seekBar.getProgress() + 5) * 60 * 1000);
                    } else {
                        PreferenceUtils.remove("time_stop");
                    }
                    // Called in both branches, so the drawer countdown restarts for a new end time
                    // or hides after the preference is removed.
                    startSleepTimer();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Works from the stored end time rather than a duration, so a recreated activity resumes the
     * countdown where it was. An end time that is not in the future hides the countdown view.
     */
    private void startSleepTimer() {
        // Cancelling first stops two countdowns from writing to the same view.
        cancelSleepTimer();
        long remainingTime = PreferenceUtils.getLong("time_stop")
                - Calendar.getInstance().getTimeInMillis();
        if (remainingTime > 0) {
            // Ticks once a second and shows the remaining milliseconds as formatted time.
            sleepTimer = new CountDownTimer(remainingTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    timerRemainingView.setText(MusicUtils.formatTime(
                            millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    timerRemainingView.setVisibility(View.GONE);
                }
            };
            sleepTimer.start();
            timerRemainingView.setVisibility(View.VISIBLE);
        } else timerRemainingView.setVisibility(View.GONE);
    }

    /**
     * Clearing the field lets later calls skip the cancel when nothing is running.
     */
    private void cancelSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
    }

    /**
     * The item is hidden when the user is pro or when no ad type (banner, interstitial or native)
     * is enabled; otherwise it is shown. Both branches tolerate a missing menu item.
     */
    private void updateRemoveAdsItem(boolean isPro) {
        if (isPro || !(AppUtils.getInstance(this).isBannerEnabled()
                || AppUtils.getInstance(this).isInterstitialEnabled()
                || AppUtils.getInstance(this).isNativeEnabled())) {
            if (removeAdsItem != null) removeAdsItem.setVisible(false);
        } else if (removeAdsItem != null) removeAdsItem.setVisible(true);
    }

    /**
     * Passes the flag to every tab fragment and does nothing before the pager exists. Callers pass
     * false just before they leave for another screen.
     */
    @Override
    public void setRefreshNeeded(boolean value) {
        if (pagerAdapter != null) {
            for (BaseFragment fragment : pagerAdapter.fragments) {
                fragment.setLoadNeeded(value);
            }
        }
    }

    @Override
    public String getThemeName() {
        return "AppThemeTransparentStatusBar";
    }

    /**
     * Copies the tab title to the toolbar and collapses an open search view so it does not carry
     * over to the new tab.
     */
    @Override
    public void onPageSelected(int position) {
        setTitle(pagerAdapter.getPageTitle(position));
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
    }

    /**
     * The add order fixes the tab indices, so songs is index 0, which onActivityResult relies on.
     */
    @Override
    public void onGranted() {
        pagerAdapter = new TabPagerAdapter();
        pagerAdapter.addFragment(new SongsFragment(), R.string.songs);
        pagerAdapter.addFragment(new PlaylistFragment(), R.string.playlist);
        pagerAdapter.addFragment(new FoldersFragment(), R.string.folders);
        pagerAdapter.addFragment(new AlbumsFragment(), R.string.albums);
        pagerAdapter.addFragment(new ArtistsFragment(), R.string.artists);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // With five tabs this gives a limit of 4, which keeps every tab alive so none is rebuilt
        // when swiped off screen.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        // Restores the tab index that onDestroy saved.
        viewPager.setCurrentItem(PreferenceUtils.getInt("last_fragment"));
        tabLayout.setViewPager(viewPager);
        setTitle(pagerAdapter.getPageTitle(viewPager.getCurrentItem()));
        // When launched with the player service's expand action, the full player opens as soon as
        // the tabs are ready.
        if (PlayerService.ACTION_EXPAND_PLAYER.equals(getIntent().getAction())) {
            PlayerActivity.start(this);
        }
    }

    @Override
    public void onDenied() {
        // Storage access is required, so a refusal closes the activity.
        finish();
    }

    @Override
    public void onSettingsOpened() {
        // Clears the reload flags while the user is away in system settings.
        setRefreshNeeded(false);
    }

    @Override
    public int[] getEventIds() {
        // These are the events onEvent handles; each has its own branch there.
        return new int[]{ObserverRegistry.SONG_STARTED, ObserverRegistry.PLAYBACK_PAUSED,
                ObserverRegistry.PLAYBACK_STOPPED, ObserverRegistry.PLAYBACK_PROGRESS,
                ObserverRegistry.SERVICE_STOPPED, ObserverRegistry.PLAYER_STATE};
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission helper sees the result first. If it does not claim the request code and
        // the pager exists, the result goes to the songs tab at index 0.
        if (!permissionHelper.onSettingsResult(requestCode) && pagerAdapter != null) {
            pagerAdapter.getItem(0).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer. Next it offers the rate dialog, then the exit dialog. The
        // activity closes only when neither dialog was shown.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (!showRateDialog() && !showExitDialog()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, ahead of any theme or layout work in the base class.
        AppUtils.prepare(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Init exit dialog
        initExitDialogIfNeeded();

        // Init layout
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabs);
        songTitleView = findViewById(R.id.tv_song_title);
        songArtistView = findViewById(R.id.tv_song_artist);
        playPauseButton = findViewById(R.id.play_pause_button);
        bottomPlayer = findViewById(R.id.bottom_player);
        progressBar = findViewById(R.id.custom_progress_bar);

        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        // Shake gesture
        ShakeHelper shakeHelper = new ShakeHelper(this);
        // Devices whose sensors fail ShakeHelper's check lose the shake item from the drawer.
        if (!shakeHelper.isSupported()) {
            navigationView.getMenu().removeItem(R.id.nav_shake);
        }

        // Set up navigation drawer
        coverView = (ImageView) navigationView.getHeaderView(0);
        ColorView colorView = navigationView.getMenu().findItem(R.id.nav_theme).getActionView()
                .findViewById(R.id.color_view);
        colorView.setColor(MusicUtils.getThemeColor(this));
        timerRemainingView = navigationView.getMenu().findItem(R.id.nav_timer)
                .getActionView().findViewById(R.id.tv_time_remaining);
        // Resumes a countdown whose end time was saved before this activity was created.
        startSleepTimer();

        removeAdsItem = navigationView.getMenu().findItem(R.id.nav_remove_ads);
        // Sets the item from the locally known pro state; the billing listener corrects it once
        // the purchase check answers.
        updateRemoveAdsItem(AppUtils.isPro(this));

        // Bottom player click
        View.OnClickListener onBottomPlayerMiniClick = this::onBottomPlayerClick;
        bottomPlayer.setOnClickListener(onBottomPlayerMiniClick);
        songArtistView.setOnClickListener(onBottomPlayerMiniClick);
        songTitleView.setOnClickListener(onBottomPlayerMiniClick);
        progressBar.setOnClickListener(onBottomPlayerMiniClick);
        findViewById(R.id.btn_play_pause).setOnClickListener((v) -> PlayerService.togglePlayPause());
        View btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener((v) -> PlayerService.playNext());
        // Returning true consumes the long press, so the normal click on next does not also fire.
        btnNext.setOnLongClickListener((v) -> {
            PlayerService.seekTo(-1);
            return true;
        });
        View btnPrevious = findViewById(R.id.btn_previous);
        btnPrevious.setOnClickListener((v) -> PlayerService.playPrevious());
        // Same as the next button: the long press seeks instead of skipping, and returning true
        // stops the click from firing.
        btnPrevious.setOnLongClickListener((v) -> {
            PlayerService.seekTo(-2);
            return true;
        });

        // On a purchase, ads and the remove-ads item are hidden. Otherwise ads stay shown, the
        // theme is applied and the item is shown.
        adsHelper = new BillingManager(this, new BillingManager.BillingListener() {
            @Override
            public void onPurchased() {
                setAdsVisible(false);
                updateRemoveAdsItem(true);
            }

            @Override
            public void onNotPurchased() {
                setAdsVisible(true);
                ensureThemeApplied();
                updateRemoveAdsItem(false);
            }
        });

        permissionHelper = new PermissionRequester(this);
        // Cancel on the deny dialog is the user's way to refuse, which closes the app.
        permissionHelper.showCancel = true;
        // From Android 10 on, read access is requested; on older versions write access is
        // requested, which also grants reading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionHelper.requestPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            permissionHelper.requestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Kept so onPageSelected can collapse the search view when the tab changes.
        searchItem = menu.findItem(R.id.action_search);
        return true;
    }

    @Override
    public void onDestroy() {
        // Before the activity goes away, the exit dialog's ads are refreshed and the billing
        // connection is ended.
        if (exitDialog != null) {
            exitDialog.refreshAds();
        }
        adsHelper.endConnection();
        // Cancels the countdown so it stops writing to this activity's views; the end time stays
        // stored for the next creation.
        cancelSleepTimer();
        // Saves the tab index that onGranted restores.
        PreferenceUtils.putInt("last_fragment", viewPager.getCurrentItem());
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Cases that open another app clear the reload flags first. Each store link tries the
        // market scheme and falls back to the web page when no app handles it; a second failure is
        // only logged.
        switch (menuItem.getItemId()) {
            case R.id.nav_more_apps: {
                try {
                    setRefreshNeeded(false);
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://dev?id=YOUR_DEVELOPER_ID")));
                } catch (Exception ignored) {
                    try {
                        setRefreshNeeded(false);
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
            case R.id.nav_privacy_policy: {
                try {
                    setRefreshNeeded(false);
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://privacy.example/policy/")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
            case R.id.nav_rate_app: {
                // Marks rating as done before opening the store, so the next onCreate builds the
                // exit dialog.
                PreferenceUtils.putBoolean("show_rate", false);
                try {
                    setRefreshNeeded(false);
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (Exception ignored) {
                    try {
                        setRefreshNeeded(false);
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
            case R.id.nav_share: {
                try {
                    setRefreshNeeded(false);
                    String shareMessage = "Hey check out my app at: "
                            + "https://play.google.com/store/apps/details?id=" + getPackageName();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                            .putExtra(Intent.EXTRA_TEXT, shareMessage)
                            .setType("text/plain");
                    // The chooser lets the user pick which app shares the text.
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
            case R.id.nav_theme_bg:
                ThemeBackgroundPicker.show(this);
                return true;
            case R.id.nav_theme: {
                ThemePicker picker = new ThemePicker(this);
                // Subtracting one turns the stored one-based theme position back into the picker's
                // zero-based index.
                picker.setSelectedIndex(MainApplication.getThemePosition() - 1);
                picker.setOnColorSelectedListener(this::restartWithTheme);
                picker.show();
            }
            return true;
            case R.id.nav_timer:
                showTimerDialog();
                return true;
            case R.id.nav_shake:
                ShakeHelper.showSettings(this);
                return true;
            case R.id.nav_remove_ads:
                // Starts the purchase; the outcome comes back through the billing listener set up
                // in onCreate.
                adsHelper.purchasePro();
                return true;
            default:
                // Returning false for unhandled items leaves them unselected in the drawer.
                return false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code goes to the helper; it does not receive the grant results array.
        permissionHelper.onRequestPermissionsResult(requestCode);
    }

    @Override
    public void onEvent(int event, Object... args) {
        super.onEvent(event, args);
        if (event == ObserverRegistry.SONG_STARTED) {
            // For SONG_STARTED, args[0] is the song and args[1] is a flag that skips the cover
            // load when true.
            Song song = (Song) args[0];
            bottomPlayer.setVisibility(View.VISIBLE);
            playPauseButton.setPlaying(true);
            if (!(boolean) args[1]) {
                GlideApp.with(this).load(
                        song.getCoverUri()).centerCrop().error(R.drawable.default_song_cover)
                        .placeholder(R.drawable.default_song_cover).into(coverView);
            }
            songTitleView.setText(song.getTitle());
            songArtistView.setText(song.getArtist());
            progressBar.setMax(song.getDuration());
        } else if (event == ObserverRegistry.PLAYBACK_PROGRESS) {
            // The position is relative to the maximum set from the song duration when the song
            // started.
            progressBar.setProgress((Integer) args[0]);
        } else if (event == ObserverRegistry.PLAYBACK_PAUSED) {
            playPauseButton.setPlaying(false);
        } else if (event == ObserverRegistry.PLAYBACK_STOPPED) {
            playPauseButton.setPlaying(false);
            // A stop clears the progress to zero, while a pause keeps it.
            progressBar.setProgress(0L);
        } else if (event == ObserverRegistry.SERVICE_STOPPED) {
            bottomPlayer.setVisibility(View.GONE);
        } else if (event == ObserverRegistry.PLAYER_STATE) {
            // For PLAYER_STATE, args[0] is the song list, args[1] the current song, args[2] the
            // playing flag and args[5] the position. A missing, null or empty list hides the mini
            // bar instead.
            if (args.length > 0 && args[0] != null && ((List<Song>) args[0]).size() > 0) {
                Song song = (Song) args[1];
                bottomPlayer.setVisibility(View.VISIBLE);
                playPauseButton.setPlaying((boolean) args[2]);
                GlideApp.with(this).load(song.getCoverUri()).centerCrop()
                        .error(R.drawable.default_song_cover)
                        .placeholder(R.drawable.default_song_cover).into(coverView);
                songTitleView.setText(song.getTitle());
                songArtistView.setText(song.getArtist());
                progressBar.setMax(song.getDuration());
                progressBar.setProgress((Integer) args[5]);
            } else {
                bottomPlayer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps two parallel lists that addFragmentWithTitle grows together, so index i gives both the
     * fragment and the title of tab i.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<BaseFragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter() {
            super(getSupportFragmentManager());
        }

        public void addFragment(BaseFragment fragment, @StringRes int titleRes) {
            // Resolves the string resource now, so the stored title is plain text.
            addFragmentWithTitle(fragment, getString(titleRes));
        }

        public void addFragmentWithTitle(BaseFragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @NonNull
        @Override
        public BaseFragment getItem(int position) {
            // Returns the instance added earlier instead of creating one, so setRefreshNeeded and
            // onActivityResult reach the fragments held in this list.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}

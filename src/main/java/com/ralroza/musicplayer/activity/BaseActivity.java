/*
 * Provides the behaviour shared by the app's activities. It loads the theme named by getThemeName
 * before the superclass onCreate, registers eventListener in ObserverRegistry for each id from
 * getEventIds, and removes the same ids in onDestroy. Lifecycle calls are forwarded to the banner
 * view and to ThemeHelper. Song deletion goes through the content resolver; if a
 * RecoverableSecurityException is thrown, the song waits in pendingSong while the system prompt
 * runs, and onActivityResult retries after RESULT_OK. setRingtone creates a
 * SystemPermissionRequester for WRITE_SETTINGS on first use, and that requester also gets the
 * first look at activity results.
 */
package com.ralroza.musicplayer.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.firebase.ads.BannerAds;
import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;

import app.music.loader.ObserverRegistry;
import app.core.music.loader.PlaylistManager;
import app.core.music.loader.ToastUtils;
import app.permission.PermissionCallback;
import app.permission.SystemPermissionRequester;
import app.core.ui.helper.ThemeHelper;

/**
 * Base activity which implemented some callbacks
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Bound once so that the very same listener object is passed to both addObserver in onCreate
     * and removeObserver in onDestroy.
     */
    public final ObserverRegistry.Observer eventListener = this::onEvent;
    public ThemeHelper themeHelper;
    public BannerAds bannerAds;
    public SystemPermissionRequester permissionRequester;
    /**
     * Song waiting for the user's consent to delete it; set while the system prompt is open and
     * cleared on success or when the prompt cannot be launched.
     */
    public Song pendingSong;

    /**
     * @param song The song to delete
     * @return True, if can delete song. False, otherwise
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public boolean deleteSong(Song song) {
        // On success the player service and the playlist manager are told, so queues and playlists
        // drop the song as well.
        try {
            // We have write permission to modify the media
            getContentResolver().delete(song.getUri(), null, null);
            PlayerService.onSongDeleted(song);
            PlaylistManager.getInstance().removeSong(song);

            pendingSong = null;
            return true;
        } catch (SecurityException securityException) {
            try {
                // We don't have permission to modify the media
                // Show permission dialog
                pendingSong = song;

                // Only a RecoverableSecurityException carries a user action; any other
                // SecurityException fails this cast, the inner catch absorbs it, and false is
                // returned. The user's answer comes back to onActivityResult under request code
                // 13.
                startIntentSenderForResult(((RecoverableSecurityException) securityException).getUserAction()
                        .getActionIntent().getIntentSender(), 13, null, 0, 0, 0, null);
            } catch (Exception exception) {
                pendingSong = null;
            }
        }

        // Also reached after the prompt was launched, so false here can mean "decision pending" as
        // well as failure.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission requester gets the first chance at every result; only results it does not
        // claim are checked for the delete request.
        if (permissionRequester == null || !permissionRequester.onActivityResult(requestCode)) {
            if (requestCode == 13) {
                if (resultCode == Activity.RESULT_OK) {
                    // Retries with the stored song once access is granted; deleteSong returns
                    // false both on failure and when it has to prompt again, so either case shows
                    // the error toast.
                    if (pendingSong != null && !deleteSong(pendingSong)) {
                        ToastUtils.show(R.string.error);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that views created afterwards pick it
        // up.
        MainApplication.loadTheme(this, getThemeName());
        super.onCreate(savedInstanceState);

        themeHelper = new ThemeHelper(this);

        // Subclasses subscribe by overriding getEventIds; null means no subscriptions. onDestroy
        // calls it again, so it should return the same ids both times.
        int[] ids = getEventIds();
        if (ids != null) {
            for (int id : ids) {
                ObserverRegistry.addObserver(eventListener, id);
            }
        }
    }

    @Override
    public void onDestroy() {
        int[] ids = getEventIds();
        if (ids != null) {
            for (int id : ids) {
                ObserverRegistry.removeObserver(eventListener, id);
            }
        }
        if (bannerAds != null) {
            bannerAds.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bannerAds != null) {
            bannerAds.pause();
        }
        // themeHelper is only created in onCreate, so these calls rely on onCreate having run
        // first.
        themeHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAds != null) {
            bannerAds.resume();
        }
        themeHelper.onResume();
    }

    /**
     * Ensures the user interface (UI) components are displayed correctly
     */
    public void ensureThemeApplied() {
        if (!themeHelper.isApplied()) {
            themeHelper.apply();
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Each layout set here is searched for R.id.banner_ads; without that view, bannerAds stays
        // null and the ad calls in this class skip it.
        bannerAds = findViewById(R.id.banner_ads);
    }

    public void setRingtone(Song song) {
        // Created on the first request and then reused; onActivityResult also routes results
        // through it.
        if (permissionRequester == null) {
            permissionRequester = new SystemPermissionRequester(this);
            permissionRequester.setMessageResource(R.string.deny_message_write_settings);
            permissionRequester.setShowRationale(true);
        }
        permissionRequester.requestPermissions(new PermissionCallback() {
            @Override
            public void onGranted() {
                // Marking the media row as a ringtone may fail; the failure is only logged, and
                // the default ringtone is still set from the song's uri.
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()), values, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RingtoneManager.setActualDefaultRingtoneUri(BaseActivity.this, RingtoneManager.TYPE_RINGTONE, song.getUri());
                ToastUtils.show(R.string.msg_change_ringtone_successful);
            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onSettingsOpened() {
                // Tells the subclass not to reload when the user returns from the settings screen
                // that was opened for this permission.
                setRefreshNeeded(false);
            }
        }, Manifest.permission.WRITE_SETTINGS);
    }

    public void setAdsVisible(boolean show) {
        if (bannerAds != null) {
            bannerAds.setShowAds(show);
        }
    }

    public void applyStatusBarColor(@ColorInt int color) {
        // setStatusBarColor only exists from Lollipop onward; the color shows only when system bar
        // backgrounds are drawn and the translucent status flag is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(color);
        }
    }

    public void addThemeListener(ThemeHelper.Listener listener) {
        themeHelper.addListener(listener);
    }

    // To be overridden in descendant
    public String getThemeName() {
        return "AppTheme";
    }

    public void setRefreshNeeded(boolean needRefresh) {

    }

    public int[] getEventIds() {
        return null;
    }

    /**
     * Receives every id returned by getEventIds through eventListener: which is the event id and
     * args its payload; empty by default.
     */
    public void onEvent(int which, Object... args) {

    }
}

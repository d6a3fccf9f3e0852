/*
 * Shows a single-choice dialog over the theme_backgrounds array, pre-checked at the stored
 * "theme_background" index. Tapping a row stores that row's position and closes the dialog. Cancel
 * closes it and leaves the stored value unchanged.
 */
package lib.core.music.helper;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.ralroza.musicplayer.R;

import app.core.music.loader.PreferenceUtils;

/**
 * Lets the user pick one of the backgrounds in MusicUtils.THEME_BACKGROUNDS; the choice is kept
 * under "theme_background".
 */
public final class ThemeBackgroundPicker {
    public static void show(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.theme_background)
                .setSingleChoiceItems(R.array.theme_backgrounds, PreferenceUtils.getInt("theme_background"),
                        (dialog, which) -> {
                            // The tapped row's position is stored, so the value is an index into
                            // the array; DrawerTest reads position 1 back as the dark background
                            // colour.
                            PreferenceUtils.putInt("theme_background", which);
                            dialog.dismiss();
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

package app.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import com.ralroza.musicplayer.R;

import java.util.List;
import java.util.Locale;

import app.core.music.loader.PreferenceUtils;

/**
 * Time formatting, theme colours and small list helpers shared by the screens.
 */
public final class MusicUtils {
    /**
     * Backgrounds that ThemeBackgroundPicker offers, by the index stored under "theme_background".
     */
    public static final int[] THEME_BACKGROUNDS = {
            R.color.theme_background_light, R.color.theme_background_dark, R.color.theme_background_sepia
    };

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on: 65000 gives "1:05".
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(long millis) {
        return formatTime(millis);
    }

    @ColorInt
    public static int getThemeColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    @ColorInt
    public static int getAccentColor(Context context) {
        return resolveColor(context, R.attr.colorAccent);
    }

    @ColorInt
    public static int getPrimaryDarkColor(Context context) {
        return resolveColor(context, R.attr.colorPrimaryDark);
    }

    @ColorInt
    public static int resolveColor(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static boolean isLightColor(@ColorInt int color) {
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    /**
     * The night bits of the current configuration, one of Configuration.UI_MODE_NIGHT_*.
     */
    public static int getThemeMode(Context context) {
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    public static boolean isDarkTheme(int themeMode) {
        return themeMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The colour resource of the background picked in ThemeBackgroundPicker.
     */
    public static int getThemeBackgroundRes(Context context) {
        return THEME_BACKGROUNDS[PreferenceUtils.getInt("theme_background")];
    }

    /**
     * Moves one item, shifting those between: [A, B, C] moving 0 to 2 gives [B, C, A].
     */
    public static <T> void moveItem(List<T> list, int from, int to) {
        list.add(to, list.remove(from));
    }
}

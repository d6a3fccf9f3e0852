/*
 * Shows a short toast of a string resource through the application context, so no activity is
 * needed and the toast can outlast the screen that asked for it.
 */
package app.core.music.loader;

import android.widget.Toast;

import androidx.annotation.StringRes;

import com.ralroza.musicplayer.MainApplication;

public final class ToastUtils {
    public static void show(@StringRes int message) {
        Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }
}

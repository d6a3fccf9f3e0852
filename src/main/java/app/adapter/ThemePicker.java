/*
 * Shows a dialog of theme color swatches from the theme_colors array and reports the confirmed
 * choice. show() builds a new adapter on each call, seeds it from selectedIndex and defaultColor,
 * and attaches it to the dialog's list; only the OK button passes the adapter's selection to the
 * listener.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.musicplayer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ThemePicker {
    public final Context context;
    /**
     * -1 means no preselected index, and show() then skips setSelectedIndex on the adapter.
     */
    public int selectedIndex = -1;
    /**
     * Null means none; it is applied after selectedIndex in show(), so it is the last selection
     * made.
     */
    public Integer defaultColor;

    public OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color, int index);
    }

    public ThemePicker(Context context) {
        this.context = context;
    }

    /**
     * The listener is optional; with none set, OK just closes the dialog.
     */
    private void onColorConfirmed(ThemeColorAdapter adapter,
                                  DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onColorSelected(adapter.getSelectedColor(), adapter.getSelectedIndex());
        }
    }

    public ThemePicker setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public ThemePicker setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        return this;
    }

    public void show() {
        final ThemeColorAdapter adapter = new ThemeColorAdapter(context.getResources().getIntArray(R.array.theme_colors));
        if (selectedIndex != -1) {
            adapter.setSelectedIndex(selectedIndex);
        }
        if (defaultColor != null) {
            adapter.selectColor(defaultColor);
        }
        // The list is looked up on the dialog returned by show(), once its layout has been
        // inflated.
        final RecyclerView recyclerView = new MaterialAlertDialogBuilder(context).setTitle(R.string.theme)
                .setView(R.layout.dialog_theme_picker)
                .setPositiveButton(R.string.ok, (d, i) -> onColorConfirmed(adapter, d, i))
                .setNegativeButton(R.string.cancel, null)
                .show()
                .findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
    }
}

/*
 * Shows a fixed array of theme colors as swatches in a RecyclerView and tracks one selected index,
 * which is drawn with a check icon. A tap moves the selection and redraws the old and new rows,
 * while selectColor and setSelectedIndex set the selection from code without redrawing.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.musicplayer.R;
import com.ralroza.widget.ColorView;

public class ThemeColorAdapter extends RecyclerView.Adapter<ThemeColorAdapter.ThemeViewHolder> {
    public int[] colors;
    /**
     * Starts at 0, the first color. getSelectedColor treats -1 as no selection and returns 0 for
     * it.
     */
    public int selectedIndex;

    public ThemeColorAdapter(int[] themeColors) {
        this.colors = themeColors;
    }

    @Override
    public void onBindViewHolder(@NonNull ThemeViewHolder holder, int position) {
        holder.getColorView().setColor(getColor(position));
        holder.getCheckIcon().setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
        // The lambda captures the position at the time this row is bound.
        holder.itemView.setOnClickListener(v -> onColorClicked(position, v));
    }

    @NonNull
    @Override
    public ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ThemeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false));
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    /**
     * Select a color
     * @param color in color integer format
     */
    public void selectColor(int color) {
        // Takes the first index holding an equal color, and leaves the selection unchanged when
        // nothing matches. No row is redrawn, so rows already shown keep their old check icon
        // until they are bound again.
        for (int i = 0; i < getItemCount(); i++) {
            if (getColor(i) == color) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    public int getColor(int index) {
        return colors[index];
    }

    public int getSelectedColor() {
        return selectedIndex == -1 ? 0 : getColor(selectedIndex);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    private void onColorClicked(int position, View v) {
        // Both rows are redrawn so the check moves. Tapping the row that is already selected
        // redraws it twice with no visible change.
        int old = selectedIndex;
        selectedIndex = position;
        notifyItemChanged(old);
        notifyItemChanged(selectedIndex);
    }

    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        private final ColorView colorView;
        private final ImageView checkIcon;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.color_view);
            checkIcon = itemView.findViewById(R.id.check_icon);
        }

        public ColorView getColorView() {
            return colorView;
        }

        public ImageView getCheckIcon() {
            return checkIcon;
        }
    }
}

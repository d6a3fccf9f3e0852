/*
 * Turns RecyclerView scroll deltas into hide and show callbacks. scrolledDistance adds up movement
 * in the direction that would flip controlsVisible. Crossing a threshold calls the subclass hook
 * and resets the count.
 */
package app.music.callback;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class HideOnScrollListener extends RecyclerView.OnScrollListener {
    public int scrolledDistance = 0;
    public boolean controlsVisible = true;

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Thresholds are tested before this event's dy is added. So a total that first passes 100
        // only triggers onHide on the next scroll event.
        if (controlsVisible && scrolledDistance > 100) {
            onHide();
            scrolledDistance = 0;
            controlsVisible = false;
        } else if (!controlsVisible && scrolledDistance < -50) {
            onShow();
            scrolledDistance = 0;
            controlsVisible = true;
        }

        // Only count scrolling in the direction that can change the visibility.
        if (controlsVisible && dy > 0 || !controlsVisible && dy < 0) {
            scrolledDistance += dy;
        }
    }

    public abstract void onHide();

    public abstract void onShow();
}

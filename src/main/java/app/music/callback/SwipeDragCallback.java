/*
 * Connects RecyclerView's ItemTouchHelper to an ItemTouchAdapter. Swipes and drags become
 * onItemSwiped and onItemMoved calls with adapter positions. View holders implementing
 * SwipeDragStateListener also get start and end events. onSelectedChanged records the gesture type
 * in lastActionState, so clearView, which runs after the gesture, knows whether to report swipe
 * end or drag end. Swiped rows fade as they slide.
 */
package app.music.callback;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDragCallback extends ItemTouchHelper.Callback {
    public final ItemTouchAdapter adapter;
    /**
     * Read by ItemTouchHelper through isItemViewSwipeEnabled and changed via setSwipeEnabled.
     */
    public boolean swipeEnabled = true;
    /**
     * Defaults to false, so long-pressing a row does not start a drag.
     */
    public boolean longPressDragEnabled = false;
    public int lastActionState;

    public SwipeDragCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resets the alpha that onChildDraw lowered during a swipe, so a reused view does not stay
        // faded.
        viewHolder.itemView.setAlpha(1f);
        if (viewHolder instanceof SwipeDragStateListener) {
            SwipeDragStateListener listener = (SwipeDragStateListener) viewHolder;
            // At gesture end, onSelectedChanged gets a null holder with the idle state. That fails
            // the instanceof check, so lastActionState still holds the swipe or drag value here.
            switch (lastActionState) {
                case ItemTouchHelper.ACTION_STATE_SWIPE:
                    listener.onSwipeEnd();
                    break;
                case ItemTouchHelper.ACTION_STATE_DRAG:
                    listener.onDragEnd();
                    break;
            }
        }
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Grid items can be dragged in all four directions and never swiped. List items drag
        // vertically and swipe either horizontal way.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.DOWN | ItemTouchHelper.UP | ItemTouchHelper.RIGHT, 0);
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Alpha falls linearly with distance: on a 400 px wide row, dX of -100 gives 0.75, and
            // a full-width swipe gives 0.
            float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Moves between different view types are refused, so items only trade places with items of
        // the same type.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // The adapter's result tells ItemTouchHelper whether the move took place.
        return adapter.onItemMoved(
                viewHolder.getAdapterPosition(), target.getAdapterPosition()
        );
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder instanceof SwipeDragStateListener) {
            lastActionState = actionState;
            SwipeDragStateListener listener = (SwipeDragStateListener) viewHolder;
            switch (actionState) {
                case ItemTouchHelper.ACTION_STATE_SWIPE:
                    listener.onSwipeStart();
                    break;
                case ItemTouchHelper.ACTION_STATE_DRAG:
                    listener.onDragStart();
                    break;
            }
        }
        // Super runs after the listener callbacks for every state, including idle.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemSwiped(viewHolder.getAdapterPosition());
    }

    public interface ItemTouchAdapter {
        void onItemSwiped(int position);

        boolean onItemMoved(int fromPosition, int toPosition);
    }

    public interface ViewHolderSelectListener {
        void onViewHolderSelected(RecyclerView.ViewHolder viewHolder);
    }

    public interface SwipeDragStateListener {
        void onSwipeStart();

        void onSwipeEnd();

        void onDragStart();

        void onDragEnd();
    }
}

/*
 * Long-click callback for a typed item that returns a boolean result.
 */
package app.music.callback;

import android.view.View;

public interface ItemLongClickListener<T> {
    boolean onItemLongClick(View view, T item);
}

/*
 * Callback given a view and the typed item that changed.
 */
package app.music.callback;

import android.view.View;

public interface ItemChangeListener<T> {
    void onItemChange(View view, T item);
}

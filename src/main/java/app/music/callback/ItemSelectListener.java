/*
 * Callback given a view and the typed item that was selected.
 */
package app.music.callback;

import android.view.View;

public interface ItemSelectListener<T> {
    void onItemSelect(View view, T item);
}

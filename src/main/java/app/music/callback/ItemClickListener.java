/*
 * Click callback given the clicked view and its typed item.
 */
package app.music.callback;

import android.view.View;

public interface ItemClickListener<T> {
    void onItemClick(View view, T item);
}

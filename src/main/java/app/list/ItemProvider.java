/*
 * Supplies list items, their icons and their active state to ItemAdapter, and receives row clicks,
 * drag starts, moves and deletes from it.
 */
package app.list;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/** Captures visible item operations for trigger and profile views */
interface ItemProvider<T> {
    int getItemCount();
    void onItemClick(T item);
    void bindIcon(T item, ImageView view);
    void startDrag(RecyclerView.ViewHolder holder);

    boolean isActive(int index);
    T getItem(int position);
    void onItemMoved(int fromPosition, int toPosition);
    void onItemDeleted(int position);
}

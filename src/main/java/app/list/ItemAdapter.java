/*
 * Turns items from an ItemProvider into rows of a given layout and wires up each row's controls.
 * Each bind fills in the title, subtitle and icon. The ActionPolicy, asked with the item class,
 * decides whether the edit button, move handle, context menu and selected background appear. Row
 * clicks, drag starts, moves and deletes go back to the provider, while edit and menu actions go
 * to the ItemActionListener. moveItem and removeItem update the provider before they notify the
 * RecyclerView.
 */
package app.list;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.LineFilter;

import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.OnGetDisplayInfo;

class ItemAdapter<T extends OnGetDisplayInfo> extends RecyclerView.Adapter<ItemAdapter<T>.ItemViewHolder> {
    private final ItemProvider<T> provider;
    /**
     * Inflates the row context menu; it is built once from the constructor's context.
     */
    private final MenuInflater inflater;
    private final ItemActionListener<T> callbacks;
    private final int layoutId;
    /**
     * Every policy query this adapter makes uses this class.
     */
    private final Class<T> itemClass;
    private final ActionPolicy policy;

    ItemAdapter(ItemProvider<T> provider, ItemActionListener<T> callbacks, ActionPolicy policy, Context context, int layoutId, Class<T> itemClass) {
        this.provider = provider;
        this.callbacks = callbacks;
        this.policy = policy;
        this.layoutId = layoutId;
        this.itemClass = itemClass;
        inflater = new MenuInflater(context);
    }

    @Override
    public int getItemCount() {
        // The count comes from the provider on each call; the adapter keeps no copy of the items.
        return provider.getItemCount();
    }

    @Override
    public void onBindViewHolder(final ItemAdapter<T>.ItemViewHolder holder, int position) {
        holder.bind(provider.getItem(position));
    }

    @Override
    public ItemAdapter<T>.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ItemViewHolder(view);
    }

    void moveItem(int fromPosition, int toPosition) {
        // The provider is told first, so its data already has the new order when the RecyclerView
        // redraws.
        provider.onItemMoved(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    void removeItem(int position) {
        provider.onItemDeleted(position);
        notifyItemRemoved(position);
    }

    // Used to highlight rows being editing during move/swipe
    public interface Highlightable {
        void highlight();
        void clearHighlight();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, Highlightable {
        final View root;
        final TextView title;
        final TextView subtitle;
        final ImageView icon;
        final ImageButton editButton;
        final ImageView moveHandle;
        T item;

        ItemViewHolder(View view) {
            super(view);
            // Registration is decided once per holder, and onCreateContextMenu checks the policy
            // again.
            if (policy.canContextMenu(itemClass))
                view.setOnCreateContextMenuListener(this);
            root = view;
            title = view.findViewById(R.id.id);
            subtitle = view.findViewById(R.id.content);
            icon = view.findViewById(R.id.icon_view);
            editButton = view.findViewById(R.id.edit_button);
            moveHandle = view.findViewById(R.id.move_button);
            root.setClickable(true);
        }

        private void updateBackground() {
            // Uses the selected background only when selection is allowed and the provider marks
            // this position active; 0 removes any background.
            root.setBackgroundResource(
                    policy.canSelect(itemClass) && provider.isActive(getAdapterPosition()) ? R.drawable.selected_background : 0
            );
        }

        private void bind(final T item) {
            // Holders are recycled, so the item and every listener are set again on each bind, and
            // each listener acts on the item captured here.
            this.item = item;
            title.setText(item.getName());
            subtitle.setText(item.getDescription());
            // The subtitle is hidden when LineFilter reports the description empty.
            subtitle.setVisibility(LineFilter.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);

            provider.bindIcon(item, icon);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    provider.onItemClick(item);
                }
            });

            if (policy.canEdit(itemClass)) {
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbacks.onAction(item, R.id.action_edit);
                    }
                });
            } else {
                // Without edit rights, the button is hidden and gets no listener.
                editButton.setVisibility(View.GONE);
            }

            if (policy.canDrag(itemClass)) {
                moveHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the finger-down event starts a drag; returning false leaves the
                        // event to other listeners.
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            provider.startDrag(ItemViewHolder.this);
                        }
                        return false;
                    }
                });
            } else {
                moveHandle.setVisibility(View.GONE);
            }

            updateBackground();
        }

        @Override
        public void highlight() {
            // Restores the background after a drag or swipe: the selected background if the
            // provider marks this position active, otherwise none.
            root.setBackgroundResource(provider.isActive(getAdapterPosition()) ? R.drawable.selected_background : 0);
        }

        @Override
        public void clearHighlight() {
            // While a gesture is in progress, the row shows a plain white background.
            root.setBackgroundResource(R.drawable.white_background);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (!policy.canContextMenu(itemClass))
                return;

            // Every item in menu_items gets the same listener, which reports the bound item along
            // with the chosen menu item id.
            inflater.inflate(R.menu.menu_items, menu);

            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    callbacks.onAction(item, menuItem.getItemId());
                    // After a delete, every row is rebound.
                    if (menuItem.getItemId() == R.id.action_delete)
                        ItemAdapter.this.notifyDataSetChanged();
                    // Returning true marks the click as handled.
                    return true;
                }
            };

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setOnMenuItemClickListener(listener);
            }

        }

        @Override
        public String toString() {
            // Adds the subtitle text to the holder's debug string.
            return super.toString() + " '" + subtitle.getText() + "'";
        }

    }
}

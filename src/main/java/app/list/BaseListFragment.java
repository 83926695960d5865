/*
 * Hosts a RecyclerView list whose rows come from an ItemAdapter that each subclass builds, while
 * the host activity supplies the data model, handles actions and may supply an ActionPolicy.
 * onAttach must run first, because it sets listener and policy, which onCreateView and setupList
 * then use. onCreateView inflates the list and hands setupList to the host's post; setupList is
 * expected to create the adapter and call setupItemHelpers. Clicks, moves and deletes flow from
 * the adapter through AdapterCallbacks to the host, and swipe and drag gestures go through
 * SwipeDragCallback.
 */
package app.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.OnGetDisplayInfo;

public abstract class BaseListFragment<T extends OnGetDisplayInfo> extends Fragment {
    /**
     * Null until setupList has run; refreshAdapter checks for that.
     */
    protected ItemAdapter<T> adapter;
    protected ListCallbacks listener;
    protected Context context;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null when the policy allows neither swipe nor drag, and AdapterCallbacks.startDrag
     * relies on that check.
     */
    private ItemTouchHelper touchHelper;
    protected ActionPolicy policy;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row on resume so that the rows reflect the host's current model.
        refreshAdapter();
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = createView(inflater, container);
        context = view.getContext();
        // The root view returned by createView must itself be a RecyclerView, or this cast throws.
        recyclerView = (RecyclerView) view;
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // setupList runs when the host's post executes this runnable, not here, so the adapter may
        // still be null when onCreateView returns.
        listener.post(new Runnable() {
            @Override
            public void run() {
                setupList();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a ListCallbacks is rejected at once, since every list action is
        // reported to it.
        if (context instanceof ListCallbacks) {
            listener = (ListCallbacks) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ListCallbacks");
        }
        if (context instanceof ActionPolicy) {
            policy = (ActionPolicy)context;
        } else {
            // Without a host policy, every action is allowed for every item class.
            policy = new ActionPolicy() {
                @Override
                public boolean canDrag(Class<?> aClass) {
                    return true;
                }

                @Override
                public boolean canEdit(Class<?> aClass) {
                    return true;
                }

                @Override
                public boolean canSwipe(Class<?> aClass) {
                    return true;
                }

                @Override
                public boolean canContextMenu(Class<?> aClass) {
                    return true;
                }

                @Override
                public boolean canSelect(Class<?> aClass) {
                    return true;
                }
            };
        }
    }

    protected void setupItemHelpers(Class<?> itemClass) {
        final DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), layoutManager.getOrientation());

        recyclerView.addItemDecoration(mDividerItemDecoration);

        // A touch helper is attached only when swipe or drag, or both, are allowed for this item
        // class.
        if (policy.canSwipe(itemClass) || policy.canDrag(itemClass)) {
            // Setup touch helper
            SwipeDragCallback mCallback = new SwipeDragCallback(policy.canSwipe(itemClass), policy.canDrag(itemClass));
            touchHelper = new ItemTouchHelper(mCallback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

    protected abstract void setupList();

    public void refreshAdapter() {
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** Implements basic drag/swipe callbacks without business logic */
    protected abstract class AdapterCallbacks implements ItemProvider<T> {
        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            // The item is looked up at fromPosition before the host is told, so it is the item
            // being moved.
            listener.onItemMoved(getItem(fromPosition), fromPosition, toPosition);
        }

        @Override
        public void startDrag(RecyclerView.ViewHolder holder) {
            if (touchHelper == null)
                return;

            touchHelper.startDrag(holder);
        }

        @Override
        public void onItemClick(T item) {
            // Action id -1 marks a plain click, apart from any menu item id; the full refresh then
            // redraws the active-row background.
            listener.onItemAction(item, -1);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onItemDeleted(int position) {
            // A swipe reports the same delete action id that the context menu uses.
            listener.onItemAction(getItem(position), R.id.action_delete);
        }

    }


    @SuppressWarnings("WeakerAccess")
    protected class SwipeDragCallback extends ItemTouchHelper.SimpleCallback {
        /**
         * Drag gets UP and DOWN and swipe gets LEFT and RIGHT, while a disabled gesture gets 0;
         * for example, swipe false and drag true gives drag flags UP|DOWN and swipe flags 0.
         */
        SwipeDragCallback(boolean isSwipeAllowed, boolean isDragAllowed) {
            super(
                    isDragAllowed ? (ItemTouchHelper.UP | ItemTouchHelper.DOWN) : 0,
                    isSwipeAllowed ? (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) : 0
            );
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only through startDrag from the move handle, not by long press.
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // When a drag or swipe begins, the row loses its highlight; clearView restores it when
            // the gesture ends.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof ItemAdapter.Highlightable) {
                    ItemAdapter.Highlightable h = (ItemAdapter.Highlightable) viewHolder;
                    h.clearHighlight();
                }
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Equal positions report no move, so neither the provider nor the host is told
            // anything.
            if (viewHolder.getAdapterPosition() == target.getAdapterPosition())
                return false;
            adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Deletes through the adapter, which tells the provider first and then animates the
            // removal.
            adapter.removeItem(viewHolder.getAdapterPosition());
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            if (viewHolder instanceof ItemAdapter.Highlightable) {
                ((ItemAdapter.Highlightable)viewHolder).highlight();
            }
        }
    }
}

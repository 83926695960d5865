/*
 * Host side of the lists: model access, item action and move reports, and a way to post work.
 */
package app.list;

import com.zenrivio.locationprofiles.models.MasterModel;

public interface ListCallbacks {
    void onItemAction(Object item, int itemId);
    void onItemMoved(Object item, int fromPosition, int toPosition);
    void post(Runnable runnable);
    MasterModel getModel();
}

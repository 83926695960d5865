/*
 * Reports an action id chosen on a row for that row's item.
 */
package app.list;

import com.zenrivio.locationprofiles.models.OnGetDisplayInfo;

interface ItemActionListener<T extends OnGetDisplayInfo> {
    void onAction(T item, int itemId);
}

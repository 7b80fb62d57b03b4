/*
 * Event carrying one changed ListItem, posted on the EventBus by SwipingItemActivity.
 */
package com.fenvaza.mallcomm.ItemActivity;

import java.util.List;

/** Tells the list screens that an item changed (was read), so that their copy of it is replaced. */
public class RefreshItemsEvent {

    private ListItem item;

    public RefreshItemsEvent withItem(ListItem item) {
        this.item = item;
        return this;
    }

    /** Puts the event's item in place of the item with its id; true when list held one. */
    public boolean applyTo(List<ListItem> list) {
        boolean applied = false;
        // Replaces every entry with the same id, not just the first; a null item or an empty list
        // leaves the list as it was and gives false.
        for (int i = 0; item != null && i < list.size(); i++) {
            if (list.get(i).getId() == item.getId()) {
                list.set(i, item);
                applied = true;
            }
        }
        return applied;
    }
}

/*
 * Callbacks from a grouped item list: selecting or long-clicking a group, long-clicking an item,
 * and removing a single item, a whole group or a map of items. Groups arrive either as GroupItem
 * or as TripleKey.
 */
package evlalix.idinstock.Listeners;

import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.TripleKey;

import java.util.HashMap;

public interface ListAdapterListener {
    void OnSelectGroupItem(GroupItem option);

    void OnLongClickGroup(TripleKey key, String option1, int option2);

    void OnRemoveIconClick(HashMap<String, Item> option);

    void OnRemoveItemClick(String option);

    void OnRemoveGroupClick(TripleKey key);

    void OnLongClickItem( String option2, TripleKey key);

    void OnLongClickGroupForCompany(GroupItem option1, String option2);
}

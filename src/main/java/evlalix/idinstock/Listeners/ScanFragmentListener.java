/*
 * Callbacks from a scanning screen: selecting a group item, adding or editing a container,
 * sending, clearing everything, a group or chosen items, loading a missing list, and toggling
 * express check.
 */
package evlalix.idinstock.Listeners;

import evlalix.idinstock.utility.GroupItem;

import java.util.HashMap;

public interface ScanFragmentListener {
    void OnItemSelected(GroupItem option);
    void OnButtonAddContainerClick();
    void OnButtonSendClick();
    void OnButtonClearClick();
    void OnButtonClearGroupItemsClick(String option1);
    void OnButtonClearItemsClick(String option1, HashMap<String, Object> option2);
    void OnLoadingMissingList();
    void OnButtonEditContainerClick(Object option);
    void OnExpressCheck(boolean b);
}

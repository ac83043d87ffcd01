/*
 * Callbacks for changing the sort, removing an entry and selecting a locate target.
 */
package evlalix.idinstock.Listeners;

public interface LocateListAdapterListener {
    void OnSortChanged(String option1, int option2);
    void OnRemoveIconClick(String option1);
    void OnTargetSelected(String option1);
}

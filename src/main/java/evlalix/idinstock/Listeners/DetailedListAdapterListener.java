/*
 * Callbacks for long clicks and remove-icon clicks on the entries of a detailed list.
 */
package evlalix.idinstock.Listeners;

import java.util.HashMap;

public interface DetailedListAdapterListener {

    void OnLongClick (Object option1, String option2);

    void OnRemoveIconClick(String option1, HashMap<String, Object> option2, String option3);
}

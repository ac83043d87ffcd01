/*
 * Callback that hands over a validated container item together with its content items.
 */
package evlalix.idinstock.Listeners;

import evlalix.idinstock.utility.Item;

import java.util.ArrayList;

public interface AddContainerListener {
    void OnBtnValidateContentClick(Item container, ArrayList<Item> content);
}

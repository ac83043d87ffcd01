/*
 * Click, long-click and remove-icon callbacks for an order list, with entries keyed by TripleKey.
 */
package evlalix.idinstock.Listeners;

import evlalix.idinstock.utility.TripleKey;

public interface OrderListAdapterListener {
    void OnClick(TripleKey key);

    void OnLongClick(TripleKey key);

    void OnRemoveIconClick(TripleKey key);
}

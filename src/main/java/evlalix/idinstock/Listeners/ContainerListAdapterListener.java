/*
 * Callbacks from a container list: clicks and long clicks keyed by TripleKey, plus removals naming
 * a container, or an item within it, by type and codes.
 */
package evlalix.idinstock.Listeners;

import evlalix.idinstock.utility.TripleKey;

public interface ContainerListAdapterListener {
    void OnClick(TripleKey key);

    void OnContentLongClick(TripleKey key);

    void OnContainerLongClick(TripleKey key);

    void OnRemoveContentClick(String type, String containerCode, String itemCode);

    void OnRemoveContainerClick(String type, String containerCode);
}

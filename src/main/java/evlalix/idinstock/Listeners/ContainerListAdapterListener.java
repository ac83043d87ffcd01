package evlalix.idinstock.Listeners;

import evlalix.idinstock.utility.TripleKey;

/**
 * Container list events; content removal takes three strings, container removal two.
 */
public interface ContainerListAdapterListener {
    void OnClick(TripleKey try_);

    void OnContentLongClick(TripleKey try_);

    void OnContainerLongClick(TripleKey try_);

    void OnRemoveContentClick(String option1,String option2, String option3);

    void OnRemoveContainerClick(String option1,String option2);
}

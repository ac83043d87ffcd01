/*
 * Callback pair for the cancel and validate clicks on a container's content.
 */
package evlalix.idinstock.Listeners;

public interface AddContainerFragmentListener {
    void OnButtonCancelContentClick();
    void OnButtonValidateContentClick();
}

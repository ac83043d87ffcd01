/*
 * Callbacks for clicking an entry, given as two strings, and for confirming the choice.
 */
package evlalix.idinstock.Listeners;

public interface SelectCompanyInListListener {
    void OnItemClick(String option1, String option2);
    void OnConfirmClick();
}

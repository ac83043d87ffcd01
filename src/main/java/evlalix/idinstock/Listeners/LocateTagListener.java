/*
 * Callbacks from a tag-locating screen: a start toggle, item clicks, fetching a list, size and
 * product choices, typed entry and clearing.
 */
package evlalix.idinstock.Listeners;

public interface LocateTagListener {
    void onButtonStartClick(boolean b);
    void onItemClick(String option1, String option2);
    void onButtonGetListClick();
    void onSizeSelected(String option);
    void onProductSelected(String option);
    void onEditTextDoneClick(String option);
    void onButtonClearClick();
}

/*
 * Callbacks that pass a clicked entry's key and its value as separate strings.
 */
package evlalix.idinstock.Listeners;

public interface SelectOrderInListListener {
    void getOnItemClickKey(String option);
    void getOnItemValue(String option);
}

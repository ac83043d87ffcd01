/*
 * Selection callbacks: an item click with three strings and its view, two confirm variants, and a
 * scanned tag.
 */
package evlalix.idinstock.Listeners;

import android.view.View;

public interface SelectFragmentsListener {
    void OnItemClick(String option1, String option2, String option3, View option4);
    void OnConfirmClick();
    void OnAlternateConfirmClick();
    void OnItemScanned(String nTag, Object option2);
}

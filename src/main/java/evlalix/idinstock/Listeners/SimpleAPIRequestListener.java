/*
 * Drives an activity through one request by showing a waiting dialog first. On success it hides
 * the dialog, feeds the parsed status to StatusMonitor, refreshes from the activity and finishes
 * it. On failure it hides the dialog and toasts the three failure strings.
 */
package evlalix.idinstock.Listeners;

import android.widget.Toast;

import evlalix.idinstock.activity.SuperEBActivity;
import evlalix.idinstock.utility.StatusMonitor;

public class SimpleAPIRequestListener {
    private SuperEBActivity parent;
    public SimpleAPIRequestListener(SuperEBActivity parent) {
        this.parent = parent;
    }


    public void onPreRequest() {

        parent.StartWaitingDialog("Authentication", "Verifying information. Please wait...", false);
    }

    public void onRequestSuccess(String status) {
        parent.StopWaitingDialog();
        // status must be a decimal integer string, or parseInt throws NumberFormatException and
        // the activity is never finished.
        StatusMonitor.UpdateStatus(Integer.parseInt(status));
        StatusMonitor.Update(parent);
        parent.finish();
    }

    public void onRequestFailure(String     response, String error, String es) {
        parent.StopWaitingDialog();
        // Posted to the UI thread so the toast can be shown whichever thread reports the failure.
        parent.runOnUiThread(() -> {
            Toast.makeText(parent, response + " " + error + " " + es, Toast.LENGTH_LONG).show();
        });
    }




}

package evlalix.idinstock.activity;

import evlalix.idinstock.utility.Item;

import java.util.HashMap;
import java.util.TimerTask;

class InterrogationTask extends TimerTask {

    final InventoryActivity activity;

    InterrogationTask (InventoryActivity inventoryActivity) {
        super();
        activity = inventoryActivity;
    }

    @Override
    public void run() {

        // Runs once on the Timer's thread and hands over to the UI thread, which fills the
        // pending codes: there the Timer is ended, so its thread stops, and a copy of all codes
        // still waiting for identification is sent, or nothing when none are waiting.
        activity.runOnUiThread(() -> {
            activity.mTimedInterrogation.cancel();
            if(activity.mSessionValuesListToIdentify.size() > 0){
                HashMap<String, Item> miniMap = (HashMap<String, Item>) activity.mSessionValuesListToIdentify.clone();
                activity.interrogate(miniMap);
            }
        });
    }
}

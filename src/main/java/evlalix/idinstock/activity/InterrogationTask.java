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

        // Runs on the Timer's thread. It sends a copy of all codes still waiting for
        // identification, or nothing when none are waiting.
        if(activity.mSessionValuesListToIdentify.size() > 0){
            HashMap<String, Item> miniMap = (HashMap<String, Item>) activity.mSessionValuesListToIdentify.clone();
            activity.interrogate(miniMap);
        }
    }
}

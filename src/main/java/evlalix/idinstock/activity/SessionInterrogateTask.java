/*
 * Timer task that, on each run, takes a shallow clone of the activity's session map and passes
 * that copy to the activity's interrogate method.
 */
package evlalix.idinstock.activity;

import evlalix.idinstock.utility.Item;

import java.util.HashMap;
import java.util.TimerTask;

class SessionInterrogateTask extends TimerTask {

    final AddTagsExpActivity activity;

    SessionInterrogateTask(AddTagsExpActivity main) {
        activity = main;
    }

    @Override
    public void run() {
        // Work on a copy so the session list can keep changing meanwhile
        @SuppressWarnings("unchecked")
        HashMap<String, Item> session_values_list_to_identify =
                (HashMap<String, Item>) activity.mSessionValuesListToIdentify.clone();
        // The clone copies only the map, so the Item objects it holds are still shared with the
        // activity's live map.
        activity.interrogate(session_values_list_to_identify);
    }
}

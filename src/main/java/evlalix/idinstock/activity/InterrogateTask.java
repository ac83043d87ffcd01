/*
 * Timer task that, on each run, hands LoadActivity.interrogate a shallow copy of that activity's
 * mSessionValuesListToIdentify map.
 */
package evlalix.idinstock.activity;

import evlalix.idinstock.utility.Item;

import java.util.HashMap;
import java.util.TimerTask;

class InterrogateTask extends TimerTask {

    final LoadActivity activity;

    InterrogateTask(LoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        HashMap<String, Item> tempList = (HashMap<String, Item>) activity.mSessionValuesListToIdentify.clone();
        activity.interrogate(tempList);
    }

}

package evlalix.idinstock.activity;

import java.util.HashMap;
import java.util.TimerTask;

class InterrogateTask extends TimerTask {

    final LoadActivity activity;

    InterrogateTask(LoadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        // Interrogates a shallow copy, so entries added or removed meanwhile do not disturb this
        // pass.
        HashMap<String, Object> tempList = (HashMap<String, Object>) activity.mSessionValuesListToIdentify.clone();
        activity.interrogate(tempList);
    }

}

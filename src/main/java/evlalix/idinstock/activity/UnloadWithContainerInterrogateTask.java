/*
 * Timer job that passes a copy of UnloadWithContainerActivity's pending-identification map to its
 * interrogate method.
 */
package evlalix.idinstock.activity;

import evlalix.idinstock.utility.Item;

import java.util.HashMap;
import java.util.TimerTask;

class UnloadWithContainerInterrogateTask extends TimerTask {
    final UnloadWithContainerActivity outer;

    UnloadWithContainerInterrogateTask(UnloadWithContainerActivity outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Shallow copy: interrogate works over a fixed key set while the activity may still change
        // the original map; the Item values are the same objects.
        HashMap<String, Item> aux = (HashMap<String, Item>) outer.mSessionValuesListToIdentify.clone();
        outer.interrogate(aux);
    }
}

/*
 * Callback that receives an updated list delivered as one JSON object.
 */
package evlalix.idinstock.Listeners;

import org.json.JSONObject;

public interface APIListener {
    void getUpdatedList(JSONObject authFinalDestinationsArray);
}

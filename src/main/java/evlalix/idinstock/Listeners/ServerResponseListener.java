/*
 * Server call callbacks: a pre-execute hook and two completion hooks, each taking a JSON object.
 */
package evlalix.idinstock.Listeners;

import org.json.JSONObject;

public interface ServerResponseListener {
    void onPreExecute();
    void onPostExecuteJSON(JSONObject json);
    void onPostExecute(JSONObject json);
}

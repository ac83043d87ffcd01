/*
 * Request callbacks delivering a JSON array result, a pre-execute hook, or a failure status and
 * message.
 */
package evlalix.idinstock.Listeners;

import org.json.JSONArray;

public interface GetResponseInterface {
    void getResponseResult(JSONArray result);
    void getResponsePreExecute();
    void getResponseFailed(int statusCode, String error);
}

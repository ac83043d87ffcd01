/*
 * Request callbacks: a pre-execute hook, a result as either a JSON array or an object, or a
 * failure with status code and message.
 */
package evlalix.idinstock.Listeners;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GetJsonResponseInterface {
    void getArrayResponseResult(JSONArray result);
    void getResponseResult(JSONObject result);
    void getResponsePreExecute();
    void getResponseFailed(int statusCode, String error);
}

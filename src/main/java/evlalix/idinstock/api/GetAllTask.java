/*
 * Fetches a JSON array from a server path with an authenticated GET on a background thread and
 * passes it to getResponseResult. The execute arguments are joined into the path after the server
 * root, and the path is printed to the console. result starts as an empty array. It is replaced by
 * the parsed body on a 2xx reply, set to null on any failure, and returned from the finally block
 * with whatever value it holds. Failures call getResponseFailed from the worker thread.
 */
package evlalix.idinstock.api;

import android.os.AsyncTask;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.GetResponseInterface;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.API;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link AsyncTask} gets data from the api.
 */

public class GetAllTask extends AsyncTask<String, Void, JSONArray> {

    /**
     * Must not be null, since every callback path calls it without a check.
     */
    private GetResponseInterface getResponseInterface;

    public GetAllTask(GetResponseInterface getResponseInterface) {
        this.getResponseInterface = getResponseInterface;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        getResponseInterface.getResponsePreExecute();
    }

    @Override
    protected JSONArray doInBackground(String... params) {

        try {

            JSONArray result = new JSONArray();
            String urlString = "";

            // Joined with no separator, so stock and /3 give stock/3.
            for (String str : params) {
                urlString += str;
            }

            System.out.println("*************URLSTRING : " + urlString);

            URL url = new URL("http://" + API.sApiAddress + ":" + API.sApiPort + "/" + urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                // Set connection timeout and read timeout value.
                urlConnection.setConnectTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
                urlConnection.setReadTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));

                urlConnection.setRequestMethod("GET");

                urlConnection.addRequestProperty("Content-Type", "application/json");
                urlConnection.addRequestProperty("Authorization", API.getToken());

                //w ****************************** CONNECTION ***********************************
                int responseCode = urlConnection.getResponseCode();

                // Only 2xx replies are read. The first readLine result is appended even when null,
                // so an empty body yields the text null and parsing fails into the catch below.
                if (responseCode >= 200 && responseCode < 300) {
                    InputStreamReader inputStrm = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader buff = new BufferedReader(inputStrm);

                    StringBuilder res = new StringBuilder();
                    String line = buff.readLine();
                    res.append(line);
                    while ((line = buff.readLine()) != null) {
                        res.append(line);
                    }
                    result = new JSONArray(res.toString());

                    inputStrm.close();
                    buff.close();
                } else {
                    result = null;
                    // Non-2xx replies report the server's code and reason phrase and return null.
                    getResponseInterface.getResponseFailed(responseCode, urlConnection.getResponseMessage());
                }
            } catch (Exception ioe) {
                result = null;
                try {
                    JSONObject response = new JSONObject();
                    response.put("statusCode", 404);
                    response.put("error", "No response from server");
                    response.put("message", ioe.getMessage());
                    // Every exception in the request, timeouts and parse errors included, is
                    // reported as 404 with its message.
                    getResponseInterface.getResponseFailed(404, ioe.getMessage());
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            } finally {
                urlConnection.disconnect();
                // Returning from finally ends the method here for every inner outcome; only
                // failures in building the URL or opening the connection reach the outer catches.
                return result;
            }
        } catch (SocketTimeoutException ste) {
            getResponseInterface.getResponseFailed(404, ste.getMessage());
        } catch (Exception e) {
            getResponseInterface.getResponseFailed(404, e.getMessage());
        }
        return null;

    }

    @Override
    protected void onPostExecute(JSONArray result) {
        // Prints the result, null included, before delivering only non-null results.
        System.out.println("GetAll result : " + result);
        if (result != null) {
            getResponseInterface.getResponseResult(result);
        }
    }
}

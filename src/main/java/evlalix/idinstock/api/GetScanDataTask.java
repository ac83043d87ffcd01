/*
 * Sends a JSON scan string by POST to the configured API host and hands the server's answer to a
 * listener as a JSONObject. The constructor stores the Authorization token and the listener, and
 * execute must be given the JSON body and then the endpoint path. doInBackground returns either
 * the server's JSON or an error object with statusCode, error and message keys, and returns null
 * only if building that object fails. onPostExecute forwards non-null answers on the UI thread, so
 * the listener reads success and failure in the same shape.
 */
package evlalix.idinstock.api;

import android.os.AsyncTask;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.ServerResponseListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.Item;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetScanDataTask extends AsyncTask<String, Void, JSONObject>{

    private ServerResponseListener mServerResponseListener;

    private String mToken;
    /**
     * HTTP status message of the response, used as the error text when the code falls outside 2xx.
     */
    private String responseMsg;
    public HashMap<String, Item> mResponseValues;

    /**
     * constructor
     * @param serverResponseListener
     */
    public GetScanDataTask(String token, ServerResponseListener serverResponseListener) {
        mToken = token;
        this.mServerResponseListener = serverResponseListener;
    }

    /**
     * Called on the UI thread before executing background process
     */
    @Override
    protected void onPreExecute() {
        mServerResponseListener.onPreExecute();
    }


    /**
     *
     * @param params
     * @param params[0] String jsonScan = JSON object as string with all scanned data
     * @param params[1] String url = Endpoint url
     * @return incoming scan data with additional server attributes, as JSONObject if response code is 2xx, else a JSONObject with statusCode, error and message.
     */
    @Override
    protected JSONObject doInBackground(String... params) {

        // Both params are required: a missing second one throws ArrayIndexOutOfBoundsException
        // before any try block, so the task fails instead of returning a JSON error.
        String jsonScan = params[0];
        String url = params[1];
        JSONObject json = null;
        HttpURLConnection urlConnection;

        try {
            URL destinationUrl = new URL("http://" + API.sApiAddress + ":" + API.sApiPort + "/" + url);

            urlConnection = (HttpURLConnection) destinationUrl.openConnection();
        } catch (Exception e) {
            // A malformed URL or a failed open is reported as status 404 with the exception text,
            // and the method returns at once because there is no connection to release.
            try {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("statusCode", 404);
                jsonResponse.put("error", "No response from server");
                jsonResponse.put("message", e.getMessage());
                return jsonResponse;
            } catch (JSONException jse) {
                jse.printStackTrace();
            }
            return null;
        }

        try {
            // Both timeouts read the same integer resource, which HttpURLConnection takes as
            // milliseconds.
            urlConnection.setConnectTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
            urlConnection.setReadTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.addRequestProperty("Content-Type", "application/json");
            // The token is sent unchanged as the Authorization header value.
            urlConnection.addRequestProperty("Authorization", mToken);
            // length in bytes, as written by the writer below
            urlConnection.setFixedLengthStreamingMode(jsonScan.getBytes(StandardCharsets.UTF_8).length);

            // The writer must use the same charset as the fixed length above; if the byte count
            // written differs from the declared length, the request fails.
            OutputStreamWriter out = new  OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
            out.write(jsonScan);
            out.flush();

            // Reading the status sends the request and blocks until the reply or the read timeout,
            // and a timeout throws into the catch below.
            int responseCode = urlConnection.getResponseCode();
            responseMsg = urlConnection.getResponseMessage();

            // For example 201 reads and parses the body, while 401 builds an answer with
            // statusCode 401, the status message as error and an empty message.
            if(responseCode >= 200 && responseCode < 300) {

                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader buff = new BufferedReader(in);
                StringBuilder res = new StringBuilder();
                String line;
                // Lines are joined with no separator, which keeps JSON intact because line breaks
                // between tokens carry no meaning.
                line = buff.readLine();
                res.append(line);

                while ((line = buff.readLine()) != null){
                    res.append(line);
                }

                // A body that is not a JSON object throws JSONException here and is reported
                // through the catch below as status 404.
                json = new JSONObject(res.toString());
                in.close();
                buff.close();

            } else {

                try {
                    JSONObject jsonResponse = new JSONObject();
                    jsonResponse.put("statusCode", responseCode);
                    jsonResponse.put("error", responseMsg);
                    jsonResponse.put("message", "");
                    json = jsonResponse;
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }

        } catch (Exception e) {

            // Any I/O, timeout or parse failure becomes statusCode 404 with the exception message,
            // and json holds this object until it is returned after the finally block.
            try {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("statusCode", 404);
                jsonResponse.put("error", "No response from server");
                jsonResponse.put("message", e.getMessage());
                json = jsonResponse;
            } catch (JSONException jse) {
                jse.printStackTrace();
            }

        } finally {

            try{
                // Runs on every path once the connection exists, releasing it whether the request
                // succeeded or not.
                urlConnection.disconnect();
            } catch(Exception e2) {
                // A return from finally replaces whatever json holds, so a failure in disconnect
                // turns even a successful answer into a 404 object.
                try {
                    JSONObject jsonResponse = new JSONObject();
                    jsonResponse.put("statusCode", 404);
                    jsonResponse.put("error", "No response from server");
                    jsonResponse.put("message", e2.getMessage());
                    return jsonResponse;
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
                return null;
            }
        }
        return json;
    }

    /**
     * Called on the UI thread after the background task is finished
     * @param result
     */
    @Override
    protected void onPostExecute(JSONObject result) {
        // Failures also arrive here as a JSON answer; listeners read a JSON answer.
        if (result != null) {
            mServerResponseListener.onPostExecuteJSON(result);
        }
    }
}

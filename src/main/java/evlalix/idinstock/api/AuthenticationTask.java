/*
 * Signs a user in on a background thread by sending an identifier and a password as JSON to the
 * auth/login endpoint and handing back a JSON object. The caller passes the identifier and the
 * password as the first two execute arguments. doInBackground builds the credentials, opens the
 * connection and reads either the success body or the error body. Failures are recorded as
 * statusCode, error and message fields. The listener is told when the task starts, and it receives
 * the resulting object on the UI thread whatever the outcome.
 */
package evlalix.idinstock.api;

import android.os.AsyncTask;
import android.util.Log;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.ServerResponseListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.API;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationTask extends AsyncTask<String, Void, JSONObject> {

    /**
     * Receives the start notice and the final result; it must not be null, since both UI-thread
     * callbacks call it without a check.
     */
    private ServerResponseListener mServerResponseListener;

    public AuthenticationTask(ServerResponseListener serverResponseListener) {
        mServerResponseListener = serverResponseListener;
    }

    @Override
    protected void onPreExecute() {
        mServerResponseListener.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        // credentials is the request body; result starts empty so every failure path can fill it
        // in, and it is never null when returned.
        JSONObject credentials = new JSONObject();
        JSONObject result = new JSONObject();

        try {

            // An argument containing @ is sent as email with an empty login, anything else as
            // login with an empty email; for example user1 gives login user1 and email empty. A
            // null first argument throws here and ends in the outer general-error branch.
            if (strings[0].contains("@")) {
                credentials.put("login", "");
                credentials.put("email", strings[0]);
            } else {
                credentials.put("login", strings[0]);
                credentials.put("email", "");
            }

            credentials.put("password", strings[1]);

            //w Setting the url
            String apiPath = "/auth/login";
            // A malformed host or port ends in the MalformedURLException branch with statusCode
            // 500.
            URL url = new URL("http://" + API.sApiAddress + ":" + API.sApiPort + apiPath);

            //w Setting the connection
            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) url.openConnection();

            try {
                // Set connection timeout and read timeout value.
                urlConnection.setConnectTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
                // Both timeouts use the same resource value, which HttpURLConnection reads as
                // milliseconds.
                urlConnection.setReadTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Declares the body length in bytes before the output stream is opened; it is
                // counted in UTF-8, matching the writer below, so a two-byte character such as é
                // counts as 2, not 1.
                urlConnection.setFixedLengthStreamingMode(credentials.toString().getBytes(StandardCharsets.UTF_8).length);

                //w Creating the output stream and writing the content
                OutputStreamWriter outStrm = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
                outStrm.write(credentials.toString());
                outStrm.flush();

                //w Getting the status code and the response
                int responseCode = urlConnection.getResponseCode();

                //w In case it's good
                if (responseCode >= 200 && responseCode < 300) {
                    // Any 2xx reply is parsed as a JSON object. The first readLine result is
                    // appended even when null, so an empty body becomes the text null, which the
                    // parser rejects; that lands in the general-error branch with statusCode 404.
                    InputStreamReader inputStrm = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader buff = new BufferedReader(inputStrm);

                    StringBuilder res = new StringBuilder();
                    String line = buff.readLine();
                    res.append(line);
                    while ((line = buff.readLine()) != null) {
                        res.append(line);
                    }
                    result = new JSONObject(res.toString());
                    // Every 2xx code, for example 201, is recorded as 200, so the listener cannot
                    // tell them apart.
                    result.put("statusCode", 200);

                    buff.close();
                    outStrm.close();
                } else {
                    Log.i("Info", "Authentication//doInBackground Login failed...");
                    // Non-2xx replies are read from the error stream and passed on as the server
                    // sent them, with no statusCode added. If the server sent no body, the error
                    // stream is null and the resulting exception ends in the general-error branch.
                    InputStreamReader inputStrm = new InputStreamReader(urlConnection.getErrorStream());
                    BufferedReader buff = new BufferedReader(inputStrm);

                    StringBuilder res = new StringBuilder();
                    String line = buff.readLine();
                    res.append(line);
                    while ((line = buff.readLine()) != null) {
                        res.append(line);
                    }
                    result = new JSONObject(res.toString());

                    buff.close();
                    outStrm.close();
                }
            } catch (IOException ioe) {
                try {
                    // Network failures such as timeouts or refused connections are reported with
                    // statusCode 404 and the exception message.
                    result.put("statusCode", 404);
                    result.put("error", "No response from server");
                    result.put("message", ioe.getMessage());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } catch (Exception e) {
                result.put("statusCode", 404);
                result.put("error", "General error");
                result.put("message", e.getMessage());
            } finally {
                urlConnection.disconnect();
            }
        } catch (JSONException jse) {
            try {
                result.put("statusCode", 500);
                result.put("error", "Internal error");
                result.put("message", jse.getMessage());
            } catch (JSONException je) {
                je.printStackTrace();
            }
        } catch (MalformedURLException mue) {
            try {
                result.put("statusCode", 500);
                result.put("error", "Internal error");
                result.put("message", mue.getMessage());
            } catch (JSONException je) {
                je.printStackTrace();
            }
        } catch (Exception e) {
            try {
                result.put("statusCode", 404);
                result.put("error", "General error");
                result.put("message", e.getMessage());
            } catch (JSONException je) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // Hands the object to the listener on the UI thread; it is never null.
        mServerResponseListener.onPostExecuteJSON(result);
    }
}

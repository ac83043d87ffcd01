/*
 * Fetches a JSON array from a server path with an authenticated GET on a background thread. The
 * execute arguments are joined into one path after the server root, and the stored token goes in
 * the Authorization header. A 2xx body is parsed and delivered through onPostExecute on the UI
 * thread. Every failure instead calls getResponseFailed directly from doInBackground, so that
 * callback runs on the worker thread and the success callback is never reached.
 */
package evlalix.idinstock.api;

import android.os.AsyncTask;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.GetJsonResponseInterface;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.API;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * This {@link AsyncTask} gets a JSON array from the server.
 */
public class FetchServerArrayDataTask extends AsyncTask<String, Void, JSONArray> {

    private GetJsonResponseInterface mGetJsonResponseInterface;

    public FetchServerArrayDataTask(GetJsonResponseInterface getJsonResponseInterface) {
        mGetJsonResponseInterface = getJsonResponseInterface;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mGetJsonResponseInterface.getResponsePreExecute();
    }

    @Override
    protected JSONArray doInBackground(String... params) {
        try {
            String urlString = "";

            // Arguments are concatenated without separators, so users and /5 give users/5; callers
            // include any slashes they need.
            for (String str : params) {
                urlString += str;
            }

            URL url = new URL("http://" + API.sApiAddress + ":" + API.sApiPort + "/" + urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                // Set connection timeout and read timeout value.
                urlConnection.setConnectTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
                urlConnection.setReadTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));

                urlConnection.setRequestMethod("GET");

                urlConnection.addRequestProperty("Content-Type", "application/json");
                urlConnection.addRequestProperty("Authorization", API.getToken());

                // getResponseCode sends the request; a connection or timeout failure throws here
                // and is reported as 404.
                int responseCode = urlConnection.getResponseCode();

                if (responseCode >= 200 && responseCode < 300) {
                    InputStreamReader inputStrm = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader buff = new BufferedReader(inputStrm);

                    StringBuilder res = new StringBuilder();
                    // The first line is appended even when null, so an empty body becomes the text
                    // null and fails parsing; the general catch reports that as 404.
                    String line = buff.readLine();
                    res.append(line);
                    while ((line = buff.readLine()) != null) {
                        res.append(line);
                    }

                    JSONArray response = new JSONArray(res.toString());

                    inputStrm.close();
                    buff.close();
                    return response;
                } else {
                    // Non-2xx replies pass on the server's code and reason phrase; the body is not
                    // read.
                    mGetJsonResponseInterface.getResponseFailed(responseCode,urlConnection.getResponseMessage());
                }

            } catch (IOException ioe) {
                mGetJsonResponseInterface.getResponseFailed(404,ioe.getMessage());
            } catch (Exception e) {
                mGetJsonResponseInterface.getResponseFailed(404,e.getMessage());
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception ee){
            mGetJsonResponseInterface.getResponseFailed(404,ee.getMessage());
        }
        // Null signals failure, and onPostExecute then calls nothing.
        return null;
    }

    @Override
    protected void onPostExecute(JSONArray result) {
        if (result != null) {
            mGetJsonResponseInterface.getArrayResponseResult(result);
        }
    }
}

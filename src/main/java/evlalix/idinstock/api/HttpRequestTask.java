/*
 * Sends an HTTP request with no body and a method chosen by the caller, and reports only the
 * status code to a PostRequestListener. execute takes the endpoint path, the Authorization token
 * and the method name, in that order, and onPreExecute and onPostExecute bracket the request on
 * the UI thread.
 */
package evlalix.idinstock.api;

import android.os.AsyncTask;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.PostRequestListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.API;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestTask extends AsyncTask<String, Void, Integer> {

    private PostRequestListener mPostRequestListener;

    public HttpRequestTask(PostRequestListener postRequestListener) {
        this.mPostRequestListener = postRequestListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mPostRequestListener.onPostRequestStarted();
    }

    @Override
    protected Integer doInBackground(String... params) {
        String url = params[0];
        String token = params[1];
        String requestMethod = params[2];
        HttpURLConnection urlConnection = null;

        try {
            // Any failure from here on, including a bad URL, a timeout or a rejected method name,
            // is caught and turned into 404.
            URL destinationUrl = new URL("http://" + API.sApiAddress + ":" + API.sApiPort + "/" + url);
            urlConnection = (HttpURLConnection) destinationUrl.openConnection();
            urlConnection.setConnectTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
            urlConnection.setReadTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
            urlConnection.setDoInput(true);
            // No body is written, so output stays off; the status code is the only thing read.
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod(requestMethod);
            urlConnection.addRequestProperty("Content-Type", "application/json");
            urlConnection.addRequestProperty("Authorization", token);

            // Sends the request and waits for the status; the response body is never read.
            int responseCode = urlConnection.getResponseCode();

            urlConnection.disconnect();

            return responseCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the catch, so the listener sees 404 both for a real not-found and
        // for any local failure.
        return 404;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        super.onPostExecute(responseCode);
        mPostRequestListener.onPostRequestEnded(responseCode);
    }
}

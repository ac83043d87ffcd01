/*
 * Sends a JSON payload to a server path with the HTTP DELETE method on a background thread and
 * reports only the numeric status code. The payload is fixed at construction. execute takes the
 * path relative to the server root, then the token for the Authorization header. The listener
 * hears when the request starts and gets the code on the UI thread.
 */
package evlalix.idinstock.api;

import android.os.AsyncTask;
import android.util.Log;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.PostRequestListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.API;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class DeletePayloadTask extends AsyncTask<String, Void, Integer> {
    /**
     * Serialized in doInBackground on each run; it must not be null.
     */
    private JSONObject mPayload;
    private PostRequestListener mPostRequestListener;

    public DeletePayloadTask(JSONObject payload, PostRequestListener postRequestListener) {
        mPayload = payload;
        mPostRequestListener = postRequestListener;
    }

    @Override
    protected void onPreExecute() {
        mPostRequestListener.onPostRequestStarted();
    }

    @Override
    protected Integer doInBackground(String... urlTargets) {
        String urlTarget = urlTargets[0];
        // Both arguments must be present; these reads sit outside the try blocks below.
        String authenticationToken = urlTargets[1];
        int responseCode;
        URL url;
        try {
            // The target is appended after a slash, so items/7 becomes the host, the port and then
            // /items/7.
            url = new URL("http://" + API.sApiAddress + ":" + API.sApiPort + "/" + urlTarget);
            String payloadString = mPayload.toString();
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
                urlConnection.setReadTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //w Set HTTP method to DELETE.
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("DELETE");


                //w Send content in JSON format.
                urlConnection.addRequestProperty("Content-Type", "application/json");
                urlConnection.addRequestProperty("Authorization", authenticationToken);

                // The body is written through the output stream after the headers are set; this
                // writer uses the platform default charset.
                OutputStreamWriter outStrm = new OutputStreamWriter(urlConnection.getOutputStream());
                try {

                    outStrm.write(payloadString);
                    outStrm.flush();

                    // Whatever code the server returns, error codes included, is passed back
                    // unchanged.
                    responseCode = urlConnection.getResponseCode();

                    Log.i("responseMsg","***********RESPONSE MESSAGE POST PAYLOAD : " + urlConnection.getResponseCode()+" : "+urlConnection.getResponseMessage());

                    JSONObject result = new JSONObject();
                    urlConnection.disconnect();
                    return responseCode;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Any exception while connecting, writing or reading the status lands here, so 404 also
        // stands for a local failure, not only a server reply.
        return 404;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        // Runs on the UI thread with either the server's code or 404.
        mPostRequestListener.onPostRequestEnded(responseCode);
    }
}

/*
 * Sends a JSON payload with the PATCH method and reports the HTTP status code to a
 * PostRequestListener. The payload is fixed at construction and serialized in doInBackground, and
 * execute takes the endpoint path and then the Authorization token. onPreExecute signals the
 * start, and onPostExecute passes on the code, which is 404 when the request fails before a status
 * arrives.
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

public class PatchServerDataTask extends AsyncTask<String, Void, Integer> {

    private PostRequestListener mPostRequestListener;
    private JSONObject mPayload;

    public PatchServerDataTask(PostRequestListener postRequestListener, JSONObject payload) {

        mPostRequestListener = postRequestListener;
        // The payload must be non-null: its toString call sits outside the inner catch, and the
        // outer catch handles only MalformedURLException, so a null payload throws out of the
        // task.
        mPayload = payload;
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

        try {
            // Same URL scheme as the other API tasks: address, port and the caller's path.
            URL destinationUrl = new URL("http://" + API.sApiAddress + ":"  + API.sApiPort + "/" + url);
            String jsonMessage = mPayload.toString();

            try {

                HttpURLConnection connection = (HttpURLConnection) destinationUrl.openConnection();
                connection.setConnectTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
                connection.setReadTimeout(App.getContext().getResources().getInteger(R.integer.apiConnectionTimeout));
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("PATCH");
                connection.addRequestProperty("Content-Type", "application/json");
                connection.addRequestProperty("Authorization", token);

                // The writer uses the platform default charset, and with no fixed length set the
                // connection buffers the whole body before sending it.
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());

                try{
                    writer.write(jsonMessage);
                    writer.flush();

                    // Reading the status sends the buffered body and waits for the reply; the
                    // second getResponseCode call in the log returns the same stored code.
                    int responseCode = connection.getResponseCode();
                    Log.i("Info", "PatchServerDataTask//doInBackGround " +  connection.getResponseCode() + " / " + connection.getResponseMessage());

                    connection.disconnect();

                    // The finally block disconnects as well, which covers the path where writing
                    // or reading throws.
                    return responseCode;
                } catch(Exception e){
                    e.printStackTrace();
                } finally {
                    connection.disconnect();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Reached after any caught exception, so a local failure is reported the same as a server
        // 404.
        return 404;
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        mPostRequestListener.onPostRequestEnded(resultCode);
    }



}

/*
 * Keeps the session as static state (server address and port, token, user names, credentials) and
 * starts the task objects that send requests to the server. IsServerReacheable makes a blocking
 * call to the tokenAlive path and records the status it gets. Login and scan requests share one
 * single-thread executor, so they run one at a time in the order submitted. The payload, fetch and
 * logout helpers call each task's own execute instead. Set the address and port before any
 * request, and the email and password before tryLogin; a successful login stores the token that
 * later requests send.
 */
package evlalix.idinstock.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.APIListener;
import evlalix.idinstock.Listeners.GetJsonResponseInterface;
import evlalix.idinstock.Listeners.PostRequestListener;
import evlalix.idinstock.Listeners.ServerResponseListener;
import evlalix.idinstock.Listeners.ServerStatusListener;
import evlalix.idinstock.Listeners.SimpleAPIRequestListener;
import evlalix.idinstock.api.AuthenticationTask;
import evlalix.idinstock.api.DeletePayloadTask;
import evlalix.idinstock.api.FetchServerDataTask;
import evlalix.idinstock.api.GetScanDataTask;
import evlalix.idinstock.api.HttpRequestTask;
import evlalix.idinstock.api.PatchServerDataTask;
import evlalix.idinstock.api.PostPayloadTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class API {

    /* HTTP */
    public static String sApiAddress;
    /**
     * Kept as a String because it is only ever concatenated into the URL, never parsed as a number
     * here.
     */
    public static String sApiPort;
    public static boolean sServerReachable;
    public static Integer sServerResponseCode;
    private static ProgressDialog sAuthenticationDialog;

    /* GENERAL */
    private static int sLastResponseStatus; // previous (or current)
    /**
     * Assigned at the start of each tryLogin and read only inside that login's response callback.
     */
    private static SharedPreferences mPrefs;
    /**
     * sToken is sent as the Authorization header by the reachability check and passed to every
     * request task; sEmail and sPassword are read by tryLogin when it starts the authentication
     * task.
     */
    private static String sToken, sLastName, sFirstName, sEmail, sPassword;

    /* MULTITHREADING */
    private static ExecutorService sExecutorService;

    /* SERVER PARSING */
    private static ServerResponseListener sServerResponseListener;
    /**
     * Replaced on every sendHttpRequest call; it only holds the no-op listener given to the most
     * recent task.
     */
    private static PostRequestListener mPostRequestListener;
    private static ServerStatusListener sServerStatusListener;

    /**
     * Blocks until the server replies or the request fails, and returns the HTTP status. Any
     * exception yields 404, so callers cannot tell "no route" from a real 404. The result is also
     * stored for getsLastResponseStatus.
     */
    public static int IsServerReacheable() {

        // The catch block uses 0 to tell whether a status was already read before the failure.
        int serverResponseCode = 0; // 0 means no response (offline)
        HttpURLConnection urlConnection = null;
        try {
            URL url;

            url = new URL("http://" + sApiAddress + ":" + sApiPort + "/tokenAlive");

            // Open new connection
            urlConnection = (HttpURLConnection) url.openConnection();
            // Limits only the time to open the connection; waiting for the response is governed by
            // the read timeout, which is left at its default.
            urlConnection.setConnectTimeout(5000); // 5 sec max time
            urlConnection.addRequestProperty("Content-Type", "application/json");

            // Add token to header
            if (sToken != null && !sToken.isEmpty())
                urlConnection.addRequestProperty("Authorization", sToken);

            // Sends the request and waits for the status line; a network failure throws here and
            // control jumps to the catch.
            serverResponseCode = urlConnection.getResponseCode();

            sLastResponseStatus = serverResponseCode;
            urlConnection.disconnect();
            return serverResponseCode;

        } catch (Exception e) {

            // Holds only when no status was read, so a code that did arrive is kept while an
            // unreachable server maps to 404.
            if (serverResponseCode == 0) // No response code received
                serverResponseCode = 404;

            e.printStackTrace();
            // The stored status is 404 after any exception, even in the rare case where the
            // returned code differs.
            sLastResponseStatus = 404;
            return serverResponseCode;
        } finally {
            // Also closes the connection on the exception path, which the early disconnect in the
            // try block does not reach.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Hands the activity to StatusMonitor.Update; no request is made in this method.
     */
    public static void IsServerReacheableUI(Activity parent) {
        StatusMonitor.Update(parent);
    }

    /**
     * Threaded function - Requests scan data on the single thread executor
     *
     * @param apiListener that will receive the data
     * @param targetLocal payload
     * @param zoneName    target URL
     */
    public static void getScanData(final SimpleAPIRequestListener listener, String targetLocal, final APIListener apiListener,  String  zoneName) {
        // Creates the executor on first use, or again after a shutdown. It is shared with
        // tryLogin, so a scan waits behind any pending login.
        if (sExecutorService == null || sExecutorService.isShutdown())
            sExecutorService = Executors.newSingleThreadExecutor();

        /* Start the thread */
        if (!sExecutorService.isShutdown()) {
            // Replaces the shared listener field. A task already running keeps the listener object
            // it was built with, so replacing the field does not affect it.
            sServerResponseListener = new ServerResponseListener() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onPostExecute(JSONObject response) {

                }

                @Override
                public void onPostExecuteJSON(JSONObject response) {
                    // Only the JSON callback forwards data; the pre- and post-execute hooks do
                    // nothing for scans.
                    apiListener.getUpdatedList(response);
                    System.out.println("**************success 1");
                }

            };
            // The token is captured when the task is built, and the two task arguments go in the
            // order location, then zone name.
            new GetScanDataTask(sToken, sServerResponseListener)
                    .executeOnExecutor(sExecutorService, targetLocal, zoneName);
        }
    }
    /**
     * Lets queued tasks finish but refuses new ones. The next getScanData or tryLogin sees
     * isShutdown and builds a fresh executor.
     */
    public static void killExecutor(){
        sExecutorService.shutdown();
    }

    /**
     * Threaded function - Waits for user to read from database
     *
     * @param listener    that will receive the data
     * @param targetLocal path
     */
    public static void fetchServerData(final GetJsonResponseInterface listener, String targetLocal) {
        // Unlike the other request helpers, no token is passed to this task.
        new FetchServerDataTask(listener).execute(targetLocal);
    }

    /**
     * Threaded function - Waits server to read values
     *
     * @param payload      values to upload
     * @param targetURL    path
     * @param postListener callback for post execution
     */
    public static void sendPayload(final JSONObject payload, final String targetURL, final PostRequestListener postListener) {

        // The token is read now, so a login that completes after this call is not seen by this
        // request.
        new PostPayloadTask(payload, postListener)
                .execute(targetURL, sToken);

    }

    /**
     * Threaded function - Waits server to read values
     *
     * @param payload      values to upload
     * @param targetURL    path
     * @param postListener callback for post execution
     */
    public static void patchPayload(final JSONObject payload, final String targetURL, final PostRequestListener postListener) {
        // This task takes the listener first and the payload second, the reverse of the post and
        // delete tasks.
        new PatchServerDataTask(postListener, payload)
                .execute(targetURL, sToken);
    }

    /**
     * Threaded function - Waits server to read values
     *
     * @param payload      values to upload
     * @param targetURL    path
     * @param postListener callback for post execution
     */
    public static void deletePayload(final JSONObject payload, final String targetURL, final PostRequestListener postListener) {

        new DeletePayloadTask(payload, postListener)
                .execute(targetURL, sToken);

    }

    /**
     * Threaded function - Logouts the user
     *
     * @param postListener callback for post execution
     */
    public static void logOut(final PostRequestListener postListener) {
        // A relative path; the task is given the token and the method name "POST" as its second
        // and third arguments.
        String targetURL = "auth/logout";
        new HttpRequestTask(postListener)
                .execute(targetURL, sToken, "POST");
    }

    public static void sendHttpRequest(String targetURL, String method) {
        // The response code is dropped: both callbacks are empty, so callers learn nothing about
        // the outcome.
        mPostRequestListener = new PostRequestListener() {
            @Override
            public void onPostRequestStarted() {

            }

            @Override
            public void onPostRequestEnded(int responseCode) {

            }
        };

        new HttpRequestTask(mPostRequestListener)
                .execute(targetURL, sToken, method);
    }

    /**
     * Checks if login informations provided are valid on the API server
     *
     * @param listener that handles the response
     */
    public static void tryLogin(final SimpleAPIRequestListener listener) {
        // Same lazy setup as getScanData, so logins and scans are serialized on one thread.
        if (sExecutorService == null || sExecutorService.isShutdown())
            sExecutorService = Executors.newSingleThreadExecutor();

        // Fetched on each login so the callback below always writes to the application's current
        // preferences.
        mPrefs = ((App) App.getApplication()).getPrefs();

        sServerResponseListener = new ServerResponseListener() {
            @Override
            public void onPreExecute() {
                // Only onPreExecute and onPostExecuteJSON reach the caller's listener;
                // onPostExecute is ignored.
                listener.onPreRequest();
            }

            @Override
            public void onPostExecute(JSONObject result) {

            }

            @Override
            public void onPostExecuteJSON(JSONObject serverResult) {

                // Stays 404 if statusCode cannot be read, and that value is what failure callbacks
                // then report.
                int i = 404;

                try {
                    i = (int) serverResult.get("statusCode");

                    // Any 2xx status counts as success: 200 and 204 pass, 300 and 401 go to the
                    // failure branch.
                    if (i >= 200 && i < 300) {

                        // Save user info to sharedPreferences for session persistence
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putString("userId", serverResult.getString("id"));

                        editor.putString("lastName", serverResult.getString("lastName"));
                        setLastName(serverResult.getString("lastName"));

                        editor.putString("firstName", serverResult.getString("firstName"));
                        setFirstName(serverResult.getString("firstName"));

                        // Email and password come from the static fields used to log in, not from
                        // the server response.
                        editor.putString("email", getEmail());
                        editor.putString("password", getPassword());

                        editor.putString("company", serverResult.getString("company"));

                        editor.putString("token", serverResult.getString("token"));
                        // From here on every request helper sends this token.
                        setToken(serverResult.getString("token"));

                        editor.putString("userType", serverResult.getString("userType"));

                        // If any getString above throws, apply is never reached and nothing is
                        // saved, though the names already set in memory by the setters stay
                        // changed.
                        editor.apply();

                        // The status goes out as text, for example "200".
                        listener.onRequestSuccess(Integer.toString(i));
                    } else {
                        String error, message;

                        // If the body lacks error or message, the exception's own texts are
                        // reported instead.
                        try {
                            error = serverResult.get("error").toString();
                            message = serverResult.get("message").toString();
                        } catch (Exception e) {
                            error = e.getMessage();
                            message = e.getLocalizedMessage();
                        }
                        listener.onRequestFailure(Integer.toString(i), error, message);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    // i is the parsed statusCode when that read worked, otherwise still 404.
                    listener.onRequestFailure(Integer.toString(i), je.getMessage(), je.getLocalizedMessage());
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    // A null serverResult ends up here with i still 404.
                    listener.onRequestFailure(Integer.toString(i), npe.getMessage(), npe.getLocalizedMessage());
                }
            }
        };

        // Email and password are read at this moment, so setEmail and setPassword must be called
        // before tryLogin.
        new AuthenticationTask(sServerResponseListener)
                .executeOnExecutor(sExecutorService, getEmail(), getPassword());
    }

    /**
     * Stops the shared executor gracefully, then forces it down if tasks are still running after
     * the wait.
     */
    public static void shutdownService() {
        if (sExecutorService != null) {
            sExecutorService.shutdown();

            try {
                // Blocks the caller for up to 5 seconds while queued login or scan tasks finish.
                if (!sExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    sExecutorService.shutdownNow();
                }
            } catch (InterruptedException ignored) {
                sExecutorService.shutdownNow();
            }
        }
    }

    /*
     * SIMPLE GETTER & SETTERS
     */

    public static String getFirstName() {
        return sFirstName;
    }

    public static void setFirstName(String sFirstName) {
        API.sFirstName = sFirstName;
    }

    public static String getLastName() {
        return sLastName;
    }

    public static void setLastName(String sLastName) {
        API.sLastName = sLastName;
    }

    public static String getEmail() {
        return sEmail;
    }

    public static void setEmail(String sEmail) {
        API.sEmail = sEmail;
    }

    public static String getPassword() {
        return sPassword;
    }

    public static void setPassword(String sPassword) {
        API.sPassword = sPassword;
    }

    public static String getToken() {
        return sToken;
    }

    public static void setToken(String sToken) {
        API.sToken = sToken;
    }

    public static String getApiAddress() {
        return sApiAddress;
    }

    public static void setApiAddress(String sApiAddress) {
        API.sApiAddress = sApiAddress;
    }

    public static String getApiPort() {
        return sApiPort;
    }

    public static void setApiPort(String sApiPort) {
        API.sApiPort = sApiPort;
    }

    /**
     * Returns the status stored by the last IsServerReacheable call, or 0 if it has never run.
     */
    public static int getsLastResponseStatus() {
        return sLastResponseStatus;
    }

    public static void GetFromApi(){}

}

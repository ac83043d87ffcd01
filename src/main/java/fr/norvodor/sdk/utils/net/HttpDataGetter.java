package fr.norvodor.sdk.utils.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import fr.norvodor.sdk.utils.core.CpcResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a URL in the background (with basic authentication when credentials are set) and hands
 * the data to onGetInputStream, whose result is the task's result.
 */
public abstract class HttpDataGetter extends AsyncTask<URL, Void, CpcResult.RESULT> {

    private String mUser = null;
    private String mPassword = null;
    private Throwable mThrowable = null;

    public HttpDataGetter(Context context) {
    }

    public void setCredentials(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    /**
     * @return why the last fetch did not end OK, null after an OK one
     */
    public Throwable getThrowable() {
        return mThrowable;
    }

    @Override
    protected CpcResult.RESULT doInBackground(URL... urls) {
        CpcResult.RESULT res;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) urls[0].openConnection();
            if (mUser != null) {
                String auth = mUser + ":" + mPassword;
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            try (InputStream in = connection.getInputStream()) {
                res = onGetInputStream(in);
            }
            mThrowable = (res == CpcResult.RESULT.OK) ? null : new IOException("Data result " + res);
        } catch (FileNotFoundException e) {
            mThrowable = e;
            res = CpcResult.RESULT.FILE_NOT_FOUND;
        } catch (IOException e) {
            mThrowable = e;
            res = CpcResult.RESULT.ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return res;
    }

    /**
     * Reads the fetched data (in the background thread)
     *
     * @param input data of the URL
     * @return result of the task
     */
    protected abstract CpcResult.RESULT onGetInputStream(InputStream input) throws IOException;
}

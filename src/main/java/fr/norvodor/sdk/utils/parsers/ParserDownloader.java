package fr.norvodor.sdk.utils.parsers;

import android.content.Context;
import android.util.JsonReader;
import android.util.Log;

import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.net.HttpDataGetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides methods for parsing JSON configuration files from an apk, a file or an url.
 *
 * <p>You need to implement readObj() to make a specific parsing ({@link JsonUtils} may give
 * you some hint).<br>
 * Configs can be parsed from a web site using ConfigDownloader thread or can be parsed already
 * read file from InputStream</p>
 *
 */

public abstract class ParserDownloader {

    private static final String TAG = "ParserDownloader";
    /**
     * Null until the first successful parse. Later calls without force reuse it and report OK
     * without reading any input.
     */
    private ConfigBase mConfig = null;
    /**
     * Non-null while a download is running. It blocks a second URL parse and is cleared in
     * onPostExecute and onCancelled, or when the URL is malformed.
     */
    private ConfigDownloader mConfigDownloader = null;
    private ParserListener mListener = null;

    protected ParserDownloader() {
        super();
    }

    /**
     * Set a listener to be updated when parsing is achieved
     *
     * @param l Listener
     */
    public void setListener(ParserListener l) {
        mListener = l;
    }

    /**
     * Retrieve parsed configuration
     *
     * @return The parsed configuration
     */
    public ConfigBase getConfig() {
        return mConfig;
    }

    /**
     * This method will read the configuration file contained in raw resources, called from an
     * Android resource id.
     * <p>This method launches also the parsing process</p>
     * <p>There are two possibilities when calling this method if a listener is set:
     * <ol>
     * <li>The parsing succeeded, so onParsed() will be called with the config read</li>
     * <li>An error occurred while parsing, so onError() will be called with the error code</li>
     * </ol>
     * </p>
     *
     * @param ctx   Android context
     * @param idRaw raw resource id to read from
     * @param force force parsing even if config has already been parsed or download
     */
    public void parse(Context ctx, int idRaw, boolean force) {
        InputStream in = ctx.getResources().openRawResource(idRaw);
        // If a config already exists and force is false, this returns OK and the listener receives
        // the cached config.
        CpcResult.RESULT res = parse(in, force);

        if (mListener != null) {
            if (res == CpcResult.RESULT.OK) {
                mListener.onParsed(mConfig);
            } else {
                mListener.onError(res);
            }
        }
    }

    /**
     * This method will read the file specified as parameter
     * <p>This method launches also the parsing process</p>
     * <p>There are two possibilities when calling this method if a listener is set:
     * <ol>
     * <li>The parsing succeeded, so onParsed() will be called with the config read</li>
     * <li>An error occurred while parsing or file has not been found, so onError() will be
     * called with the error code</li>
     * </ol>
     * </p>
     *
     * @param ctx   Android context
     * @param file  File to read from
     * @param force force parsing even if config has already been parsed or download
     */
    public void parse(Context ctx, File file, boolean force) {
        try {
            InputStream in = new FileInputStream(file);
            CpcResult.RESULT res = parse(in, force);

            if (mListener != null) {
                if (res == CpcResult.RESULT.OK) {
                    mListener.onParsed(mConfig);
                } else {
                    mListener.onError(res);
                }
            }
        } catch (FileNotFoundException e) {
            if (mListener != null) {
                mListener.onError(CpcResult.RESULT.FILE_NOT_FOUND);
            }
        }
    }

    /**
     * @param ctx   Android context
     * @param url   URL to download from
     * @param force force parsing even if config has already been parsed or download
     */
    public void parse(Context ctx, String url, boolean force) {
        // A second request during a download is dropped with only a warning. Neither listener
        // method is called for it.
        if (mConfigDownloader != null) {
            Log.w(TAG, "Download already in progress");
            return;
        } else {

            mConfigDownloader = new ConfigDownloader(ctx, force);

            try {
                mConfigDownloader.execute(new URL(url));
            } catch (MalformedURLException e) {
                cleanDownloadInfo();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * @param ctx      Android context
     * @param url      URL to download from
     * @param userName Data access user name
     * @param password Data access password
     * @param force    force parsing even if config has already been parsed or download
     */
    public void parse(Context ctx, String url, String userName, String password, boolean force) {
        if (mConfigDownloader != null) {
            Log.w(TAG, "Download already in progress");
            return;
        } else {
            mConfigDownloader = new ConfigDownloader(ctx, force);

            try {
                // Credentials must be set before execute starts the download.
                mConfigDownloader.setCredentials(userName, password);
                mConfigDownloader.execute(new URL(url));
            } catch (MalformedURLException e) {
                cleanDownloadInfo();
                throw new RuntimeException(e);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Private methods
    //
    // //////////////////////////////////////////////////////////////////////////////////

    private CpcResult.RESULT parse(InputStream in, boolean force) {
        CpcResult.RESULT res = CpcResult.RESULT.OK;
        JsonReader reader = null;

        // Parsing runs only when nothing is cached yet or the caller forces it. Otherwise the
        // result stays OK.
        if (mConfig == null || force) {
            // Start JSON parsing
            try {
                InputStreamReader sr = new InputStreamReader(in, "UTF-8");
                reader = new JsonReader(sr);
                // mConfig is replaced only when readObj returns normally. On an IOException the
                // previous config is kept.
                mConfig = readObj(reader);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                res = CpcResult.RESULT.PARSE_ERROR;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                res = CpcResult.RESULT.PARSE_ERROR;

            } finally {
                // Closing the JsonReader also closes the InputStreamReader and the stream beneath
                // it.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // Nothing to do
                    }
                }
            }
        } else {
            try {
                in.close();
            } catch (IOException e) {
                // Nothing to do
            }
        }

        return res;
    }

    private void cleanDownloadInfo() {
        mConfigDownloader = null;
    }

    /**
     * Build the configuration from the JSON stream
     *
     * @param reader JSON reader
     * @return parsed configuration
     */
    protected abstract ConfigBase readObj(JsonReader reader) throws IOException;

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Subclasses
    //
    // //////////////////////////////////////////////////////////////////////////////////

    /**
     * ConfigBase is a consistent package to push in the ParserListener
     * <ol>On implemented class, this class is extended to add the parsed configuration element</ol>
     * <ol>This class saves seen configuration elements, this is useful if configuration is spread
     * between several makes</ol>
     */
    public static class ConfigBase {
        /**
         * Kept in insertion order, and duplicates are allowed.
         */
        private final ArrayList<String> mListConfigSeen = new ArrayList<>();

        public void addConfigSeen(String s) {
            mListConfigSeen.add(s);
        }

        /**
         * Linear scan using content comparison. On an empty list this returns false.
         */
        public boolean isConfigSeen(String s) {
            boolean ret = false;

            for (String str : mListConfigSeen) {
                if (str.contentEquals(s)) {
                    ret = true;
                    break;
                }
            }


            return ret;
        }

        public List<String> getListOfConfigSeen() {
            // Returns a copy, so changes to it never reach the recorded list.
            return new ArrayList<>(mListConfigSeen);
        }
    }

    /**
     * An inner class so it can reach mConfig, mListener and cleanDownloadInfo on the outer parser.
     */
    private final class ConfigDownloader extends HttpDataGetter {
        private boolean force = false;

        public ConfigDownloader(Context context, boolean f) {
            super(context);
            force = f;
        }

        @Override
        protected void onPostExecute(CpcResult.RESULT result) {
            super.onPostExecute(result);

            // The guard is cleared before the listener runs, so onParsed or onError can start a
            // new download.
            cleanDownloadInfo();

            if (mListener != null) {
                if (CpcResult.RESULT.OK == result) {
                    mListener.onParsed(mConfig);
                } else {
                    getThrowable().printStackTrace();
                    mListener.onError(result);
                }
            }
        }

        @Override
        protected void onCancelled(CpcResult.RESULT result) {
            super.onCancelled(result);
            // A cancelled download clears the guard but notifies neither listener method.
            cleanDownloadInfo();
        }

        @Override
        protected CpcResult.RESULT onGetInputStream(InputStream input) throws IOException {
            // Only one thread can parse the stream at a time
            synchronized (ParserDownloader.this) {
                Log.d(TAG, "Parse stream");
                // force is the value captured when this downloader was created.
                return parse(input, force);
            }
        }
    }

    /**
     * For a parse that finishes, exactly one of these methods is called.
     */
    public interface ParserListener {

        /**
         * Method will be called if the parsing succeeded
         *
         * @param config parsed config
         */
        void onParsed(ConfigBase config);

        /**
         * @param error What type of error occurred
         */
        void onError(CpcResult.RESULT error);
    }
}

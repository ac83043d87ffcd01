package evlalix.idinstock.Listeners;

/**
 * Reader connect callbacks: before, with the result, and on failure.
 */
public interface ConnectReaderTaskListener {
    void onPreConnectReader();

    /**
     * @param b - the operation connect result, true if succeed
     */
    void onPostConnectReader(boolean b);

    void onFailedConnectReader();
}

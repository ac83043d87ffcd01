package evlalix.idinstock.Listeners;

/**
 * Reader disconnect callbacks: before, with the result, and on failure.
 */
public interface DisconnectReaderListener {
    void onPreDisconnectReader();
    /**
     * @param b - the operation disconnect result, true if succeed
     */
    void onPostDisconnectReader(boolean b);

    void onFailedDisconnectReader();
}

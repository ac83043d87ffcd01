package evlalix.idinstock.Listeners;

/**
 * Callbacks before a scan starts and with its result.
 */
public interface StartScanListener {

    void onPreScan();
    /**
     * @param b - the operation result, true if succeed
     */
    void onPostScan(boolean b);
}

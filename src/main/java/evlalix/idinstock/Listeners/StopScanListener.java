package evlalix.idinstock.Listeners;

/**
 * Callbacks before a scan stops and with its result.
 */
public interface StopScanListener {

    void onPreScan();
    /**
     * @param b - the operation result, true if succeed
     */
    void onPostScan(boolean b);
}

/*
 * Callbacks for a reader session: start and end of connecting and disconnecting, each end with a
 * success flag, plus view updates, progress display, control enabling and tag locating.
 */
package evlalix.idinstock.Listeners;

import evlalix.idinstock.utility.Item;

import java.util.HashMap;

public interface EBRfidEventListener {
    void onConnectReaderStarted();
    void onConnectReaderEnded(boolean isSucceed);
    void onDisconnectReaderStarted();
    void onDisconnectReaderEnded(boolean isSucceed);

    /**
     * Maps each tag string to its RSSI reading.
     */
    void updateViewWithRssi(HashMap<String, Integer> tagsRssi);
    void updateMapView(HashMap<String, Item> tagList);
    void updateView(String option1, Object o);
    void updateSingleView(String nTag);
    void startDeviceRequest();

    void showProgressDialog(String option1, String option2);
    void changeControlsAbility(boolean option);

    void locateTag(int nTags);

}

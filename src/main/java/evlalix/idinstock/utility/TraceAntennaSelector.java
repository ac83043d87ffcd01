package evlalix.idinstock.utility;

import com.nordicid.nurapi.NurApi;

/**
 * Lets the reader pick the antenna that sees the traced tag best: begin() saves the selected
 * antenna and switches the reader to automatic selection, stop() puts the saved antenna back. The
 * TX level and the antenna mask are left as the user set them.
 */
public class TraceAntennaSelector {

    private NurApi mApi;
    private int mSavedAntenna;

    public void begin(NurApi api) throws Exception {
        int selected = api.getSetupSelectedAntenna();
        // A second begin() keeps the setup saved by the first one.
        if (mApi == null) {
            mSavedAntenna = selected;
        }
        api.setSetupSelectedAntenna(NurApi.ANTENNAID_AUTOSELECT);
        mApi = api;
    }

    /**
     * Does nothing unless begin() succeeded since the last stop().
     */
    public void stop() throws Exception {
        if (mApi != null) {
            NurApi api = mApi;
            mApi = null;
            api.setSetupSelectedAntenna(mSavedAntenna);
        }
    }
}

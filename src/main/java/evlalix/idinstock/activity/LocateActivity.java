/*
 * Lets the user pick a product and size, fetch that pair's item codes from the server, and then
 * watch RFID reads for those codes or trace one chosen tag. The fragment reports picks through the
 * two listener objects built in onCreate. prepareSpinnersValues fills the product list, and
 * fetchFilteredCodes fills mSessionValuesListToLocate with the codes to look for. Reader events
 * come back through updateView, which matches read EPCs against those codes and hands the fragment
 * a copy of the matches. Picking a target switches the reader from list streaming to tracing a
 * single EPC, and clearing it switches back.
 */
package evlalix.idinstock.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.nordicid.nurapi.NurApi;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.GetJsonResponseInterface;
import evlalix.idinstock.Listeners.GetResponseInterface;
import evlalix.idinstock.Listeners.LocateListAdapterListener;
import evlalix.idinstock.Listeners.LocateTagListener;
import evlalix.idinstock.R;
import evlalix.idinstock.api.FetchServerArrayDataTask;
import evlalix.idinstock.api.GetAllTask;
import evlalix.idinstock.fragment.LocateTagFragment;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.TraceAntennaSelector;
import evlalix.idinstock.utility.TraceTagController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocateActivity extends SuperEBActivity {
    public static String TAG = "Locate Tag Activity";

    /**
     * Raw product array from the "products" request; onProductSelected searches it by "name" to
     * find that product's "sizes" array.
     */
    private JSONArray mProductValues;

    /**
     * Product id to product name, used in onProductSelected to look up the id from the chosen
     * name.
     */
    private HashMap<String, String> mProductsListValues;
    /**
     * Size id (sizes[i].productSize.id) to size name, for the currently chosen product only;
     * rebuilt on each product change.
     */
    private HashMap<String, String> mSizesListValues;
    /**
     * Working map for one reader event: codes read in that event that are also in
     * mSessionValuesListToLocate; emptied after each hand-off to the fragment.
     */
    private HashMap<String, Item> mSessionValuesList;
    /**
     * Codes the server returned for the current product and size, keyed by code; only reads of
     * these keys become result rows.
     */
    private HashMap<String, Item> mSessionValuesListToLocate;

    private Context mContext;

    private GetResponseInterface mGetResponseProductsInterface;
    private GetResponseInterface mGetResponseSizesInterface;
    private GetJsonResponseInterface mGetJsonCodesResponseInterface;

    /**
     * Sentinel for "no target chosen", distinct from null, which onItemClick sets before any size
     * or product pick.
     */
    private String mTargetKey = null;
    private String mProductKey = null;
    private String mProductValue = null;
    private String mProductSizeKey = null;
    private String mSizeValue = null;
    private boolean isAlreadyShowingWaitingDialog = false;


    private static String NO_TARGET = "no target";

    private TraceAntennaSelector mTraceAntennaSelector = new TraceAntennaSelector();

    private LocateTagListener mLocateTagListener;
    private LocateListAdapterListener mLocateListAdapterListener;

    private LocateTagFragment locateTagFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locate);

        initToolbar();

        // Application context, so the Toasts in the network callbacks do not hold this activity.
        mContext = App.getContext();

        mSessionValuesList = new HashMap<>();
        mSessionValuesListToLocate = new HashMap<>();
        mProductValues = new JSONArray();
        mProductsListValues = new HashMap<>();
        mSizesListValues = new HashMap<>();

        locateTagFragment = ((LocateTagFragment) getSupportFragmentManager().findFragmentById(R.id.locate_tag_fragment));

        // An antenna selector setup failure is only printed; the activity keeps running.
        try {
            mTraceAntennaSelector.begin(NordicReader.GetNurApi());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Start with no EPC traced, so the reader does not begin in trace mode from an earlier
        // screen.
        mNordicReader.setEPCToTrace("");

        mLocateTagListener = new LocateTagListener() {
            @Override
            public void onButtonStartClick(boolean isLocating){}

            @Override
            public void onButtonGetListClick() {
            }

            @Override
            public void onButtonClearClick() {

            }

            @Override
            public void onItemClick(String itemKey, String itemValue) {
                // A new list item drops the codes fetched for the previous choice and any target,
                // keeping only its key and value until a size or product is picked.
                mSessionValuesListToLocate.clear();
                mTargetKey = null;
                mProductKey = itemKey;
                mProductValue = itemValue;
            }

            @Override
            public void onSizeSelected(String sizeValue) {
                mSizeValue = sizeValue;
                //clear the EPC being traced
                mNordicReader.setEPCToTrace("");

                // Size names are matched back to their id by value; if two sizes share a name, the
                // first found in HashMap order wins.
                for (Map.Entry<String ,String> entrySize : mSizesListValues.entrySet()) {
                    if (entrySize.getValue().equals(sizeValue)) {
                        // Results of the old size are dropped, both here and in the fragment,
                        // before the new size's codes arrive.
                        mSessionValuesList.clear();
                        mSessionValuesListToLocate.clear();
                        mSessionValuesList = new HashMap<>();
                        locateTagFragment.clearResults();
                        locateTagFragment.updateAdapter(new HashMap<>());
                        mProductSizeKey = entrySize.getKey();
                        mTargetKey = NO_TARGET;
                        locateTagFragment.updateTargetText(mTargetKey);
                        // Codes are fetched only after a product is chosen; with product ""
                        // nothing is fetched and the page stays put.
                        if (!mProductValue.equals("")) {
                            fetchFilteredCodes(mProductKey, mProductSizeKey);
                            Reader.setReadType("READ_STREAM");
                            locateTagFragment.goToResultPage();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onProductSelected(String productValue) {
                mProductValue = productValue;

                // Same reverse lookup as for sizes, here from product name to product id.
                for (Map.Entry<String ,String> entryProduct : mProductsListValues.entrySet()) {
                    if (entryProduct.getValue().equals(productValue)) {
                        mSessionValuesList.clear();
                        mSessionValuesListToLocate.clear();
                        mSessionValuesList = new HashMap<>();
                        locateTagFragment.clearResults();
                        locateTagFragment.updateAdapter(new HashMap<>());
                        mProductKey = entryProduct.getKey();
                        mTargetKey = NO_TARGET;
                        locateTagFragment.updateTargetText(mTargetKey);
                        // A new product voids the old size, so the fetch below runs without a size
                        // filter and returns every size of the product.
                        if (mProductSizeKey != null && !mProductSizeKey.equals(""))
                            mProductSizeKey = null;
                        mSizesListValues.clear();
                        mSizesListValues = new HashMap<>();
                        for (int i = 0; i < mProductValues.length(); i++) {
                            try {
                                // Example: for a product named "Shirt" whose entry has sizes
                                // [{productSize:{id:"3"}, name:"M"}], mSizesListValues becomes
                                // {"3":"M"} and the fragment gets that map.
                                if (mProductValues.getJSONObject(i).getString("name").equals(productValue)) {
                                    JSONArray productSizes = mProductValues.getJSONObject(i).getJSONArray("sizes");

                                    for (int y = 0; y < productSizes.length(); y++) {
                                        mSizesListValues.put(productSizes.getJSONObject(y).getJSONObject("productSize").getString("id"), productSizes.getJSONObject(y).getString("name"));

                                        locateTagFragment.setSizesListValues(mSizesListValues);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!mProductValue.equals("")) {
                            fetchFilteredCodes(mProductKey, mProductSizeKey);
                            Reader.setReadType("READ_STREAM");
                        }
                        break;
                    }
                }
            }

            @Override
            public void onEditTextDoneClick(String targetValue) {
                // A typed target only sets mTargetKey; the reader mode and traced EPC stay as they
                // were.
                if (!targetValue.isEmpty()) {
                    mTargetKey = targetValue;

                } else {
                    mTargetKey = NO_TARGET;
                    locateTagFragment.updateTargetText(NO_TARGET);
                    Reader.setReadType("READ_STREAM");
                }

            }
        };

        mLocateListAdapterListener = new LocateListAdapterListener() {
            @Override
            public void OnTargetSelected(String targetCode) {
                if (!targetCode.trim().isEmpty()) {
                    mTargetKey = targetCode;
                    locateTagFragment.updateTargetText(targetCode);
                    mNordicReader.setEPCToTrace(mTargetKey);
                    // While a target is traced, the trigger traces it alone: no list stream.
                    Reader.setReadType("READ_TRACE");
                } else {
                    mTargetKey = NO_TARGET;
                    locateTagFragment.updateTargetText(NO_TARGET);
                    Reader.setReadType("READ_STREAM");
                    mNordicReader.setEPCToTrace("");
                }
            }

            @Override
            public void OnSortChanged(String targetCode, int rssi) {
                //Trace tag with new rssi value
                TraceTagController.TracedTagInfo tti = mNordicReader.getmTraceController().getmTracedTagInfo();
                tti.scaledRssi = rssi;

                locateTagFragment.updateTargetText(targetCode);

                byte[] responseString = null;

                try {
                    // Parses the hex code into bytes for the record; if parsing fails, the epc is
                    // set to null so the previous tag's bytes do not remain.
                    responseString = NurApi.hexStringToByteArray(targetCode);
                    tti.epc = responseString;
                } catch (Exception e) {
                    e.printStackTrace();
                    tti.epc = null;
                }

                // Goes through the same path as a reader event, so the progress bar shows the new
                // RSSI at once.
                updateView("TRACE_TAG", tti);
            }

            @Override
            public void OnRemoveIconClick(String code) {
                if (code.equals(mTargetKey)) {
                    mTargetKey = NO_TARGET;
                    locateTagFragment.updateTargetText(NO_TARGET);
                    mNordicReader.setEPCToTrace("");
                    Reader.setReadType("READ_STREAM");
                }

                // The adapter has dropped the row; the code is no longer looked for either. As
                // after a read, the fragment gets a copy of the working map.
                mSessionValuesListToLocate.remove(code);
                locateTagFragment.updateAdapter((HashMap<String, Item>) mSessionValuesList.clone());
            }
        };

        locateTagFragment.setListeners(mLocateTagListener, mLocateListAdapterListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloads the product list each time the screen becomes visible.
        prepareSpinnersValues();
        mNordicReader.setEPCToTrace("");
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Reader setup for this screen comes before registering as a listener, so events arrive
        // only after the preset is applied.
        getActivityReaderPreset(this);

        if (mNordicReader != null)
            mNordicReader.addListener(this);
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Leaving the screen stops any trace and stops events, so no updateView runs while paused.
        if (mNordicReader != null) {
            mNordicReader.setEPCToTrace("");
            mNordicReader.removeListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is left to the superclass; otherwise back closes this activity directly.
        if(mDrawer!=null && mDrawer.isDrawerOpen(mLeftNavMenu))
            super.onBackPressed();
        else
            finish();
    }

    public void prepareSpinnersValues(){
        mGetResponseProductsInterface = new GetResponseInterface() {
            @Override
            public void getResponsePreExecute() {
                // The flag keeps later loads from opening a second waiting dialog over the first.
                if(!isAlreadyShowingWaitingDialog) {
                    isAlreadyShowingWaitingDialog = true;
                    StartWaitingDialog("Loading", "Loading lists...", false);
                }
            }

            @Override
            public void getResponseFailed(int responseCode, String ResponseMessage) {
                StopWaitingDialog();

                runOnUiThread(() ->
                        Toast.makeText(mContext,
                                "Connection failed : Code " + responseCode + " / Message : " + ResponseMessage,
                                Toast.LENGTH_LONG).show());
            }

            @Override
            public void getResponseResult(JSONArray result) {

                // Kept whole so the sizes can be read later, when a product is chosen.
                mProductValues = result;

                StopWaitingDialog();

                try {
                    // Example: [{"id":"7","name":"Shirt"}] adds "7"→"Shirt". An entry that fails
                    // to parse ends the loop, but entries already added stay.
                    for (int i = 0; i < result.length(); i++){
                        mProductsListValues.put(result.getJSONObject(i).getString("id"), result.getJSONObject(i).getString("name"));
                    }
                }catch (Exception e)
                {
                    System.out.println("Exception : " + e);
                }

                locateTagFragment.setProductsListValues(mProductsListValues);
            }
        };

        // Loads asynchronously; the map reaches the fragment only in getResponseResult.
        new GetAllTask(mGetResponseProductsInterface).execute("products");

    }

    public void fetchFilteredCodes(String productId, String productSizeId){
        mGetJsonCodesResponseInterface = new GetJsonResponseInterface() {
            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading cache", false);
            }

            @Override
            public void getResponseResult(JSONObject result) {

            }

            @Override
            public void getResponseFailed(int responseCode, String ResponseMessage) {
                StopWaitingDialog();
                runOnUiThread(() ->
                        Toast.makeText(mContext,
                                "Connection failed : Code " + responseCode + " / Message : " + ResponseMessage,
                                Toast.LENGTH_LONG).show());
            }

            @Override
            public void getArrayResponseResult(JSONArray codes) {

                try {
                    // A new map replaces the old one, so the codes of an earlier product or size
                    // are not mixed in. If parsing fails part-way, the codes read so far stay.
                    mSessionValuesListToLocate = new HashMap<>();

                    for (int i = 0; i < codes.length(); i++) {
                        // Each element's code is its first identifier's "code"; its size name is
                        // read from productSize.size.name for the result rows.
                        Item curItem = new Item(codes.getJSONObject(i).getJSONArray("identifiers").getJSONObject(0).getString("code"));

                        curItem.setSizeName(codes.getJSONObject(i).getJSONObject("productSize").getJSONObject("size").getString("name"));
                        curItem.setProductId(productId);
                        mSessionValuesListToLocate.put(curItem.getCode(), curItem);
                    }

                    StopWaitingDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    StopWaitingDialog();
                    runOnUiThread(() ->
                            Toast.makeText(mContext,
                                    "Invalid item data : " + e.getMessage(),
                                    Toast.LENGTH_LONG).show());
                }
            }
        };

        // Example: productId "12" with size "3" requests
        // "items/byProductSize?productId=12&productSizeId=3"; with a null size it requests
        // "items/byProductSize?productId=12", giving all sizes.
        if (productSizeId != null) {
            new FetchServerArrayDataTask(mGetJsonCodesResponseInterface).execute(("items/byProductSize?productId=" + productId + "&productSizeId=" + productSizeId));
        } else {
            new FetchServerArrayDataTask(mGetJsonCodesResponseInterface).execute(("items/byProductSize?productId=" + productId));
        }
    }

    @Override
    public void updateView(String type, Object data)
    {
        // Reader events may arrive off the UI thread, so all fragment updates are posted to it.
        runOnUiThread(() -> {
            switch (type) {
                case "RSSI":
                    // The event maps each read code to an Integer taken as its RSSI.
                    HashMap<String, Integer> eventData = (HashMap<String, Integer>) data;

                    for (Map.Entry<String, Integer> entry : eventData.entrySet()) {
                        // Example: with codes {A, B} to locate and event {A:-50, C:-40}, only A
                        // becomes a row. C is ignored, and B gets no row in this update.
                        if (mSessionValuesListToLocate.keySet().contains(entry.getKey())) {

                            // The row is built from the read code, the chosen product name, the
                            // size name stored with the code, and the event's Integer.
                            Item foundItemEntry = new Item(false, false, entry.getKey(), null, null, null, null, mProductValue,
                                    mSessionValuesListToLocate.get(entry.getKey()).getSizeName(), -1, entry.getValue(), null, null, null, null, null, null, null, null);

                            mSessionValuesList.put(entry.getKey(), foundItemEntry);
                        }
                    }

                    // A copy goes to the fragment, so clearing the working map on the next line
                    // does not empty the adapter's data. Each update shows only the codes read in
                    // that event.
                    locateTagFragment.updateAdapter((HashMap<String, Item>)mSessionValuesList.clone());
                    mSessionValuesList.clear();

                    break;
                case "TRACE_TAG":

                    TraceTagController.TracedTagInfo sData = (TraceTagController.TracedTagInfo) data;

                    // The scaled RSSI, set by the reader or by OnSortChanged, drives the proximity
                    // bar.
                    int scaledRssi = sData.scaledRssi;

                    locateTagFragment.showProgressBar(scaledRssi);

                    break;
                case "UI":
                    // A false value resets the bar to zero; true leaves it as it is.
                    boolean disableOrEnable = (boolean) data;

                    if(!disableOrEnable)
                        locateTagFragment.showProgressBar(0);

                    break;
            }

        });
    }

    public void prepareTargetToLocate() {
        Bundle bundle = getIntent().getExtras();

        // Runs only when both the product name and size name extras are present; otherwise the
        // current choice is kept.
        if (bundle.getString("TARGET_PRODUCT_VALUE") != null && bundle.getString("TARGET_SIZE_VALUE") != null) {

            mProductKey = bundle.getString("TARGET_PRODUCT_ID");
            // The size id arrives as an int extra and is stored as a String, like the keys from
            // mSizesListValues.
            mProductSizeKey = String.valueOf(bundle.getInt("TARGET_SIZE_ID"));
            mProductValue = bundle.getString("TARGET_PRODUCT_VALUE");
            mSizeValue = bundle.getString("TARGET_SIZE_VALUE");

            locateTagFragment.setProductKey(mProductKey);
            locateTagFragment.setSizeKey(mProductSizeKey);
            locateTagFragment.setProductValue(mProductValue);
            locateTagFragment.setSizeValue(mSizeValue);
            // Gives the fragment the target value "disabled", and the codes for the given product
            // and size are fetched right away.
            locateTagFragment.setTargetValue("disabled");

            fetchFilteredCodes(mProductKey, mProductSizeKey);
        }
    }

    public String getProductKey() {
        return mProductKey;
    }

    public void setProductKey(String productKey) {
        mProductKey = productKey;
    }

    public String getProductValue() {
        return mProductValue;
    }

    public void setProductValue(String productValue) {
        mProductValue = productValue;
    }

    /**
     * Null after a product change until a size is chosen; fetchFilteredCodes then requests all
     * sizes.
     */
    public String getSizeKey() {
        return mProductSizeKey;
    }

    public void setSizeKey(String sizeKey) {
        mProductSizeKey = sizeKey;
    }

    public String getSizeValue() {
        return mSizeValue;
    }

    public void setSizeValue(String sizeValue) {
        mSizeValue = sizeValue;
    }
}

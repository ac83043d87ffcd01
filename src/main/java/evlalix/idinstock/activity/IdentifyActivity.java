/*
 * Identifies one scanned tag and shows what the server knows about it, using the NUR API reader
 * shared from App and the IdentifyFragment declared in the layout. onCreate clears the reader's
 * tag storage, sets "READ_ONCE" reads, starts the trace antenna selector, saves the transmit level
 * and sets the inventory RSSI filter to 0/0; onStop puts the saved level and filter back.
 * updateSingleView posts the code to "items/content", and its APIListener turns the response into
 * Item, Container or Zone objects and passes each to the fragment through toggleView then
 * updateValues. The last container shown is kept in mContainer. The fragment's confirm opens
 * AddContainerActivity with it, and the returned content is patched to "items/assignContainer",
 * after which the same container is looked up again.
 */
package evlalix.idinstock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.nordicid.nurapi.RssiFilter;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.APIListener;
import evlalix.idinstock.Listeners.GetJsonResponseInterface;
import evlalix.idinstock.Listeners.PostRequestListener;
import evlalix.idinstock.Listeners.SelectFragmentsListener;
import evlalix.idinstock.Listeners.SimpleAPIRequestListener;
import evlalix.idinstock.R;
import evlalix.idinstock.fragment.IdentifyFragment;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.TraceAntennaSelector;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyActivity extends SuperEBActivity {
    public static String TAG = "Locate Targets List Activity";
    /**
     * Transmit level read in onCreate and written back in onStop; it keeps 0 if the reader calls
     * in onCreate throw before it is read.
     */
    private int previousTxLevel = 0;
    private RssiFilter previousRssiFilter;

    /**
     * Application context rather than this activity; it is used for the "Nothing submitted" toast.
     */
    private Context mContext;

    private APIListener mAPIListener;                           // Listener to receive API results via HTTP request - has a function which contains any code that handles the result
    private GetJsonResponseInterface mGetJSONZonesResponseInterface;            // Interface to receive JSON results from a query
    private GetJsonResponseInterface mGetJsonResponseInterface;
    private PostRequestListener mPatchRequestListener;           // Listener to receive Post results via HTTP request - has a function which contains any code that handles the result

    private HashMap<String, Object> mSessionValuesList;
    private HashMap<String, Object> mSessionValuesListToIdentify;
    private HashMap<String, Object> mSessionContentValuesList;

    private IdentifyFragment identifyFragment;
    private SelectFragmentsListener mSelectFragmentListener;
    private static final int CONTENT_VIEW_ID = 1010011100;

    private TraceAntennaSelector mTraceAntennaSelector;

    /**
     * Container from the latest successful lookup in updateSingleView, sent as "CONTAINER_UPDATE"
     * when confirm is clicked; it is null until a container has been shown.
     */
    private Container mContainer;
    /**
     * Request code for AddContainerActivity; onActivityResult ignores results that carry any other
     * code.
     */
    static final int PATCH_CONTAINER = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identify);

        // The fragment must be declared in activity_identify, because setListeners below and every
        // lookup result call it directly.
        identifyFragment = (IdentifyFragment) getSupportFragmentManager().findFragmentById(R.id.identify_fragment);

        initToolbar();

        mSessionValuesList = new HashMap<String, Object>();
        mSessionValuesListToIdentify = new HashMap<String, Object>();
        mSessionContentValuesList = new HashMap<String, Object>();

        mContext = App.getContext();

        // Reader shared by the whole app; the null checks in onResume and onPause cover the case
        // where no reader is connected.
        mNordicReader = ((App) App.getApplication()).getNordicReader();

        // Empties the NUR API's stored tags before this screen starts reading.
        NordicReader.GetNurApi().getStorage().clear();

        // Single-read mode; onActivityResult sets it again after each AddContainerActivity result.
        Reader.setReadType("READ_ONCE");

        mTraceAntennaSelector = new TraceAntennaSelector();
        // Kept so onStop can put back the filter chosen in Settings.
        previousRssiFilter = NordicReader.getRssiFilter();

        // listener for events coming from the identify fragment
        mSelectFragmentListener = new SelectFragmentsListener() {
            @Override
            public void OnItemScanned(String model, Object item) {

            }

            @Override
            public void OnItemClick(String placeCode, String type, String previousZone, View view) {

            }

            @Override
            public void OnConfirmClick() {

                // Opens AddContainerActivity for the container currently shown. The answer comes
                // back to onActivityResult under PATCH_CONTAINER.
                Class cls = AddContainerActivity.class;

                launchContainerActivityForResult(cls, PATCH_CONTAINER, mContainer);
            }

            @Override
            public void OnAlternateConfirmClick() {

            }
        };

        // Gives the fragment its way back to this activity, so its confirm button reaches
        // OnConfirmClick.
        identifyFragment.setListeners(mSelectFragmentListener);


        // All three reader calls share one try block, so if begin throws, neither the transmit
        // level read nor the RSSI filter change takes place.
        try {

            mTraceAntennaSelector.begin(NordicReader.GetNurApi());

            // Read after the selector starts, so onStop can put this level back.
            previousTxLevel = NordicReader.GetNurApi().getSetupTxLevel();

            // Sets the inventory RSSI filter to min 0 and max 0 while this screen is open; onStop
            // restores the filter saved in onCreate.
            NordicReader.GetNurApi().setSetupInventoryRssiFilter(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id decides nothing. Any selected menu item, the home button included, finishes
        // the activity before the default handling runs.
        int id = item.getItemId();

        finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // restore the transmit level and RSSI filter that were active before this screen
        NordicReader.setsCurrentTXLevel(previousTxLevel);
        NordicReader.setRssiFilter(previousRssiFilter.min, previousRssiFilter.max);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mNordicReader != null) {  //Connected to reader
            // Registers for reader events only while the screen is in front; onPause removes the
            // same listener.
            mNordicReader.addListener(this);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (mNordicReader != null) {  //Connected to reader
            mNordicReader.removeListener(this);
            try {
                // Stops the antenna selector started in onCreate. The call only runs when a reader
                // is present, and any failure is printed and ignored.
                mTraceAntennaSelector.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // back button press
    @Override
    public void onBackPressed() {
        // While the navigation drawer is open, back goes to the default handling. Otherwise it
        // leaves the screen at once.
        if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        } else {

            finish();
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PATCH_CONTAINER) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {

                // AddContainerActivity returns the edited container under "CONTAINER" and its
                // items under "CONTENT". Without a container nothing is sent and a toast is shown.
                Bundle b = data.getExtras();
                if (b.getParcelable("CONTAINER") != null) {

                    final Container newContainer = (Container) b.getParcelable("CONTAINER");
                    ArrayList<Item> content = b.getParcelableArrayList("CONTENT");

                    // Builds the patch body, e.g. a container with id 7 holding items "a" and "b"
                    // becomes {"containerId":7,"items":[{"id":"a"},{"id":"b"}]}.
                    JSONObject payload = new JSONObject();
                    JSONArray payloadContent = new JSONArray();

                    // automatically send the changes and refresh view
                    try {
                        payload.put("containerId", newContainer.getId());

                        for (Item item : content) {
                            JSONObject entryId = new JSONObject();
                            entryId.put("id", item.getId());
                            payloadContent.put(entryId);
                        }

                        payload.put("items", payloadContent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Whatever the response code, the end of the request triggers a fresh lookup
                    // of the container's code, so the fragment shows the container as the server
                    // now has it.
                    mPatchRequestListener = new PostRequestListener() {
                        @Override
                        public void onPostRequestStarted() {

                        }

                        @Override
                        public void onPostRequestEnded(int responseCode) {

                            updateSingleView(newContainer.getCode());
                        }
                    };

                    // Sends the assignment as a PATCH to "items/assignContainer"; the listener
                    // above runs when it ends.
                    API.patchPayload(payload, "items/assignContainer", mPatchRequestListener);

                } else {

                    Toast.makeText(mContext, "Nothing submitted", Toast.LENGTH_SHORT).show();
                }
            }

            // reinitiate single epc scan
            Reader.setReadType("READ_ONCE");
        }
    }


    /**
     * Passes the container under "CONTAINER_UPDATE" and uses tag as the request code that
     * onActivityResult matches.
     */
    protected void launchContainerActivityForResult(Class cls, int tag, Container container) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("CONTAINER_UPDATE", container);
        startActivityForResult(intent, tag);
    }

    /**
     * Left empty on this screen; lookups are shown through updateSingleView instead.
     */
    @Override
    public void updateView(String model, Object item) {

    }

    @Override
    public void updateViewWithRssi(HashMap<String, Integer> RSSI) {

    }

    @Override
    public void updateMapView(HashMap<String, Item> diagnosisData) {
    }

    // look up the scanned code and show the matching item, container or zone
    @Override
    public void updateSingleView(final String itemCode) {

        // Callback created anew for each lookup. It expects the arrays "items", "containers",
        // "unknownObjects" and "unknownCodes", and checks "zones" with has(). If a field it needs
        // is missing, a JSONException ends processing at that point, and sections already shown
        // stay on screen.
        mAPIListener = new APIListener() {
            // Function gets run after APIRequest returns results from API server
            public void getUpdatedList(JSONObject updatedList) {

                try {
                    // A null response, or one with an "error" key, leaves the fragment unchanged.
                    if (updatedList != null && !updatedList.has("error")) {
                        System.out.println("########updatedList : " + String.valueOf(updatedList));

                        // Each section uses only its first entry. The sections run in order items,
                        // containers, zones, unknownObjects, unknownCodes, and each switches the
                        // fragment view, so when several are non-empty the last one processed is
                        // the one left visible.
                        if (updatedList.getJSONArray("items").length() > 0) {
                            JSONObject item = updatedList.getJSONArray("items").getJSONObject(0);

                            // The displayed code is taken from the first identifier only.
                            String code = item.getJSONArray("identifiers").getJSONObject(0).getString("code");
                            String id = item.getString("id");
                            String productID = item.getJSONObject("productSize").getJSONObject("product").getString("id");
                            String sizeID = item.getJSONObject("productSize").getJSONObject("size").getString("id");
                            // optString gives "" when companyId is absent. The company name is
                            // "Unknown" when companyId is null, otherwise a "company" object must
                            // be present.
                            String companyID = item.optString("companyId", "");
                            String companyName = item.isNull("companyId") ? "Unknown" : item.getJSONObject("company").getString("name");
                            String productName = item.getJSONObject("productSize").getJSONObject("product").getString("name");
                            String sizeName = item.getJSONObject("productSize").getJSONObject("size").getString("name");
                            int cycles = item.getInt("cycles");
                            String currentZoneName = item.getJSONObject("currentZone").getString("name");
                            // A null destinationZone is shown as "None"; currentZone has no such
                            // check and must be present.
                            String destinationZoneName = item.isNull("destinationZone") ? "None" : item.getJSONObject("destinationZone").getString("name");
                            String createdAt = item.getString("createdAt");
                            String lastMoveTime = item.getString("lastMoveTime");

                            int iconID = 0;

                            // update the view with this results
                            Item newItem = new Item(false, true, code, id, productID, sizeID, companyID, productName, sizeName, cycles, iconID, companyName, currentZoneName, destinationZoneName, null, null, createdAt, lastMoveTime, null);

                            identifyFragment.toggleView("ITEM_VIEW");
                            identifyFragment.updateValues(newItem);
                        }

                        if (updatedList.getJSONArray("containers").length() > 0) {
                            // Parsed like an item, plus its "content" array; the Container built
                            // from it replaces mContainer.
                            JSONObject container = updatedList.getJSONArray("containers").getJSONObject(0);

                            String code = container.getJSONArray("identifiers").getJSONObject(0).getString("code");
                            String id = container.getString("id");
                            String productID = container.getJSONObject("productSize").getJSONObject("product").getString("id");
                            String sizeID = container.getJSONObject("productSize").getJSONObject("size").getString("id");
                            String companyID = container.optString("companyId", "");
                            String companyName = container.isNull("companyId") ? "Unknown" : container.getJSONObject("company").getString("name");
                            String productName = container.getJSONObject("productSize").getJSONObject("product").getString("name");
                            String sizeName = container.getJSONObject("productSize").getJSONObject("size").getString("name");
                            int cycles = container.getInt("cycles");
                            String currentZoneName = container.getJSONObject("currentZone").getString("name");
                            String destinationZoneName = container.isNull("destinationZone") ? "None" : container.getJSONObject("destinationZone").getString("name");
                            String createdAt = container.getString("createdAt");
                            String lastMoveTime = container.getString("lastMoveTime");

                            ArrayList<Item> itemList = new ArrayList<Item>();
                            HashMap<String, Item> itemsHashMap = new HashMap<String, Item>();
                            HashMap<TripleKey, GroupItem> groupsMap = new HashMap<TripleKey, GroupItem>();

                            // Each content entry becomes an Item with empty zone names and the
                            // container id as its last argument. Entries are kept both in a list,
                            // which goes into the Container, and in a map keyed by code for
                            // grouping; when two entries share a code, the map keeps only the
                            // later one.
                            for (int y = 0; y < container.getJSONArray("content").length(); y++) {

                                System.out.println("##############CONTENT : " + container.getJSONArray("content"));

                                JSONObject contentItem = container.getJSONArray("content").getJSONObject(y);

                                String itemCode = contentItem.getJSONArray("identifiers").getJSONObject(0).getString("code");
                                String itemId = contentItem.getString("id");
                                String itemProductID = contentItem.getJSONObject("productSize").getJSONObject("product").getString("id");
                                String itemSizeID = contentItem.getJSONObject("productSize").getJSONObject("size").getString("id");
                                String itemCompanyID = contentItem.optString("companyId", "");
                                String itemCompanyName = contentItem.isNull("companyId") ? "Unknown" : contentItem.getJSONObject("company").getString("name");
                                String itemProductName = contentItem.getJSONObject("productSize").getJSONObject("product").getString("name");
                                String itemSizeName = contentItem.getJSONObject("productSize").getJSONObject("size").getString("name");
                                int itemCycles = contentItem.getInt("cycles");
                                String itemCreatedAt = contentItem.getString("createdAt");
                                String itemLastMoveTime = contentItem.getString("lastMoveTime");

                                Item newItem = new Item(false, true, itemCode, itemId, itemProductID, itemSizeID, itemCompanyID, itemProductName, itemSizeName, itemCycles, 0, itemCompanyName, "","", null, null, itemCreatedAt, itemLastMoveTime, id);

                                itemList.add(newItem);
                                itemsHashMap.put(newItem.getCode(), newItem);
                            }

                            int iconID = 0;

                            // update the view with this results
                            Container newContainer = new Container(false, true, code, id, productID, sizeID, companyID, productName, sizeName, cycles, iconID, companyName, currentZoneName, destinationZoneName, null, null, createdAt, lastMoveTime, itemList);
                            groupsMap = formatSessionGroupValues(itemsHashMap);

                            // Saved so that OnConfirmClick edits this container.
                            mContainer = newContainer;
                            // Groups the content by product and size name; the fragment receives
                            // the container, the per-code map and these groups together.
                            HashMap<TripleKey, GroupItem> groups = formatSessionGroupValues(itemsHashMap);
                            identifyFragment.toggleView("CONTAINER_VIEW");
                            identifyFragment.updateValues(newContainer, itemsHashMap, groups);
                        }

                        Zone newZone = null;
                        // update the displayed zone name and id
                        if(updatedList.has("zones") && updatedList.getJSONArray("zones").length() > 0) {

                            JSONObject zoneObject = updatedList.getJSONArray("zones").getJSONObject(0);
                            // The zone id is read as a number and turned into text, so a
                            // non-numeric id throws here.
                            String zoneId = Integer.toString(zoneObject.getInt("id"));
                            String zoneName = zoneObject.getString("name");
                            String zoneCompanyId = zoneObject.getJSONObject("site").getJSONObject("company").getString("id");
                            String zoneCompanyName = zoneObject.getJSONObject("site").getJSONObject("company").getString("name");
                            String zoneSiteId = zoneObject.getJSONObject("site").getString("id");
                            String zoneSiteName = zoneObject.getJSONObject("site").getString("name");

                            // get epcs
                            HashMap<String, String> placeIdentifiers = new HashMap<String, String>();

                            // Maps identifier id to code; a repeated id keeps the last code.
                            for (int y = 0; y < zoneObject.getJSONArray("identifiers").length(); y++) {

                                placeIdentifiers.put(zoneObject.getJSONArray("identifiers").getJSONObject(y).getString("id"), zoneObject.getJSONArray("identifiers").getJSONObject(y).getString("code"));
                            }

                            newZone = new Zone(zoneId, zoneName, zoneCompanyId, zoneCompanyName, zoneSiteId, zoneSiteName, placeIdentifiers);

                            // update the fragment with the new object
                            identifyFragment.toggleView("ZONE_VIEW");
                            identifyFragment.updateValues(newZone);

                        }

                        // Entries in unknownObjects carry only code and id. The rest is filled
                        // with placeholders: names "Unknown", cycles -1, zones and dates null.
                        if(updatedList.getJSONArray("unknownObjects").length() > 0) {

                            JSONObject item = updatedList.getJSONArray("unknownObjects").getJSONObject(0);

                            String code = item.getString("code");
                            String id = item.getString("id");
                            String productID = null;
                            String sizeID = null;
                            String companyID = null;
                            String companyName = "Unknown";
                            String productName = "Unknown";
                            String sizeName = "Unknown";
                            int cycles = -1;
                            String currentZoneName = null;
                            String destinationZoneName = null;
                            String createdAt = null;
                            String lastMoveTime = null;

                            int iconID = 0;

                            // update the view with this results
                            Item newItem = new Item(false, true, code, id, productID, sizeID, companyID, productName, sizeName, cycles, iconID, companyName, currentZoneName, destinationZoneName, null, null, createdAt, lastMoveTime, null);

                            identifyFragment.toggleView("ITEM_VIEW");
                            identifyFragment.updateValues(newItem);
                        }

                        // unknownCodes holds plain strings, so even the id is null here; otherwise
                        // the placeholders match the unknownObjects case.
                        if(updatedList.getJSONArray("unknownCodes").length() > 0) {

                            String code = updatedList.getJSONArray("unknownCodes").getString(0);
                            String id = null;
                            String productID = null;
                            String sizeID = null;
                            String companyID = null;
                            String companyName = "Unknown";
                            String productName = "Unknown";
                            String sizeName = "Unknown";
                            int cycles = -1;
                            String currentZoneName = null;
                            String destinationZoneName = null;
                            String createdAt = null;
                            String lastMoveTime = null;

                            int iconID = 0;

                            // update the view with this results
                            Item newItem = new Item(false, true, code, id, productID, sizeID, companyID, productName, sizeName, cycles, iconID, companyName, currentZoneName, destinationZoneName, null, null, createdAt, lastMoveTime, null);

                            identifyFragment.toggleView("ITEM_VIEW");
                            identifyFragment.updateValues(newItem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Request body, e.g. itemCode "ABC" gives
        // {"details":"default","identifiers":[{"code":"ABC"}]}.
        JSONObject payload = new JSONObject();
        JSONArray identifiers = new JSONArray();

        JSONObject code = new JSONObject();

        String jsonQueryString = new String();



        try {
            code.put("code", itemCode);

            identifiers.put(code);



            payload.put("details", "default");
            payload.put("identifiers", identifiers);

            jsonQueryString = payload.toString();

        } catch (JSONException e) {
            e.printStackTrace();

        }

        System.out.println("########################PAYLOAD STRING : "+jsonQueryString);

        // Sends the query to "items/content"; mAPIListener.getUpdatedList handles the answer.
        API.getScanData(new SimpleAPIRequestListener(this), jsonQueryString, mAPIListener, "items/content");

    }


    // group a copy of the given items by product and size
    public HashMap<TripleKey, GroupItem> formatSessionGroupValues(HashMap<String, Item> values) {

        // HashMap.clone is shallow. Iteration runs over the copy, but the grouped Item objects are
        // the same instances as in the caller's map.
        HashMap<String, Item> clonedValues = (HashMap<String, Item>) values.clone();
        HashMap<TripleKey, GroupItem> newSessionGroupValuesList = new HashMap<>();

        for (Map.Entry<String, Item> entry : clonedValues.entrySet()) {
            // Items with a null product or size name are left out of every group.
            if (entry.getValue().getProductName() != null && entry.getValue().getSizeName() != null) {

                // unknown products are grouped together without product, size or company ids
                if ("Unknown".equals(entry.getValue().getProductName()) && "Unknown".equals(entry.getValue().getSizeName())) {
                    // A key built from "Unknown"/"Unknown" matches the item's own names here, so
                    // every item of this kind falls into one group, with null product, size and
                    // company ids and -1 as the count argument.
                    if(newSessionGroupValuesList.get(
                            new TripleKey<>("Unknown", "Unknown")) != null) {

                        // add the item to the existing group
                        GroupItem unknownGroup = newSessionGroupValuesList.get(
                                new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));

                        unknownGroup.add(entry.getValue());

                    } else {

                        ArrayList<Object> newItemsList = new ArrayList<>();
                        newItemsList.add(entry.getValue());

                        // create a new group item and add it to the hashmap
                        GroupItem newGroup = new GroupItem(null,
                                null,
                                null,
                                entry.getValue().getProductName(),
                                entry.getValue().getSizeName(),
                                entry.getValue().getCompanyName(),
                                -1,
                                newItemsList);

                        newSessionGroupValuesList.put(
                                new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName())
                                , newGroup);
                    }

                } else{
                    // check if product + size combination exists in hashmap
                    if(newSessionGroupValuesList.get(
                            new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName())) != null) {

                        // add the item to the existing group
                        GroupItem oldItem = newSessionGroupValuesList.get(
                                new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));

                        oldItem.add(entry.getValue());

                    } else {

                        ArrayList<Object> newItemsList = new ArrayList<>();
                        newItemsList.add(entry.getValue());

                        // create a new group item and add it to the hashmap
                        GroupItem newGroup2 = new GroupItem(entry.getValue().getProductId(),
                                entry.getValue().getSizeId(),
                                entry.getValue().getCompanyId(),
                                entry.getValue().getProductName(),
                                entry.getValue().getSizeName(),
                                entry.getValue().getCompanyName(),
                                -1,
                                newItemsList);

                        newSessionGroupValuesList.put(
                                new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName())
                                , newGroup2);
                    }

                }
            }
        }

        // Returns a new map on every call; an empty input gives an empty map.
        return newSessionGroupValuesList;
    }

}

/*
 * Runs a four-page unload flow in a ViewPager: scan a departure zone tag (page 0), pick a pending
 * order or none (page 1), scan a destination zone (page 2), then stream-read RFID codes (page 3)
 * and post them as an unload from the departure zone. Every code read on page 3 goes into
 * mSessionValuesList as a placeholder Item. The codes are sent in batches to the server for
 * identification, and interrogate() sorts the results into the valid and anomaly maps. Those maps
 * are regrouped by product and size name for the scan fragment after every change. Zones are
 * fetched first, and the size list is fetched only after the zones arrive. A departure scan
 * triggers the order fetch. The reader mode (READ_ONCE, NONE, READ_STREAM) follows the page shown.
 */
package evlalix.idinstock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.APIListener;
import evlalix.idinstock.Listeners.ContainerListAdapterListener;
import evlalix.idinstock.Listeners.DetailedListAdapterListener;
import evlalix.idinstock.Listeners.GetJsonResponseInterface;
import evlalix.idinstock.Listeners.GetResponseInterface;
import evlalix.idinstock.Listeners.GroupedCompanyListAdapterListener;
import evlalix.idinstock.Listeners.PostRequestListener;
import evlalix.idinstock.Listeners.ScanFragmentListener;
import evlalix.idinstock.Listeners.SelectFragmentsListener;
import evlalix.idinstock.Listeners.SimpleAPIRequestListener;
import evlalix.idinstock.R;
import evlalix.idinstock.api.FetchServerArrayDataTask;
import evlalix.idinstock.api.FetchServerDataTask;
import evlalix.idinstock.api.GetAllTask;
import evlalix.idinstock.fragment.ObjectSelectionListFragment;
import evlalix.idinstock.fragment.ScanFragment;
import evlalix.idinstock.fragment.ScanZoneTagFragment;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.Zone;
import evlalix.idinstock.utility.adapters.UnloadPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnloadActivity extends SuperEBActivity {

    private static String TAG = "UnloadActivity";
    private Context mContext;
    private FragmentPagerAdapter adapterViewPager;
    /**
     * Listeners for the three grouped lists on the scan page: the valid groups, the order view and
     * the anomalies. Each one opens the locate screen on long click and removes a whole group on
     * the remove icon.
     */
    private GroupedCompanyListAdapterListener mGroupedListAdapterListener, mOrderListAdapterListener, mAnomalyListAdapterListener;
    private SelectFragmentsListener mSelectOrderInListListener, mSelectDepartureZoneInListListener, mSelectDestinationZoneInListListener, mScanZoneTagFragmentListener;
    private ScanFragmentListener mScanFragmentListener;
    private DetailedListAdapterListener mDetailedListAdapterListener;
    private ContainerListAdapterListener mContainerListAdapterListener;
    private PostRequestListener mPostRequestListener, mPostOrderRequestListener;
    private APIListener mAPIListener;
    private JSONObject mOrderResponseContent;
    private ViewPager vpPager;
    private ScanZoneTagFragment scanDepartureZone;
    private ObjectSelectionListFragment ObjectSelectionListFragment;
    private ScanZoneTagFragment scanDestinationZone;
    private ScanFragment scanFragment;
    /**
     * Holds every code read in this session, keyed by tag code. Entries are placeholder Items
     * until identified; the counter shown on the scan page is always this map's size.
     */
    private HashMap<String, Object> mSessionValuesList;
    /**
     * Identified codes classed as valid, keyed by the same code as in mSessionValuesList; grouped
     * views are rebuilt from this map.
     */
    private HashMap<String, Object> mSessionValuesValidList;
    /**
     * Identified codes classed as anomalies (unknown, or not in the selected order), keyed by
     * code.
     */
    private HashMap<String, Object> mSessionValuesAnomalyList;
    private HashMap<String, String> mSizesListValues;
    /**
     * Grouped views keyed by product name and size name. They are rebuilt from the valid and
     * anomaly maps after each change rather than edited in place.
     */
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesList, mSessionGroupValuesAnomalyList;
    /**
     * Order id to description, shown in the page-1 selection list.
     */
    private HashMap<String, String> mOrdersList;
    /**
     * Zone id to Zone, filled from the zones response. It is the source for both the departure
     * list and the destination list.
     */
    private HashMap<String, Zone> mZonesListValues;
    /**
     * Product id to remaining quantity for the selected order.
     */
    private HashMap<String, Integer> mSessionOrderKeysList;
    /**
     * Remaining quantity per product name, size name and destination zone name for the selected
     * order. prepareOrderScanFragment fills it, and a null lookup in interrogate marks a code as
     * an anomaly.
     */
    private HashMap<TripleKey, Integer> mSessionOrderValuesList;
    /**
     * The "paginatedData" array of pending orders. It is searched by "id" when an order is
     * selected and again when sending.
     */
    private JSONArray mOrderResponseArray;
    protected GetResponseInterface mGetResponseInterface;
    protected GetJsonResponseInterface mGetJSONZonesResponseInterface;
    protected GetJsonResponseInterface mGetJsonResponseInterface;
    protected GetJsonResponseInterface mGetJsonOrderResponseInterface;
    protected GetJsonResponseInterface mGetJsonZoneItemsResponseInterface;
    /**
     * Null means the unload runs without an order. This choice picks between sendPayload and
     * sendOrderPayload, and decides whether the order adapter is refreshed.
     */
    private String mOrderKey = null;
    private String mDepartureZoneKey = null, mDepartureZoneValue = null;
    private String mDestinationZoneKey = null, mDestinationZoneValue = null;
    private String[] mDepartureZone, mDestinationZone, mOrder;
    /**
     * Gates the server lookup of newly read codes in updateView; it is not reassigned anywhere in
     * this class.
     */
    private boolean mDoFetchServerData = true;
    /**
     * Set by the express checkbox on the scan page; when true, both payloads carry "express":
     * true.
     */
    private boolean mExpressDelivery = false;
    /**
     * Codes read but not yet identified. An entry leaves this map when a lookup response contains
     * its code.
     */
    HashMap<String, Object> mSessionValuesListToIdentify;
    /**
     * Page shown before the current selection. It lets page 2 skip ahead only when the user
     * arrives moving forward.
     */
    private int previousPos = 0;
    /**
     * Request code for the locate screen; onActivityResult only handles results carrying this
     * code.
     */
    static final int FILTER_TARGETS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paged_activities);

        // Initialize toolbar
        initToolbar();

        // The application context is used for toasts raised from server callbacks, which may
        // outlive the view state.
        mContext = App.getContext();

        // All maps are created before any fragment or listener can touch them. Later resets swap
        // in new instances, which is why every update call passes the current reference to the
        // fragment again.
        mSessionValuesList = new HashMap<>();
        mSessionValuesValidList = new HashMap<>();
        mSessionValuesListToIdentify = new HashMap<>();
        mSessionValuesAnomalyList = new HashMap<>();
        mSessionGroupValuesAnomalyList = new HashMap<>();
        mSessionGroupValuesList = new HashMap<>();
        mOrderResponseContent = new JSONObject();
        mOrderResponseArray = new JSONArray();
        mOrdersList = new HashMap<>();
        mZonesListValues = new HashMap<>();
        mSessionOrderKeysList = new HashMap<>();
        mSessionOrderValuesList = new HashMap<>();
        mZoneItemsList = new HashMap<>();
        mZoneProductPresenceList = new HashMap<>();

        // The reader comes from the App instance. READ_ONCE suits page 0, where a single zone tag
        // is expected.
        mNordicReader = ((App) App.getApplication()).getNordicReader();
        Reader.setReadType("READ_ONCE");

        vpPager = findViewById(R.id.pager);
        // The adapter's page order is fixed: 0 departure scan, 1 order selection, 2 destination
        // scan, 3 item scan. The casts below depend on that order.
        adapterViewPager = new UnloadPagerAdapter(getSupportFragmentManager(), mContext, false);
        vpPager.setAdapter(adapterViewPager);

        // Fragments are taken once through getItem so their listeners can be attached here. A
        // changed page order would make these casts throw ClassCastException.
        scanDepartureZone = (ScanZoneTagFragment) adapterViewPager.getItem(0);
        ObjectSelectionListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(1);
        scanDestinationZone = (ScanZoneTagFragment) adapterViewPager.getItem(2);
        scanFragment = (ScanFragment) adapterViewPager.getItem(3);

        // The zones callback also starts the size fetch and fills the departure list, so page 0
        // stays empty until the zones arrive.
        fetchZonesList();

        // Create listener to select order in list
        mSelectOrderInListListener = new SelectFragmentsListener() {
            @Override
            public void OnItemScanned(String key, Object object) {
            }

            @Override
            public void OnItemClick(String model, String key, String mName, View view) {
                mOrderKey = key;

                if (mOrderKey != null) {
                    // Linear search of the order array by "id". A JSONException on one element is
                    // printed and the search moves on to the next.
                    for (int i = 0; i < mOrderResponseArray.length(); i++) {
                        try {
                            if (mOrderResponseArray.getJSONObject(i).getString("id").equals(key)) {
                                // The assignment and the setter write the same field.
                                mJSONOrder = mOrderResponseArray.getJSONObject(i);
                                setJSONOrder(mOrderResponseArray.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    setJSONOrder(null);
                }
            }

            @Override
            public void OnConfirmClick() {

                // With an order, prepareOrderScanFragment takes the destination from the order's
                // currentZoneId, so page 2 is bypassed by going straight to page 3. Without one,
                // goToNextPage moves to page 2 for a destination scan.
                if (getJSONOrder() != null) {
                    //Load selected order in prepare order list
                    prepareOrderScanFragment(getJSONOrder());
                    vpPager.setCurrentItem(3);
                } else {
                    //Continue without order
                    goToNextPage();
                }
            }

            @Override
            public void OnAlternateConfirmClick() {

            }
        };

        ObjectSelectionListFragment.setListeners(mSelectOrderInListListener);

        // Create listener to select departure zone
        mSelectDepartureZoneInListListener = new SelectFragmentsListener() {
            @Override
            public void OnItemScanned(String tag, Object object) {
                // The object must be a non-null Zone taken from mZonesListValues; tag is the zone
                // id from the byCode response.
                Zone mZone = (Zone) object;
                mDepartureZoneKey = tag;
                mDepartureZoneValue = mZone.getName();

                // The toast is posted to the UI thread because this runs inside a server callback.
                runOnUiThread(() -> Toast.makeText(mContext, mDepartureZoneValue, Toast.LENGTH_LONG).show());

                // The order list is fetched once the departure is known. Its result fills page 1,
                // or moves past it when no order is pending.
                prepareOrderListFragment();

                // Moves from page 0 to page 1.
                goToNextPage();

            }

            @Override
            public void OnItemClick(String model, String key, String mName, View view) {

            }

            @Override
            public void OnConfirmClick() {

            }

            @Override
            public void OnAlternateConfirmClick() {

            }
        };

        scanDepartureZone.setListeners(mSelectDepartureZoneInListListener);

        // Create listener to select destination zone
        mSelectDestinationZoneInListListener = new SelectFragmentsListener() {
            @Override
            public void OnItemScanned(String tag, Object object) {
                Zone mZone = (Zone) object;
                mDestinationZoneKey = tag;
                mDestinationZoneValue = mZone.getName();

                goToNextPage();

            }

            @Override
            public void OnItemClick(String model, String key, String mName, View view) {

            }

            @Override
            public void OnConfirmClick() {

            }

            @Override
            public void OnAlternateConfirmClick() {

            }
        };

        scanDestinationZone.setListeners(mSelectDestinationZoneInListListener);

        // Create listener for Scan Fragment events in order to clear all and send payload to server
        mScanFragmentListener = new ScanFragmentListener() {
            @Override
            public void OnButtonSendClick() {

                // With no order, a plain unload is sent. Otherwise the matching order JSON is
                // found and sent with the order payload; if no element's id matches mOrderKey,
                // nothing is sent.
                if (mOrderKey == null) {
                    sendPayload();
                } else {
                    for (int i = 0; i < mOrderResponseArray.length(); i++) {
                        try {
                            if (mOrderResponseArray.getJSONObject(i).getString("id").equals(mOrderKey)) {
                                sendOrderPayload(mOrderResponseArray.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void OnButtonClearClick() {

                mNordicReader.clearView();

                // Each map is cleared before it is replaced, so a fragment still holding an old
                // reference sees it empty. The update calls below then hand over the new
                // instances.
                mSessionValuesListToIdentify.clear();
                mSessionValuesList.clear();
                mSessionValuesValidList.clear();
                mSessionValuesAnomalyList.clear();
                mSessionGroupValuesList.clear();
                mSessionGroupValuesAnomalyList.clear();

                mSessionValuesList = new HashMap<>();
                mSessionValuesValidList = new HashMap<>();
                mSessionValuesAnomalyList = new HashMap<>();
                mSessionGroupValuesList = new HashMap<>();
                mSessionGroupValuesAnomalyList = new HashMap<>();

                scanFragment.updateAdapter(mSessionValuesList, mSessionGroupValuesList);
                scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                // The counter drops to zero because the all-codes map is now empty.
                scanFragment.updateCounter(mSessionValuesList.size());

                if (mOrderKey != null) {
                    // clearSessionOrderValues copies only the non-zero quantities into a new map.
                    // The order requirements stay in place while the scanned codes are dropped.
                    mSessionOrderValuesList = clearSessionOrderValues(mSessionOrderValuesList);
                    scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                }
            }

            @Override
            public void OnButtonClearItemsClick(String type, HashMap<String, Object> values) {

                // type tells which list the removal came from, and values holds the Items of one
                // group. Each code leaves the all-codes map and either the valid or the anomaly
                // map, and then that side is regrouped.
                switch (type) {

                    case "GROUP_TYPE":

                        for (Object entry : values.values()) {
                            mSessionValuesList.remove(((Item) entry).getCode());
                            mSessionValuesValidList.remove(((Item) entry).getCode());
                        }

                        // Groups are rebuilt from scratch, so a group whose items were all removed
                        // disappears.
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);

                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);

                        break;

                    case "ORDER_TYPE":

                        for (Object entry : values.values()) {
                            mSessionValuesList.remove(((Item) entry).getCode());
                            mSessionValuesValidList.remove(((Item) entry).getCode());
                        }

                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);

                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);

                        break;

                    case "ANOMALY_TYPE":

                        for (Object entry : values.values()) {
                            mSessionValuesList.remove(((Item) entry).getCode());
                            mSessionValuesAnomalyList.remove(((Item) entry).getCode());
                        }

                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);

                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                }
                // The detail view is emptied after a bulk removal, and the counter is recomputed
                // from the all-codes map.
                scanFragment.updateDetailedAdapter(new HashMap<>(), type);
                scanFragment.updateCounter(mSessionValuesList.size());

            }

            @Override
            public void OnButtonClearGroupItemsClick(String tag) {

                // Clears one whole list. The default case shares the GROUP_TYPE branch, so any
                // unrecognised tag clears the valid list.
                switch (tag) {
                    case "GROUP_TYPE":
                    default:

                        // Valid codes are removed from the all-codes map first, because the valid
                        // map's key set drives that removal and is emptied just after.
                        for (String key : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(key);
                        }

                        mSessionValuesValidList.clear();

                        mSessionValuesValidList = new HashMap<>();

                        mSessionGroupValuesList.clear();

                        mSessionGroupValuesList = new HashMap<>();

                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;

                    case "ORDER_TYPE":

                        for (String key : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(key);
                        }

                        mSessionValuesValidList.clear();

                        mSessionValuesValidList = new HashMap<>();

                        mSessionGroupValuesList.clear();

                        mSessionGroupValuesList = new HashMap<>();

                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                        break;

                    case "ANOMALY_TYPE":
                        for (String key : mSessionValuesAnomalyList.keySet()) {
                            mSessionValuesList.remove(key);
                        }

                        mSessionValuesAnomalyList.clear();

                        mSessionValuesAnomalyList = new HashMap<>();

                        mSessionGroupValuesAnomalyList.clear();

                        mSessionGroupValuesAnomalyList = new HashMap<>();

                        // Regrouping an empty anomaly map yields an empty map, so this leaves the
                        // anomaly groups empty.
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);

                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                }
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnButtonAddContainerClick() {

            }

            @Override
            public void OnButtonEditContainerClick(Object containerToUpdate) {

            }

            @Override
            public void OnLoadingMissingList() {

            }

            @Override
            public void OnItemSelected(GroupItem item) {

            }

            @Override
            public void OnExpressCheck(boolean isChecked) {
                // The checkbox only changes the send button title and the flag; the flag is read
                // when the payload is built.
                if (isChecked){
                    scanFragment.setBtnSendTitle(getResources().getString(R.string.nav_unload) + " + " + getResources().getString(R.string.nav_load), true);
                    mExpressDelivery = true;
                } else {
                    scanFragment.setBtnSendTitle(getResources().getString(R.string.nav_unload), true);
                    mExpressDelivery = false;
                }
            }
        };

        // Create listener for Grouped List Adapter
        mGroupedListAdapterListener = new GroupedCompanyListAdapterListener() {
            @Override
            public void OnClick(TripleKey key) {

            }

            @Override
            public void OnLongClick(TripleKey key) {
                // A long click opens the locate screen with the whole group. Codes the user picks
                // there come back through onActivityResult under FILTER_TARGETS.
                GroupItem groupValues = mSessionGroupValuesList.get(key);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, "GROUP_TYPE");
            }

            @Override
            public void OnRemoveIconClick(TripleKey key) {

                GroupItem groupToRemove = mSessionGroupValuesList.get(key);

                // A group may hold Items or Containers, and each is removed by its own code from
                // both the all-codes and the valid maps.
                ArrayList<Object> itemsToRemove = groupToRemove.getItemsList();

                for (Object entryToRemove : itemsToRemove) {
                    if (entryToRemove instanceof Item) {
                        mSessionValuesList.remove(((Item) entryToRemove).getCode());
                        mSessionValuesValidList.remove(((Item) entryToRemove).getCode());
                    }
                    if (entryToRemove instanceof Container) {
                        mSessionValuesList.remove(((Container) entryToRemove).getCode());
                        mSessionValuesValidList.remove(((Container) entryToRemove).getCode());
                    }
                }

                // The valid groups are rebuilt from the remaining valid codes before the adapter
                // and counter are refreshed.
                mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);

                scanFragment.updateAdapter(mSessionValuesList, mSessionGroupValuesList);
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        };

        //Create listener for Order List Adapter
        mOrderListAdapterListener = new GroupedCompanyListAdapterListener() {
            @Override
            public void OnClick(TripleKey key) {
            }

            @Override
            public void OnLongClick(TripleKey key) {
                GroupItem groupValues = mSessionGroupValuesList.get(key);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, "GROUP_TYPE");
            }

            @Override
            public void OnRemoveIconClick(TripleKey key) {

                // Removing a group also refreshes the order adapter, so the remaining quantities
                // shown stay in step with the scan.
                GroupItem groupToRemove = mSessionGroupValuesList.get(key);

                ArrayList<Object> itemsToRemove = groupToRemove.getItemsList();

                for (Object entryToRemove : itemsToRemove) {
                    mSessionValuesList.remove(((Item) entryToRemove).getCode());
                    mSessionValuesValidList.remove(((Item) entryToRemove).getCode());
                }
                mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);

                scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        };

        //Create listener for Anomaly List Adapter
        mAnomalyListAdapterListener = new GroupedCompanyListAdapterListener() {
            @Override
            public void OnClick(TripleKey key) {
            }

            @Override
            public void OnLongClick(TripleKey key) {
                GroupItem groupValues = mSessionGroupValuesAnomalyList.get(key);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, "ANOMALY_TYPE");

            }

            @Override
            public void OnRemoveIconClick(TripleKey key) {

                GroupItem groupToRemove = mSessionGroupValuesAnomalyList.get(key);

                ArrayList<Object> itemsToRemove = groupToRemove.getItemsList();

                // Each item's code leaves the all-codes and the anomaly maps, and then the anomaly
                // groups are regrouped.
                for (Object entryToRemove : itemsToRemove) {
                    mSessionValuesList.remove(((Item) entryToRemove).getCode());
                    mSessionValuesAnomalyList.remove(((Item) entryToRemove).getCode());
                }

                mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);

                scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);

                if (mOrderKey != null) {
                    scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                }
                scanFragment.updateCounter(mSessionValuesList.size());

            }
        };

        //Create listener for Detailed List Adapter
        mDetailedListAdapterListener = new DetailedListAdapterListener() {
            @Override
            public void OnLongClick(Object object, String type) {
                Item itemValues = (Item) object;
                ArrayList<Object> groupArray = new ArrayList<>();
                groupArray.add(itemValues);
                // A single item is wrapped in a one-item GroupItem so the locate screen can take
                // it like any group. The -1 matches the value passed by the other group
                // constructions here.
                GroupItem groupValues = new GroupItem(itemValues.getProductId(), itemValues.getSizeId(), itemValues.getCompanyId(), itemValues.getProductName(), itemValues.getSizeName(), itemValues.getCompanyName(), -1, groupArray);

                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, type);
            }

            @Override
            public void OnRemoveIconClick(String type, HashMap<String, Object> values, String key) {

                // Removes one code. The default case removes it only from the all-codes map and
                // regroups the valid map unchanged.
                switch (type) {

                    case "GROUP_TYPE":
                        mSessionValuesList.remove(key);
                        mSessionValuesValidList.remove(key);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    case "ORDER_TYPE":
                        mSessionValuesList.remove(key);
                        mSessionValuesValidList.remove(key);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                        break;
                    case "ANOMALY_TYPE":
                        mSessionValuesList.remove(key);
                        mSessionValuesAnomalyList.remove(key);
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                    default:
                        mSessionValuesList.remove(key);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesList, mSessionGroupValuesList);
                        break;
                }
                // values is the detail list's own map. Removing the key and passing the map back
                // refreshes the detail view in place.
                values.remove(key);
                scanFragment.updateDetailedAdapter(values, type);
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        };

        //Create listener for Container List Adapter
        mContainerListAdapterListener = new ContainerListAdapterListener() {
            @Override
            public void OnClick(TripleKey key) {
            }

            @Override
            public void OnContainerLongClick(TripleKey key) {
            }

            @Override
            public void OnContentLongClick(TripleKey key) {
            }

            @Override
            public void OnRemoveContainerClick(String key, String parentKey) {
            }

            @Override
            public void OnRemoveContentClick(String key, String parentKey, String name) {
            }
        };

        // All six listeners are handed over in one call, before any page-3 event can fire.
        scanFragment.setListeners(mScanFragmentListener, mGroupedListAdapterListener, mOrderListAdapterListener, mAnomalyListAdapterListener, mDetailedListAdapterListener, mContainerListAdapterListener);

        // Switches the reader mode and refreshes zone lists as pages change; previousPos is
        // updated last so the checks see the page the user came from.
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {

                // Page 0 reads one tag and repopulates the departure list from the zone map.
                if (position == 0) {
                    Reader.setReadType("READ_ONCE");
                    prepareDepartureValues();
                }

                if (position == 1) {
                    // Page 1 sets the reader to NONE so tags read while choosing an order are
                    // ignored.
                    Reader.setReadType("NONE");
                }

                if (position == 2) {
                    // The destination list excludes the chosen departure. When the user arrives
                    // moving forward with a destination already set, for example from page 1 after
                    // choosing one earlier, the pager jumps on to page 3.
                    prepareDestinationValues();
                    Reader.setReadType("READ_ONCE");
                    if (previousPos < position && mDestinationZoneKey != null) {
                        vpPager.setCurrentItem(3);
                    }
                }

                if (position == 3) {
                    // Page 3 reads continuously. The button title is set back to plain unload, and
                    // a selected order key is passed to the scan fragment.
                    Reader.setReadType("READ_STREAM");
                    scanFragment.setBtnSendTitle(getResources().getString(R.string.nav_unload), true);
                    if (mOrderKey != null) {
                        scanFragment.setOrderKey(mOrderKey);
                    }
                }
                if (previousPos != position) {
                    previousPos = position;
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The reader preset is applied on every resume. activityVisible is a superclass flag kept
        // in step with onPause.
        getActivityReaderPreset(this);

        activityVisible = true;

        // Data Tag Collector Listener
        if (mNordicReader != null) {
            // The reader listener is added here and removed in onPause, so tag reads reach this
            // activity only while it is in the foreground.
            mNordicReader.addListener(UnloadActivity.this);
        }

        // The read mode is set through a static call on Reader, so stream mode is applied again
        // when resuming on the scan page.
        if (vpPager.getCurrentItem() == 3) {
            Reader.setReadType("READ_STREAM");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;

        if (mNordicReader != null) {
            mNordicReader.removeListener(UnloadActivity.this);
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer first. On page 3 it leaves a sub-list for the main list;
        // otherwise it goes to the previous page, and finishes the activity on page 0.
        if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        } else {

            if (vpPager.getCurrentItem() == 3 && !scanFragment.isOnMainList()) {
                scanFragment.showMainList();
            } else {
                goToPreviousPage();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The locate screen returns the chosen codes under "result" and the list type under
        // "result_type". With RESULT_OK both extras are read, so data must not be null.
        if (requestCode == FILTER_TARGETS) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> result = data.getStringArrayListExtra("result");
                String type = data.getStringExtra("result_type");
                HashMap<String, Object> removedValues = new HashMap<>();

                switch (type) {
                    case "GROUP_TYPE":
                        // Each returned code is removed from the all-codes and valid maps, and
                        // then the valid groups are regrouped. ORDER_TYPE changes no map and only
                        // refreshes the counter below.
                        for (String entry : result) {
                            removedValues.put(entry, mSessionValuesList.get(entry));
                            mSessionValuesList.remove(entry);
                            mSessionValuesValidList.remove(entry);
                        }
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        if (mOrderKey != null) {
                            scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                        }
                        break;
                    case "ORDER_TYPE":
                        break;
                    case "ANOMALY_TYPE":
                        for (String entry : result) {
                            mSessionValuesList.remove(entry);
                            mSessionValuesAnomalyList.remove(entry);
                        }
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                }
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        }
    }

    //Fetch list of pending orders on server
    protected void prepareOrderListFragment() {

        // Callback for the pending-order request. Each order's id and description go into
        // mOrdersList for page 1; an empty array moves straight past page 1 to the destination
        // page.
        mGetJsonOrderResponseInterface = new GetJsonResponseInterface() {
            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog(
                        "Loading", "Loading order list...", false);
            }

            @Override
            public void getResponseFailed(int code, String msg) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + code + " / Message : " + msg, Toast.LENGTH_LONG).show());

            }

            @Override
            public void getResponseResult(JSONObject object) {

                StopWaitingDialog();

                mOrderResponseContent = object;

                try {
                    // If "paginatedData" is missing, the exception is printed and the previous
                    // array stays in use.
                    mOrderResponseArray = mOrderResponseContent.getJSONArray("paginatedData");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (mOrderResponseArray.length() > 0) {
                    for (int i = 0; mOrderResponseArray.length() > i; i++) {
                        try {
                            String key = mOrderResponseArray.getJSONObject(i).getString("id");
                            String value = mOrderResponseArray.getJSONObject(i).getString("description");
                            mOrdersList.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    ObjectSelectionListFragment.updateAdapter(mOrdersList);
                } else {
                    goToNextPage();
                }
            }

            @Override
            public void getArrayResponseResult(JSONArray result) {

            }
        };

        // Requests up to 50 orders with status PENDING, sorted by priority ascending, from offset
        // 0.
        new FetchServerDataTask(mGetJsonOrderResponseInterface).execute("orders/filter?status=PENDING&sort_key=priority&order=asc&limit=50&offset=0");

    }

    //Fetch list of sizes on server
    protected void prepareSizeList() {

        // Callback for the sizes request. It maps each size's integer id, as a string, to its
        // name; sendOrderPayload later uses this map to turn a size name back into an id.
        mGetResponseInterface = new GetResponseInterface() {
            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog(
                        "Loading", "Loading size list...", false);
            }

            @Override
            public void getResponseFailed(int code, String msg) {

                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + code + " / Message : " + msg, Toast.LENGTH_LONG).show());

            }

            @Override
            public void getResponseResult(JSONArray result) {
                StopWaitingDialog();
                HashMap<String, String> resultMap = new HashMap<>();
                // The whole parse runs in one try block, so a bad element stops the loop but keeps
                // the sizes already put.
                try {
                    for (int i = 0; i < result.length(); i++) {
                        resultMap.put(Integer.toString(result.getJSONObject(i).getInt("id")), result.getJSONObject(i).getString("name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // mSizesListValues stays null until this callback runs.
                mSizesListValues = resultMap;
            }
        };

        new GetAllTask(mGetResponseInterface).execute("sizes");

    }

    //Fetch list of zones on server
    protected void fetchZonesList() {

        // Callback for the zones request. It builds a Zone for each element and then chains the
        // size fetch and the departure list refresh.
        mGetJSONZonesResponseInterface = new GetJsonResponseInterface() {
            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog(
                        "Loading", "Loading zone list...", false);
            }

            @Override
            public void getResponseFailed(int code, String msg) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + code + " / Message : " + msg, Toast.LENGTH_LONG).show());
            }

            @Override
            public void getResponseResult(JSONObject object) {
            }

            @Override
            public void getArrayResponseResult(JSONArray response) {

                StopWaitingDialog();

                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject item = response.getJSONObject(i);
                        String id = item.getString("id");
                        String name = item.getString("name");
                        // A null "site" gives "Unknown" for the company and site ids and names;
                        // otherwise they are read from site and site.company.
                        String companyId = (item.isNull("site")) ? "Unknown" : item.getJSONObject("site").getJSONObject("company").getString("id");
                        String companyName = (item.isNull("site")) ? "Unknown" : item.getJSONObject("site").getJSONObject("company").getString("name");
                        String siteId = (item.isNull("site")) ? "Unknown" : item.getJSONObject("site").getString("id");
                        String siteName = (item.isNull("site")) ? "Unknown" : item.getJSONObject("site").getString("name");
                        HashMap<String, String> identifiers = new HashMap<>();
                        // Each zone's "identifiers" array becomes an id-to-code map. A missing
                        // array throws, and that zone is skipped.
                        for (int y = 0; y < response.getJSONObject(i).getJSONArray("identifiers").length(); y++) {
                            identifiers.put(response.getJSONObject(i).getJSONArray("identifiers").getJSONObject(y).getString("id"), response.getJSONObject(i).getJSONArray("identifiers").getJSONObject(y).getString("code"));
                        }

                        Zone zone = new Zone(id, name, companyId, companyName, siteId, siteName, identifiers);

                        mZonesListValues.put(id, zone);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The size fetch starts only after the zones have loaded, and page 0 gets the
                // filled zone map.
                prepareSizeList();
                prepareDepartureValues();
            }
        };

        new FetchServerArrayDataTask(mGetJSONZonesResponseInterface).execute("zones");

    }

    /**
     * The adapter receives the shared zone map itself, not a copy.
     */
    protected void prepareDepartureValues() {
        scanDepartureZone.updateZonesListAdapter(mZonesListValues);
    }

    protected void prepareDestinationValues() {
        // A shallow clone, so removing the departure zone leaves the master map intact; the Zone
        // objects are still shared.
        HashMap<String, Zone> destinationValues = (HashMap<String, Zone>) mZonesListValues.clone();

        if (mDepartureZoneKey != null) {
            destinationValues.remove(mDepartureZoneKey);
        }

        scanDestinationZone.updateZonesListAdapter(destinationValues);
    }

    // Load remaining order quantities and fetch items of the order's zone
    protected void prepareOrderScanFragment(JSONObject order) {

        System.out.print("ScanFragment//loadOrderList order : " + order);

        // The destination is taken from the order's integer currentZoneId. Both order maps are
        // cleared so that choosing another order replaces the earlier requirements.
        try {
            String destinationKey = Integer.toString(order.getInt("currentZoneId"));
            setDestinationZoneKey(destinationKey);
            JSONArray mOrderDetailsResponseArray = order.getJSONArray("orderRecords");
            mSessionOrderValuesList.clear();
            mSessionOrderKeysList.clear();
            for (int i = 0; mOrderDetailsResponseArray.length() > i; i++) {

                Integer quantityPreFill = 0;

                // Remaining = ordered − prepared − delivered. For example, 10 ordered, 3 prepared
                // and 2 delivered gives 5. Records at zero or below are left out.
                Integer quantityDiff = mOrderDetailsResponseArray.getJSONObject(i).getInt("quantityOrdered") - mOrderDetailsResponseArray.getJSONObject(i).getInt("quantityPrepared") - mOrderDetailsResponseArray.getJSONObject(i).getInt("quantityDelivered");


                if (quantityDiff > 0) {
                    String key1Id = mOrderDetailsResponseArray.getJSONObject(i).getJSONObject("product").getString("id");
                    String key1Value = mOrderDetailsResponseArray.getJSONObject(i).getJSONObject("product").getString("name");
                    String key2Id = String.valueOf(mOrderDetailsResponseArray.getJSONObject(i).getJSONObject("size").getInt("id"));
                    String key2Value = mOrderDetailsResponseArray.getJSONObject(i).getJSONObject("size").getString("name");
                    // The same remaining quantity is stored twice: once by product name, size name
                    // and destination zone name for the order view, and once by product id.
                    mSessionOrderValuesList.put(new TripleKey<>(key1Value, key2Value, mDestinationZoneValue), quantityDiff);
                    mSessionOrderKeysList.put(key1Id, quantityDiff);
                }
            }
            // Callback for the destination zone's items. It counts items per productId into
            // mZoneItemsList and then refreshes the order adapter; failures are ignored.
            mGetJsonZoneItemsResponseInterface = new GetJsonResponseInterface(){

                @Override
                public void getResponsePreExecute() {

                }

                @Override
                public void getResponseFailed(int code, String msg) {

                }

                @Override
                public void getResponseResult(JSONObject object) {

                }

                @Override
                public void getArrayResponseResult(JSONArray object) {

                    mJSONZoneItems = object;

                    if (mJSONZoneItems != null) {
                        for (int i = 0; i < mJSONZoneItems.length(); i++) {
                            String key = null;
                            try {
                                key = mJSONZoneItems.getJSONObject(i).getString("productId");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A missing productId leaves key null, and HashMap accepts a null key,
                            // so such items are counted together under null.
                            if (mZoneItemsList.containsKey(key)) {
                                int value = mZoneItemsList.get(key);
                                value++;
                                mZoneItemsList.put(key, value);
                            } else {
                                mZoneItemsList.put(key, 1);
                            }
                        }

                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);

                    }
                }
            };

            // Uses the destination key set from the order just above.
            new FetchServerArrayDataTask(mGetJsonZoneItemsResponseInterface).execute("zones/" + getDestinationZoneKey() + "/items");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void launchActivity(Class cls) {

        // Starts the given activity with no extras.
        Intent intentActivity = new Intent(this, cls);
        startActivity(intentActivity);
    }

    protected void launchLocateActivityWithTargetItem(Class cls, String targetKey, TripleKey key) {

        // Passes a single target code plus the product and size names taken from the key's first
        // two parts.
        Intent intentActivity = new Intent(this, cls);
        intentActivity.putExtra("TARGET_KEY", targetKey);
        intentActivity.putExtra("TARGET_PRODUCT_VALUE", key.getKey1().toString());
        intentActivity.putExtra("TARGET_SIZE_VALUE", key.getKey2().toString());
        startActivity(intentActivity);
    }

    protected void launchLocateActivityWithTargetGroup(Class cls, TripleKey key, String targetProductId, int targetSizeId) {

        // Passes the product id, the integer size id, and the product and size names for a group
        // target.
        Intent intentActivity = new Intent(this, cls);
        intentActivity.putExtra("TARGET_PRODUCT_ID", targetProductId);
        intentActivity.putExtra("TARGET_SIZE_ID", targetSizeId);
        intentActivity.putExtra("TARGET_PRODUCT_VALUE", key.getKey1().toString());
        intentActivity.putExtra("TARGET_SIZE_VALUE", key.getKey2().toString());
        startActivity(intentActivity);
    }

    protected void launchLocateActivityWithTargetsArray(Class cls, GroupItem groupItem, String type) {

        // GroupItem goes in as an extra, and FILTER_TARGETS brings the user's chosen codes back to
        // onActivityResult.
        Intent intentActivity = new Intent(this, cls);
        intentActivity.putExtra("TARGET_GROUP", groupItem);
        intentActivity.putExtra("TARGET_TYPE", type);
        startActivityForResult(intentActivity, FILTER_TARGETS);
    }

    @Override
    public void updateView(final String type, Object object) {
        // Reader callbacks are run on the UI thread because they touch the session maps and the
        // fragment adapters.
        runOnUiThread(() -> {

            int t;

            // Only "RFID" maps to case 0; any other type falls to the empty default case and is
            // ignored.
            switch (type) {
                case "RFID":
                    t = 0;
                    break;
                default:
                    t = -1;
            }

            switch (t) {
                default:
                    break;
                case 0:

                    // For RFID, object is a list of code strings.
                    ArrayList<String> values = (ArrayList<String>) object;
                    HashMap<String, Item> valuesToIdentify = new HashMap<>();

                    for (String value : values) {
                        //Check if duplicates
                        if (!mSessionValuesList.containsKey(value)) {

                            // A new code gets a placeholder Item holding only its code. It goes
                            // into both the all-codes map and the to-identify map.
                            Item newItemEntry = new Item(false, false, value, null, null, null, null, null, null, -1, 0, null, null, null, null, null, null, null, null);

                            mSessionValuesList.put(value, newItemEntry);
                            mSessionValuesListToIdentify.put(value, newItemEntry);

                        }
                    }

                    // The counter includes codes not yet identified.
                    scanFragment.updateCounter(mSessionValuesList.size());

                    if (mOrderKey != null) {
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                    }
                    // Call server to identify here
                    if (mDoFetchServerData) {

                        // Lookups are batched. With 30 or more codes pending, the lookup is sent
                        // at once; otherwise a one-shot timer sends it 2000 ms later. For example,
                        // 12 codes schedule a timer; if 20 more arrive before it fires, 32 ≥ 30
                        // sends all 32 at once, and the earlier timer later sends whatever is
                        // still pending.
                        Timer launchInterrogation = new Timer();

                        if (mSessionValuesListToIdentify.size() >= 30){
                            valuesToIdentify = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                            interrogate(valuesToIdentify);
                            // The timer created on this path is never scheduled; cancel releases
                            // its thread.
                            launchInterrogation.cancel();
                        } else {
                            launchInterrogation.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // This runs on the Timer thread; the Timer is released and the
                                    // lookup is posted to the UI thread.
                                    launchInterrogation.cancel();
                                    runOnUiThread(() -> {
                                        // The pending map is cloned when the timer fires, so codes
                                        // read in the meantime are included and later changes
                                        // don't alter the batch being sent.
                                        HashMap<String, Item> valuesToIdentify = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                                        interrogate(valuesToIdentify);
                                    });
                                }
                            }, 2000);
                        }
                    }
            }
        });
    }

    /**
     * Sends a batch of codes to "items/content" and, on reply, merges the identified Items into
     * the session maps. Each call's listener captures its own results map.
     */
    protected void interrogate(HashMap<String, Item> itemValuesList) {

        HashMap<String, Item> results = new HashMap<>();

        //Process data reception

        mAPIListener = APIresponse -> {

            try {

                JSONObject content;

                // Items and containers are parsed the same way into Items keyed by identifier
                // code, with product, size, company, cycles, zone and timestamps.
                if (APIresponse.getJSONArray("items").length() > 0) {

                    for (int i = 0; i < APIresponse.getJSONArray("items").length(); i++) {

                        content = APIresponse.getJSONArray("items").getJSONObject(i);

                        String code = content.getJSONObject("identifier").getString("code");
                        String itemId = content.getString("id");
                        String productId = content.getJSONObject("productSize").getJSONObject("product").getString("id");
                        String sizeId = content.getJSONObject("productSize").getJSONObject("size").getString("id");
                        String companyId = content.optString("companyId", "");
                        String companyName = content.isNull("companyId") ? "Unknown" : content.getJSONObject("company").getString("name");
                        String productName = content.getJSONObject("productSize").getJSONObject("product").getString("name");
                        String sizeName = content.getJSONObject("productSize").getJSONObject("size").getString("name");
                        int cycleNumber = content.getInt("cycles");
                        // The currentZoneId value is stored in the Item's current zone name slot.
                        String currentZoneName = content.getString("currentZoneId");
                        String createdAt = content.getString("createdAt");
                        String lastMoveTime = content.getString("lastMoveTime");

                        Item item = new Item(false, true, code, itemId, productId, sizeId, companyId, productName, sizeName, cycleNumber, 0, companyName, currentZoneName, null, null, null, createdAt, lastMoveTime, null);
                        results.put(code, item);
                    }

                }

                if (APIresponse.getJSONArray("containers").length() > 0) {

                    for (int i = 0; i < APIresponse.getJSONArray("containers").length(); i++) {
                        content = APIresponse.getJSONArray("containers").getJSONObject(i);

                        String code = content.getJSONObject("identifier").getString("code");
                        String itemId = content.getString("id");
                        String productId = content.getJSONObject("productSize").getJSONObject("product").getString("id");
                        String sizeId = content.getJSONObject("productSize").getJSONObject("size").getString("id");
                        String companyId = content.optString("companyId", "");
                        String companyName = content.isNull("companyId") ? "Unknown" : content.getJSONObject("company").getString("name");
                        String productName = content.getJSONObject("productSize").getJSONObject("product").getString("name");
                        String sizeName = content.getJSONObject("productSize").getJSONObject("size").getString("name");
                        int cycleNumber = content.getInt("cycles");
                        String currentZoneName = content.getString("currentZoneId");
                        String createdAt = content.getString("createdAt");
                        String lastMoveTime = content.getString("lastMoveTime");

                        Item item = new Item(false, true, code, itemId, productId, sizeId, companyId, productName, sizeName, cycleNumber, 0, companyName, currentZoneName, null, null, null, createdAt, lastMoveTime, null);
                        results.put(code, item);
                    }
                }

                // Codes the server does not know become Items with product, size and company
                // "Unknown" and cycles -1.
                if (APIresponse.getJSONArray("unknownCodes").length() > 0) {

                    for (int i = 0; i < APIresponse.getJSONArray("unknownCodes").length(); i++) {

                        String code = APIresponse.getJSONArray("unknownCodes").getString(i);

                        Item item = new Item(false, true, code, null, null, null, null, "Unknown", "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
                        results.put(code, item);
                    }
                }

                // Unknown objects carry a server id as well as their code; otherwise they are
                // built like unknown codes.
                if (APIresponse.getJSONArray("unknownObjects").length() > 0) {

                    for (int i = 0; i < APIresponse.getJSONArray("unknownObjects").length(); i++) {

                        String id = APIresponse.getJSONArray("unknownObjects").getJSONObject(i).getString("id");
                        String code = APIresponse.getJSONArray("unknownObjects").getJSONObject(i).getString("code");

                        Item item = new Item(false, true, code, id, null, null, null, "Unknown", "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
                        results.put(code, item);

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Each returned code leaves the pending map whether or not it is still in the session.
            for (HashMap.Entry<String, Item> item : results.entrySet()) {
                mSessionValuesListToIdentify.remove(item.getKey());
                // Codes cleared from the session while the lookup was pending are not put back.
                if (!mSessionValuesList.containsKey(item.getKey())) {
                    continue;
                }
                // A size name of "Zone" marks a zone tag, which is dropped from the session
                // instead of being counted.
                if (!item.getValue().getSizeName().equals("Zone")) { // Remove Zone tag
                    mSessionValuesList.put(item.getKey(), item.getValue());
                    // With an order, a code whose product and size are not in the order quantities
                    // is an anomaly. For example, an order for A/M makes a scanned A/L an anomaly.
                    // Without an order, only Unknown/Unknown items are anomalies.
                    if (mOrderKey != null) {
                        if (mSessionOrderValuesList.get(new TripleKey<>(item.getValue().getProductName(), item.getValue().getSizeName())) == null) {
                            mSessionValuesAnomalyList.put(item.getKey(), item.getValue());
                        } else {
                            mSessionValuesValidList.put(item.getKey(), item.getValue());
                        }
                    } else {
                        if (item.getValue().getProductName().equals("Unknown") && item.getValue().getSizeName().equals("Unknown")) {
                            mSessionValuesAnomalyList.put(item.getKey(), item.getValue());
                        } else {
                            mSessionValuesValidList.put(item.getKey(), item.getValue());
                        }
                    }
                } else { // Remove Zone tag
                    mSessionValuesList.remove(item.getKey());
                }
            }
            // Both grouped views are rebuilt from the maps and pushed to the fragment together
            // with the counter.
            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
            if (mOrderKey != null) {
                scanFragment.updateOrderAdapter(mSessionOrderValuesList);
            }

            scanFragment.updateCounter(mSessionValuesList.size());
        };

        // Prepare and send payload to server to identify scanned codes

        String payload = new String();

        JSONObject payloadValue = new JSONObject();

        JSONArray identifiersArray = new JSONArray();

        try {

            for (HashMap.Entry<String, Item> item : itemValuesList.entrySet()) {

                JSONObject codeValue = new JSONObject();

                codeValue.put("code", item.getValue().getCode());

                identifiersArray.put(codeValue);

            }

            payloadValue.put("details", "default");

            payloadValue.put("identifiers", identifiersArray);

            payload = payloadValue.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // mAPIListener is replaced on each call, but each request is given the listener built in
        // that call.
        API.getScanData(new SimpleAPIRequestListener(this), payload, mAPIListener, "items/content");

    }

    @Override
    public void updateViewWithRssi(HashMap<String, Integer> object) {

    }

    @Override
    public void updateMapView(HashMap<String, Item> object) {
    }

    @Override
    public void updateSingleView(String code) {

        // Resolves a scanned zone tag through "zones/<code>/byCode"; failures are ignored.
        mGetJsonResponseInterface = new GetJsonResponseInterface() {
            @Override
            public void getResponsePreExecute() {

            }

            @Override
            public void getResponseFailed(int code, String msg) {

            }

            @Override
            public void getResponseResult(JSONObject result) {
                // The zone of the tag read on page 0 or 2 is picked as a tap in that page's list would.
                String id = result.optString("id");
                (vpPager.getCurrentItem() == 0 ? mSelectDepartureZoneInListListener : mSelectDestinationZoneInListListener)
                        .OnItemScanned(id, mZonesListValues.get(id));
            }

            @Override
            public void getArrayResponseResult(JSONArray result) {
                System.out.println("-------Result : " + result);
            }
        };

        API.fetchServerData(mGetJsonResponseInterface, "zones/" + code + "/byCode");
    }

    protected HashMap<TripleKey, GroupItem> formatSessionGroupValues(HashMap<String, Object> list) {

        // Groups codes by product name and size name. An entry with a null product or size name is
        // skipped, which leaves out placeholders not yet identified.
        HashMap<String, Item> mOriginValuesList = (HashMap<String, Item>) list.clone();

        HashMap<TripleKey, GroupItem> mTargetValuesList = new HashMap<>();

        for (HashMap.Entry<String, Item> item : mOriginValuesList.entrySet()) {

            if (item.getValue().getProductName() != null && item.getValue().getSizeName() != null) { // Ignore scanned values if no product name neither size name provided
                // For an Unknown/Unknown entry, the group is built with null product, size and
                // company ids.
                if (item.getValue().getProductName() == "Unknown" && item.getValue().getSizeName() == "Unknown") {
                    if (mTargetValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {

                        GroupItem groupToUpdate = mTargetValuesList.get(new TripleKey<>(item.getValue().getProductName(), item.getValue().getSizeName()));
                        groupToUpdate.add(item.getValue());

                    } else {

                        ArrayList<Object> newItemsList = new ArrayList<>();
                        newItemsList.add(item.getValue());

                        GroupItem newGroup = new GroupItem(null, null, null, item.getValue().getProductName(), item.getValue().getSizeName(), item.getValue().getCompanyName(), -1, newItemsList);
                        mTargetValuesList.put(new TripleKey<>(item.getValue().getProductName(), item.getValue().getSizeName()), newGroup);

                    }
                } else {
                    // Any other pair is added to the group with the same names, or starts one
                    // using the first item's ids. For example, A/M, A/M, B/L gives groups of 2 and
                    // 1.
                    if (mTargetValuesList.get(new TripleKey<>(item.getValue().getProductName(), item.getValue().getSizeName())) != null) {

                        GroupItem groupToUpdate = mTargetValuesList.get(new TripleKey<>(item.getValue().getProductName(), item.getValue().getSizeName()));
                        groupToUpdate.add(item.getValue());

                    } else {

                        ArrayList<Object> newItemsList = new ArrayList<>();
                        newItemsList.add(item.getValue());

                        GroupItem newGroup = new GroupItem(item.getValue().getProductId(), item.getValue().getSizeId(), item.getValue().getCompanyId(), item.getValue().getProductName(), item.getValue().getSizeName(), item.getValue().getCompanyName(), -1, newItemsList);
                        mTargetValuesList.put(new TripleKey<>(item.getValue().getProductName(), item.getValue().getSizeName()), newGroup);
                    }
                }
            }
        }

        return mTargetValuesList;
    }

    protected HashMap<TripleKey, GroupItem> formatSessionGroupValuesAnomaly(HashMap<String, Object> list) {

        // Groups anomalies by product name and size name with no null check. Each group takes its
        // ids from the first item placed in it.
        HashMap<String, Item> mOriginValuesList = (HashMap<String, Item>) list.clone();

        HashMap<TripleKey, GroupItem> mTargetValuesList = new HashMap<>();

        for (HashMap.Entry<String, Item> item : mOriginValuesList.entrySet()) {

            if (mTargetValuesList.get(new TripleKey<>(item.getValue().getProductName(), item.getValue().getSizeName())) != null) {

                GroupItem groupToUpdate = mTargetValuesList.get(new TripleKey<>(item.getValue().getProductName(), item.getValue().getSizeName()));
                groupToUpdate.add(item.getValue());

            } else {

                ArrayList<Object> newItemsList = new ArrayList<>();
                newItemsList.add(item.getValue());

                GroupItem newGroup = new GroupItem(item.getValue().getProductId(), item.getValue().getSizeId(), item.getValue().getCompanyId(), item.getValue().getProductName(), item.getValue().getSizeName(), item.getValue().getCompanyName(), -1, newItemsList);
                mTargetValuesList.put(new TripleKey<>(item.getValue().getProductName(), item.getValue().getSizeName()), newGroup);
            }
        }

        return mTargetValuesList;
    }

    protected HashMap<TripleKey, Integer> clearSessionOrderValues(HashMap<TripleKey, Integer> list) {

        // Returns a new map without the zero quantities; the input map is not changed. For
        // example, {X:5, Y:0} gives {X:5}.
        HashMap<TripleKey, Integer> mOriginValuesList = (HashMap<TripleKey, Integer>) list.clone();

        HashMap<TripleKey, Integer> mTargetValuesList = new HashMap<>();

        for (HashMap.Entry<TripleKey, Integer> item : mOriginValuesList.entrySet()) {

            if (item.getValue() != 0) {
                mTargetValuesList.put(item.getKey(), item.getValue());
            }
        }

        return mTargetValuesList;
    }

    protected void sendPayload() {

        // The Handler is created on the calling thread, the UI thread here, and later runs the
        // auto-close of the success dialog.
        final Handler resultHandler = new Handler();

        AlertDialog.Builder confirmMessageBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

        final AlertDialog.Builder resultMessageBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        resultMessageBuilder.setTitle(R.string.response).setMessage(R.string.unload_ok).setCancelable(true);
        final AlertDialog resultMessage = resultMessageBuilder.create();

        mPostRequestListener = new PostRequestListener() {
            @Override
            public void onPostRequestStarted() {

            }

            @Override
            public void onPostRequestEnded(int responseCode) {

                // On a 2xx response, the success dialog is shown and closes the activity after
                // 3000 ms. Dismissing it earlier removes that callback, so the activity stays
                // open; any other code shows a toast.
                if (responseCode >= 200 && responseCode < 300) {
                    resultMessage.show();
                    final AlertDialog dialog = resultMessage;
                    final Runnable resultRunnable = () -> {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            finish();
                        }
                    };
                    dialog.setOnDismissListener(dialogInterface -> resultHandler.removeCallbacks(resultRunnable));
                    resultHandler.postDelayed(resultRunnable, 3000);
                } else {
                    runOnUiThread(() -> Toast.makeText(mContext, "An unknown error has occurred", Toast.LENGTH_LONG).show());
                }
            }
        };

        // Only the Yes button builds and sends the payload; No leaves everything as it was.
        confirmMessageBuilder.setTitle(R.string.confirmation).setMessage(R.string.confirm_unload).setPositiveButton(R.string.yes, (dialog, which) -> {

            JSONObject payloadValue = new JSONObject();
            try {
                JSONArray itemsList = new JSONArray();
                // The payload lists every code in the session, including anomalies and codes still
                // unidentified. A value that is neither an Item nor a Container becomes an empty
                // object.
                for (HashMap.Entry<String, Object> entry : mSessionValuesList.entrySet()) {
                    JSONObject entryObject = new JSONObject();
                    if (entry.getValue() instanceof Item) {
                        entryObject.put("code", ((Item) entry.getValue()).getCode());
                    }
                    if (entry.getValue() instanceof Container) {
                        entryObject.put("code", ((Container) entry.getValue()).getCode());
                    }
                    itemsList.put(entryObject);
                }
                payloadValue.put("items", itemsList);
                // Body: items, destinationZoneId, and express when checked, posted to
                // "zones/<departure id>/unloads".
                payloadValue.put("destinationZoneId", mDestinationZoneKey);
                if (mExpressDelivery){
                    payloadValue.put("express", true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            API.sendPayload(payloadValue, "zones/" + mDepartureZoneKey + "/unloads", mPostRequestListener);
        }).setNegativeButton(R.string.no, (dialog, which) -> {
        }).show();

    }

    protected void sendOrderPayload(JSONObject order) {

        final Handler resultHandler = new Handler();

        HashMap<String, JSONObject> orderRecordsToUpdate = new HashMap<>();

        AlertDialog.Builder confirmMessageBuilder1 = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        final AlertDialog.Builder resultMessageBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

        resultMessageBuilder.setTitle(R.string.response).setMessage(R.string.unload_order_ok).setCancelable(true);
        final AlertDialog resultMessage = resultMessageBuilder.create();

        try {

            // For each order record, counts the scanned items in the group whose product name and
            // size match the record. For example, record Shirt with sizeId "3", sizes {"3":"M"}
            // and group Shirt/M holding 4 items gives quantityPrepared = prepared + 4.
            JSONArray orderRecords = order.getJSONArray("orderRecords");

            for (int i = 0; i < orderRecords.length(); i++) {

                int quantity = 0;

                HashMap<TripleKey, GroupItem> payloadMap = new HashMap<>();

                // Anomaly groups are added after the valid ones, so on an equal key the anomaly
                // group replaces the valid group.
                payloadMap.putAll(mSessionGroupValuesList);
                payloadMap.putAll(mSessionGroupValuesAnomalyList);

                for (HashMap.Entry<TripleKey, GroupItem> groupItemMap : payloadMap.entrySet()) {
                    // The group's size name is turned back into an id by searching the sizes map.
                    // If several ids share that name, the last one met wins.
                    for (HashMap.Entry<String, String> sizesMap : mSizesListValues.entrySet()) {
                        if (groupItemMap.getKey().getKey2().equals(sizesMap.getValue())) {
                            mSizeId = sizesMap.getKey();
                        }
                    }
                    if (groupItemMap.getKey().getKey1().equals(orderRecords.getJSONObject(i).getJSONObject("product").getString("name")) && mSizeId.equals(orderRecords.getJSONObject(i).getString("sizeId"))) {
                        quantity = groupItemMap.getValue().getItemsList().size();
                    }
                }

                if (quantity > 0) {
                    JSONObject jsonEntry = new JSONObject();
                    String recordId = orderRecords.getJSONObject(i).getString("id");
                    int quantityOrdered = orderRecords.getJSONObject(i).getInt("quantityOrdered");
                    int quantityPrepared = orderRecords.getJSONObject(i).getInt("quantityPrepared") + quantity;
                    int quantityDelivered = orderRecords.getJSONObject(i).getInt("quantityDelivered");

                    jsonEntry.put("quantityOrdered", quantityOrdered);
                    jsonEntry.put("quantityPrepared", quantityPrepared);
                    jsonEntry.put("quantityDelivered", quantityDelivered);

                    orderRecordsToUpdate.put(recordId, jsonEntry);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mPostOrderRequestListener = new PostRequestListener() {
            @Override
            public void onPostRequestStarted() {

            }

            @Override
            public void onPostRequestEnded(int responseCode) {

            }
        };

        PostRequestListener patchOrderRequestListener = new PostRequestListener() {
            @Override
            public void onPostRequestStarted() {

            }

            @Override
            public void onPostRequestEnded(int responseCode) {

            }
        };

        mPostRequestListener = new PostRequestListener() {

            @Override
            public void onPostRequestStarted() {

            }

            @Override
            public void onPostRequestEnded(int responseCode) {

                // The success handling matches sendPayload. Non-2xx responses produce no message
                // here.
                if (responseCode >= 200 && responseCode < 300) {

                    resultMessage.show();
                    final AlertDialog dialog = resultMessage;
                    final Runnable resultRunnable = () -> {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            finish();
                        }
                    };
                    dialog.setOnDismissListener(dialogInterface -> resultHandler.removeCallbacks(resultRunnable));
                    resultHandler.postDelayed(resultRunnable, 3000);
                }
            }
        };

        // Only the Yes button builds and posts the order payload; No sends nothing.
        confirmMessageBuilder1.setTitle(R.string.confirmation).setMessage(R.string.confirm_unload).setPositiveButton(R.string.yes, (dialog, which) -> {

            JSONObject payloadValue = new JSONObject();
            try {

                JSONArray itemsList = new JSONArray();
                for (HashMap.Entry<String, Object> entry : mSessionValuesList.entrySet()) {
                    JSONObject entryObject = new JSONObject();
                    // Every session value is cast to Item here.
                    entryObject.put("code", ((Item) entry.getValue()).getCode());
                    itemsList.put(entryObject);
                }

                payloadValue.put("items", itemsList);
                // The destination comes from the order's currentZoneId, not from a scanned zone,
                // and orderId links the unload to the order.
                payloadValue.put("destinationZoneId", order.get("currentZoneId"));
                payloadValue.put("orderId", order.get("id"));
                if (mExpressDelivery){
                    payloadValue.put("express", true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Posted to the same unloads path as sendPayload, with the listener defined just
            // above.
            API.sendPayload(payloadValue, "zones/" + mDepartureZoneKey + "/unloads", mPostRequestListener);
        }).setNegativeButton(R.string.no, (dialog, which) -> {
        }).show();

    }

    //Extra methods

    protected String[] getDepartureZone() {
        return mDepartureZone;
    }

    protected void setDepartureZone(String[] currentZone) {
        mDepartureZone = currentZone;
    }

    protected String getDepartureZoneKey() {
        return mDepartureZoneKey;
    }

    protected void setDepartureZoneKey(String currentZoneKey) {
        mDepartureZoneKey = currentZoneKey;
    }

    protected String getDepartureZoneValue() {
        return mDepartureZoneValue;
    }

    protected void setDepartureZoneValue(String Value) {
        mDepartureZoneValue = Value;
    }

    protected String[] getDestinationZone() {
        return mDestinationZone;
    }

    protected void setDestinationZone(String[] currentZone) {
        mDestinationZone = currentZone;
    }

    protected String getDestinationZoneKey() {
        return mDestinationZoneKey;
    }

    protected void setDestinationZoneKey(String currentZoneKey) {
        mDestinationZoneKey = currentZoneKey;
    }

    protected String getDestinationZoneValue() {
        return mDestinationZoneValue;
    }

    protected void setDestinationZoneValue(String Value) {
        mDestinationZoneValue = Value;
    }

    protected String[] getOrder() {
        return mOrder;
    }

    protected void setOrder(String[] id) {
        mOrder = id;
    }

    /**
     * The selected order JSON, or null when no order is used; page 1's confirm action reads it.
     */
    private JSONObject mJSONOrder = null;
    private JSONArray mJSONZoneItems;
    /**
     * Item count per product id in the destination zone, filled by prepareOrderScanFragment.
     */
    private HashMap<String, Integer> mZoneItemsList;
    private HashMap<String, Boolean> mZoneProductPresenceList;
    /**
     * Size id scratch value, set inside sendOrderPayload's loops.
     */
    private String mSizeId;

    protected JSONObject getJSONOrder() {
        return mJSONOrder;
    }

    protected void setJSONOrder(JSONObject id) {
        mJSONOrder = id;
    }

    protected JSONArray getJSONZoneItems() {
        return mJSONZoneItems;
    }

    protected void setJSONZoneItems(JSONArray id) {
        mJSONZoneItems = id;
    }

    // facility method for viewpager navigation
    protected void goToNextPage() {
        // There is no upper bound check here; ViewPager clamps an out-of-range index to its last
        // page.
        vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
    }

    // facility method for viewpager navigation
    public void goToPreviousPage() {
        // Back on page 0 finishes the activity, because there is no earlier page.
        if (vpPager.getCurrentItem() != 0) {
            vpPager.setCurrentItem(vpPager.getCurrentItem() - 1);
        } else {
            finish();
        }
    }

    protected void goToOrderPage() {
        // Jumps straight to the scan page, skipping any pages in between.
        vpPager.setCurrentItem(3);
    }
}

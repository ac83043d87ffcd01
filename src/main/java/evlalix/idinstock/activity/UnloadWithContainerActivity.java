/*
 * Runs an unload session over a four-page ViewPager: page 0 picks the departure zone, page 1 an
 * optional pending order, page 2 the destination zone, and page 3 collects RFID reads. Read codes
 * enter mSessionValuesList as unnamed placeholders, go to the server in batches through
 * interrogate, and are sorted into valid, anomaly and missing maps. Those maps are regrouped by
 * product and size for the ScanFragment adapters. The page change listener sets the reader mode
 * for each page, and the chosen order, partner mode and destination company decide how each
 * identified object is classified. Sending posts every session code, containers first, to the
 * departure zone's unloads endpoint and finishes the activity after a 2xx answer.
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
import android.widget.LinearLayout;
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
import evlalix.idinstock.fragment.ScanContainerTagFragment;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on SuperEBActivity, which supplies mNordicReader, mDrawer, mLeftNavMenu, activityVisible,
 * the waiting-dialog helpers and the reader preset; reader events arrive through updateView and
 * updateSingleView.
 */
public class UnloadWithContainerActivity extends SuperEBActivity {

    private static String TAG = "UnloadWithContainerActivity";

    private LinearLayout mButtonContainerLayout;

    /**
     * Request codes for startActivityForResult.
     */
    final static int FILTER_TARGETS = 1;
    /**
     * The request codes only have to differ from one another, because onActivityResult switches on
     * them. ADD_CONTAINER also carries edits made while an order is active, so its result handling
     * must accept an edited container as well as a new one.
     */
    final static int ADD_CONTAINER = 2;
    final static int PREPARING_CONTAINER = 3;
    final static int PATCH_CONTAINER = 4;

    /**
     * Each array holds {id, name} and is set only by updateSingleView when a zone tag is resolved
     * through the server. Picking a zone from the scan pages' lists sets only the key and value
     * fields further down.
     */
    private String[] mDepartureZone;
    private String[] mDestinationZone;

    private String[] mOrder;

    /**
     * The order object chosen on page 1, or null when none is chosen; OnConfirmClick reads it to
     * decide whether to jump past the destination page.
     */
    private JSONObject mJSONOrder = null;

    private JSONArray mJSONZoneItems;

    private GroupedCompanyListAdapterListener mGroupedListAdapterListener;

    /**
     * Zone id to zone name, filled in the same loop as mZonesObjectList.
     */
    private HashMap<String, String> mZonesStringList;
    /**
     * Zone id to Zone, filled once by fetchZonesList with only zones that have a site. The
     * departure page shows it whole, the destination page shows a copy without the departure zone,
     * and prepareOrderScanFragment looks up the order's zone in it.
     */
    private HashMap<String, Zone> mZonesObjectList;

    // Session data containers
    private HashMap<String, Object> mSessionValuesList;
    /**
     * Codes whose identified object passed classification in interrogate, or that came back from
     * the container screen. formatSessionGroupValues groups this map for the main list, and the
     * clear and remove handlers prune it together with mSessionValuesList.
     */
    private HashMap<String, Object> mSessionValuesValidList;
    /**
     * Codes read but not yet answered by the server. interrogate sends a copy and removes each
     * code the response accounts for, so a code the server leaves out stays here and is sent again
     * with the next batch.
     */
    HashMap<String, Object> mSessionValuesListToIdentify;
    /**
     * Codes whose identified object failed classification. They stay in mSessionValuesList, so
     * they are still counted and still sent.
     */
    private HashMap<String, Object> mSessionValuesAnomalyList;
    /**
     * Items the server lists for the departure zone and destination company. In partner mode each
     * object identified by interrogate is removed from this map, whatever its classification.
     */
    private HashMap<String, Object> mSessionValuesMissingList;
    /**
     * Copy of the missing map taken right after the first missing-list load. Later calls to
     * prepareMissingList reset the missing map from it instead of asking the server again.
     */
    private HashMap<String, Object> mSessionInitialValuesMissingList;
    /**
     * Grouped form of the valid map. Plain items share a (product, size) key, and each container
     * has a key of its own that adds its code.
     */
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesMissingList;
    private HashMap<TripleKey, GroupItem> mSessionGroupInitialValuesMissingList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesAnomalyList;
    /**
     * Product id to remaining quantity for the chosen order, filled beside
     * mSessionOrderValuesList.
     */
    private HashMap<String, Integer> mSessionOrderKeysList;
    /**
     * (product name, size name, destination company name) to the quantity still to deliver for
     * each record of the chosen order. interrogate looks objects up in it to choose between valid
     * and anomaly, and the order adapter shows it.
     */
    private HashMap<TripleKey, Integer> mSessionOrderValuesList;
    private HashMap<String, Integer> mZoneItemsList;
    private HashMap<String, Boolean> mZoneProductPresenceList;
    /**
     * Size id to size name, loaded once. sendOrderPayload reverses it to find the size id behind a
     * group's size name.
     */
    private HashMap<String, String> mSizesListValues;
    /**
     * Containers by code. Sending lists each container followed by its content tagged with the
     * container id, so this map must be pruned whenever a container code leaves the session.
     */
    private HashMap<String, Object> mSessionContainersList;

    /**
     * Id of the chosen order, or null. It switches the send path to sendOrderPayload and makes
     * interrogate compare objects against the order quantities.
     */
    private String mOrderKey = null;
    private String mDepartureZoneKey = null;
    private String mDepartureZoneValue = null;
    private String mDestinationZoneKey = null;
    private String mDestinationZoneValue = null;
    /**
     * Destination company name. interrogate compares it with each object's company and uses it as
     * the third part of order keys, so it must be set before partner-mode classification means
     * anything.
     */
    private String mDestinationCompanyValue = null;
    private String mDestinationCompanyKey = null;
    /**
     * Set only when the destination zone is resolved from a tag on page 2.
     */
    private String mDestinationSiteKey = null;

    /**
     * Scratch value reset for every group in sendOrderPayload; it holds the size id found for the
     * group's size name.
     */
    private String mSizeId;

    /**
     * Turned on when the missing list is loaded and not turned off in this class. From then on,
     * interrogate checks companies and removes identified objects from the missing map.
     */
    private boolean mForPartnerMode = false;
    /**
     * Stays true in this class, so every RFID batch leads to a server lookup.
     */
    private boolean mDoFetchServerData = true;
    /**
     * Set by the express checkbox; when true, both send paths add "express": true to the payload.
     */
    private boolean mExpressDelivery = false;

    /**
     * Last response from the orders request and its paginatedData array. Selecting an order and
     * sending it both search this array for the chosen id.
     */
    private JSONObject mOrderResponseContent;
    private JSONArray mOrderResponseArray;
    /**
     * Order id to order reference, shown in the page 1 list.
     */
    private HashMap<String, String> mOrdersList;

    // Elements for fragment management
    private ViewPager vpPager;
    /**
     * Fragments taken from the pager adapter in onCreate by page index; the rest of the class
     * reaches the pages only through these fields.
     */
    private FragmentPagerAdapter adapterViewPager;
    private ScanZoneTagFragment scanDepartureZone;
    /**
     * This field has the same name as its type, so any use of ObjectSelectionListFragment inside
     * this class refers to the field, not to the class.
     */
    private ObjectSelectionListFragment ObjectSelectionListFragment;
    private ScanZoneTagFragment scanDestinationZone;
    private ScanContainerTagFragment scanTest;
    private ScanFragment scanFragment;

    // Fragment listeners
    private SelectFragmentsListener mSelectDepartureZoneInListListener;
    private SelectFragmentsListener mSelectDestinationZoneInListListener;
    private SelectFragmentsListener mSelectOrderInListListener;
    private SelectFragmentsListener mTestFragmentListener;
    private ScanFragmentListener mScanFragmentListener;
    private GroupedCompanyListAdapterListener mOrderListAdapterListener;
    private GroupedCompanyListAdapterListener mAnomalyListAdapterListener;
    private GroupedCompanyListAdapterListener mMissingListAdapterListener;
    private DetailedListAdapterListener mDetailedListAdapterListener;
    private ContainerListAdapterListener mContainerListAdapterListener;
    /**
     * mPatchRequestListener is replaced on each container result before its request is sent.
     */
    private PostRequestListener mPostRequestListener;
    private PostRequestListener mPatchRequestListener;

    /**
     * Rebuilt by each call to interrogate; API.getScanData receives the instance current at the
     * time of the call.
     */
    private APIListener mAPIListener;

    /**
     * These response callbacks are rebuilt before every request of their kind.
     */
    protected GetJsonResponseInterface mGetJsonResponseInterface;
    protected GetResponseInterface mGetResponseInterface;
    protected GetJsonResponseInterface mGetJSONZonesResponseInterface;
    protected GetJsonResponseInterface mGetJsonOrderResponseInterface;
    protected GetJsonResponseInterface mGetJsonZoneItemsResponseInterface;

    /**
     * Application context used for toasts and for the pager adapter.
     */
    private Context mContext;

    /**
     * Creates the session maps, binds the pager and its four pages, starts the zone load and wires
     * every fragment listener. The maps must exist before fetchZonesList, because its response
     * writes into mZonesObjectList and then reads it to fill the departure page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paged_activities);

        initToolbar();

        // The application context is used here instead of the activity for every toast in this
        // class.
        mContext = App.getContext();

        // Every map exists before any listener or request can touch it. Several handlers later
        // replace these maps with new instances, so code has to read the fields each time rather
        // than keep a map reference.
        mSessionValuesList = new HashMap<>();
        mSessionValuesValidList = new HashMap<>();
        mSessionValuesListToIdentify = new HashMap<>();
        mSessionValuesAnomalyList = new HashMap<>();
        mSessionGroupValuesAnomalyList = new HashMap<>();
        mSessionGroupValuesList = new HashMap<>();
        mSessionValuesMissingList = new HashMap<>();
        mSessionInitialValuesMissingList = new HashMap<>();
        mSessionGroupValuesMissingList = new HashMap<>();
        mSessionGroupInitialValuesMissingList = new HashMap<>();
        mOrderResponseContent = new JSONObject();
        mOrderResponseArray = new JSONArray();
        mOrdersList = new HashMap<>();
        mZonesObjectList = new HashMap<>();
        mZonesStringList = new HashMap<>();
        mSessionOrderKeysList = new HashMap<>();
        mSessionOrderValuesList = new HashMap<>();
        mZoneItemsList = new HashMap<>();
        mZoneProductPresenceList = new HashMap<>();
        mSessionContainersList = new HashMap<>();

        // The reader comes from the application object and is shared; this activity registers as
        // its listener only between onResume and onPause.
        mNordicReader = ((App) App.getApplication()).getNordicReader();

        // Page 0 expects a single zone tag, so the reader starts in single-read mode; the page
        // change listener switches modes afterwards.
        Reader.setReadType("READ_ONCE");

        // Set viewpager adapter
        vpPager = findViewById(R.id.pager);
        // The pager adapter builds the four pages. Their order is fixed by the casts below, and
        // the page listener, onBackPressed and onResume all rely on the scan page being index 3.
        adapterViewPager = new UnloadPagerAdapter(getSupportFragmentManager(), mContext, true);
        vpPager.setAdapter(adapterViewPager);

        // Page 0 scans the departure zone, page 1 lists orders, page 2 scans the destination zone
        // and page 3 holds the scan session.
        scanDepartureZone = (ScanZoneTagFragment) adapterViewPager.getItem(0);
        ObjectSelectionListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(1);
        scanDestinationZone = (ScanZoneTagFragment) adapterViewPager.getItem(2);
        scanFragment = (ScanFragment) adapterViewPager.getItem(3);

        // Zones load asynchronously; when they arrive, the sizes load next and the departure list
        // is filled.
        fetchZonesList();

        // Page 1 listener. A click picks the order, and confirming either jumps to the scan page
        // with that order or moves on to the destination page.
        mSelectOrderInListListener = new SelectFragmentsListener() {
            @Override
            public void OnItemClick(String model, String key, String value, View view) {
                // A null key clears the chosen order. Otherwise the matching object in
                // mOrderResponseArray becomes mJSONOrder, and a key absent from the array leaves
                // the previous order in place.
                mOrderKey = key;
                    if (mOrderKey != null) {
                        for (int i = 0; i < mOrderResponseArray.length(); i++) {
                        try {
                            // Ids are compared as strings, so an order's numeric id matches the
                            // string key the list returns.
                            if (mOrderResponseArray.getJSONObject(i).getString("id").equals(key)) {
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
                        public void OnAlternateConfirmClick() {

                        }

                        @Override
                        public void OnConfirmClick() {

                            // With an order, its currentZoneId becomes the destination, so the
                            // destination page is jumped over and page 2's own logic does not run.
                            if (getJSONOrder() != null) {
                                prepareOrderScanFragment(getJSONOrder());
                                vpPager.setCurrentItem(3);
                            } else {
                                // Without an order, the destination page comes next.
                                goToNextPage();
                            }
                        }

                        @Override
                        public void OnItemScanned(String key, Object value) {

                        }
                    };
                    ObjectSelectionListFragment.setListeners(mSelectOrderInListListener);

                    // Departure page listener for a zone picked from its list.
                    mSelectDepartureZoneInListListener = new SelectFragmentsListener() {
                        @Override
                        public void OnItemScanned(String key, Object value) {
                    Zone zone = (Zone) value;
                    mDepartureZoneKey = key;
                    mDepartureZoneValue = zone.getName();
                    // A new departure invalidates any destination, which also stops page 2 from
                    // being jumped over on the way forward.
                    mDestinationZoneKey = null;
                    mDestinationZoneValue = null;
                    runOnUiThread( () -> Toast.makeText(mContext, mDepartureZoneValue, Toast.LENGTH_LONG).show());
                    // Starts loading pending orders for page 1 while the pager already moves
                    // there; the list fills when the response arrives, or the page is passed if
                    // there are no orders.
                    prepareOrderListFragment();
                    goToNextPage();
                }

                @Override
                public void OnItemClick(String model, String key, String value, View view) {
                }

                @Override
                public void OnAlternateConfirmClick() {
                }

                @Override
                public void OnConfirmClick() {
                }

            };
            scanDepartureZone.setListeners(mSelectDepartureZoneInListListener);

            // Destination page listener for a zone picked from its list; it advances to the scan
            // page at once.
            mSelectDestinationZoneInListListener = new SelectFragmentsListener() {
                @Override
                public void OnItemScanned(String key, Object value) {
                    Zone zone = (Zone) value;
                    mDestinationZoneKey = key;
                    mDestinationZoneValue = zone.getName();
                    // The company name matters more than the key here, because interrogate
                    // compares objects with it and builds order keys from it.
                    mDestinationCompanyValue = zone.getCompanyName();
                    mDestinationCompanyKey = zone.getCompanyId();
                    goToNextPage();
                }

                @Override
                public void OnItemClick(String model, String key, String value, View view) {
                }

                @Override
                public void OnAlternateConfirmClick() {
                }

                @Override
                public void OnConfirmClick() {
                }

            };
            scanDestinationZone.setListeners(mSelectDestinationZoneInListListener);

            // Scan page listener for its buttons: clear, send, add or edit a container, bulk
            // removal and the express checkbox.
            mScanFragmentListener = new ScanFragmentListener() {
                @Override
                public void OnButtonClearClick() {
                    // Clears the reader view and every scan map except the missing snapshot, so
                    // loading the missing list again restores it.
                    mNordicReader.clearView();
                    // The pending-lookup map is emptied but kept as the same instance, unlike the
                    // maps below that are emptied and then replaced.
                    mSessionValuesListToIdentify.clear();
                    mSessionValuesList.clear();
                    mSessionValuesValidList.clear();
                    mSessionValuesAnomalyList.clear();
                    mSessionGroupValuesList.clear();
                    mSessionGroupValuesAnomalyList.clear();
                    mSessionValuesMissingList.clear();
                    mSessionGroupValuesMissingList.clear();
                    mSessionContainersList.clear();

                    // clear() has already emptied the old instances for anything still holding
                    // them, and fresh maps now replace them in the fields.
                    mSessionValuesList = new HashMap<>();
                    mSessionValuesValidList = new HashMap<>();
                    mSessionValuesAnomalyList = new HashMap<>();
                    mSessionGroupValuesList = new HashMap<>();
                    mSessionGroupValuesAnomalyList = new HashMap<>();
                    mSessionValuesMissingList = new HashMap<>();
                    mSessionGroupValuesMissingList = new HashMap<>();

                    // Every adapter is refreshed with the empty maps, and the counter drops to 0.
                    scanFragment.updateAdapter(mSessionValuesList, mSessionGroupValuesList);
                    scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                    scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
                    scanFragment.updateCounter(mSessionValuesList.size());

                    // With an order, entries whose remaining quantity is zero are dropped from the
                    // order map before it is redrawn.
                    if (mOrderKey != null) {
                        mSessionOrderValuesList = clearSessionOrderValues(mSessionOrderValuesList);
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                    }
                }

                @Override
                public void OnButtonSendClick() {
                    // Without an order, a plain unload is sent. With one, the order object is
                    // looked up again by id in mOrderResponseArray, and sendOrderPayload runs only
                    // if it is found.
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
                public void OnButtonClearGroupItemsClick(String type) {
                    // Bulk clear of one list type, chosen by the button's type.
                    switch (type) {
                        case ("ORDER_TYPE"):
                            // Remove items from session list & update adapter
                            for (String key : mSessionValuesValidList.keySet()) {
                                mSessionValuesList.remove(key);
                                mSessionContainersList.remove(key);
                            }
                            mSessionValuesValidList.clear();
                            mSessionValuesValidList = new HashMap<>();
                            mSessionGroupValuesList.clear();
                            mSessionGroupValuesList = new HashMap<>();
                            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                            scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                            break;
                        case ("ANOMALY_TYPE"):
                            // Remove items from session list & update adapter
                            for (String key : mSessionValuesAnomalyList.keySet()) {
                                mSessionValuesList.remove(key);
                            }
                            mSessionValuesAnomalyList.clear();
                            mSessionValuesAnomalyList = new HashMap<>();
                            mSessionGroupValuesAnomalyList.clear();
                            mSessionGroupValuesAnomalyList = new HashMap<>();
                            // Formatting the map that was just emptied gives an empty group map.
                            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                            break;
                        // The missing list has no bulk clear, so only the counter below is
                        // updated.
                        case ("MISSING_TYPE"):

                            break;
                        // GROUP_TYPE and any other type share the valid-list clear; unlike
                        // ORDER_TYPE, they do not redraw the order adapter.
                        case ("GROUP_TYPE"):
                        default:
                            // Remove items from session list & update adapter
                            for (String key : mSessionValuesValidList.keySet()) {
                                mSessionValuesList.remove(key);
                                mSessionContainersList.remove(key);
                            }
                            mSessionValuesValidList.clear();
                            mSessionValuesValidList = new HashMap<>();
                            mSessionGroupValuesList.clear();
                            mSessionGroupValuesList = new HashMap<>();
                            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                            break;
                    }
                    // The counter always shows the size of the full session, unidentified codes
                    // included.
                    scanFragment.updateCounter(mSessionValuesList.size());
                }

                @Override
                public void OnItemSelected(GroupItem group) {

                }

                @Override
                public void OnLoadingMissingList() {
                    // Debug print of the departure zone key and the destination company key.
                    System.out.println("##########PREPARE MISSING PARAMS : " + mDepartureZoneKey + " / " + mDestinationCompanyKey);
                    // Loading the missing list switches the activity into partner mode, so
                    // interrogations from now on check companies and remove identified objects
                    // from the missing map.
                    mForPartnerMode = true;
                    // Passes the departure zone id and the destination company id, the two filters
                    // of the missing-items request.
                    prepareMissingList(mDepartureZoneKey, mDestinationCompanyKey);
                }

                @Override
                public void OnButtonAddContainerClick() {
                    runOnUiThread( () -> Toast.makeText(mContext, "ADDING CONTAINER", Toast.LENGTH_LONG).show());
                    // With an active order that still has records, the container screen receives
                    // the remaining quantities; otherwise it opens empty.
                    if (mOrderKey != null && mSessionOrderValuesList.size() > 0) {
                        launchPrepareContainerWithOrderList(AddContainerActivity.class, ADD_CONTAINER, mSessionOrderValuesList);
                    } else {
                        launchContainerActivityForResult(AddContainerActivity.class, ADD_CONTAINER);
                    }
                }

                @Override
                public void OnButtonEditContainerClick(Object container) {
                    Container containerToUpdate = (Container) container;
                    // With an active order, editing goes through the same launch as adding, and
                    // the result comes back as ADD_CONTAINER. Without one, the container is passed
                    // for editing and its result comes back as PATCH_CONTAINER.
                    if (mOrderKey != null && mSessionOrderValuesList.size() > 0) {
                        launchPrepareContainerWithOrderList(AddContainerActivity.class, ADD_CONTAINER, mSessionOrderValuesList);
                    } else {
                        launchContainerActivityForResult(AddContainerActivity.class, PATCH_CONTAINER, containerToUpdate);
                    }
                }

                @Override
                public void OnButtonClearItemsClick(String type, HashMap<String, Object> list) {
                    // Removes the given objects from the maps of the list they were shown in,
                    // rebuilds that list's groups and refreshes its adapter.
                    switch (type) {
                        case ("ORDER_TYPE"):
                            // Order lists may hold items and containers; a container is also
                            // removed from the container map, so it is no longer sent.
                            for (Object item : list.values()) {
                                if (item instanceof Item) {
                                    mSessionValuesList.remove(((Item) item).getCode());
                                    mSessionValuesValidList.remove(((Item) item).getCode());
                                }
                                if (item instanceof Container) {
                                    mSessionValuesList.remove(((Container) item).getCode());
                                    mSessionValuesValidList.remove(((Container) item).getCode());
                                    mSessionContainersList.remove(((Container) item).getCode());
                                }
                            }
                            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                            scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                            break;
                        case ("ANOMALY_TYPE"):
                            // Containers are Item subclasses in this code, so this cast accepts
                            // both and removes each object by its code.
                            for (Object item : list.values()) {
                                mSessionValuesList.remove(((Item) item).getCode());
                                mSessionValuesAnomalyList.remove(((Item) item).getCode());
                            }
                            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                            break;
                        case ("MISSING_TYPE"):
                            // Missing objects are only hidden from the missing map; they were
                            // never part of the session.
                            for (Object item : list.values()) {
                                mSessionValuesMissingList.remove(((Item) item).getCode());
                            }
                            mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
                            scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
                            break;
                        case ("GROUP_TYPE"):
                            // Codes removed here also leave the container map, so removing a
                            // container from a group list stops it from being sent.
                            for (Object item : list.values()) {
                                mSessionValuesList.remove(((Item) item).getCode());
                                mSessionValuesValidList.remove(((Item) item).getCode());
                                mSessionContainersList.remove(((Item) item).getCode());
                            }
                            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                            break;
                    }
                    // After any bulk clear, the detailed view is emptied.
                    scanFragment.updateDetailedAdapter(new HashMap<>(), type);
                    scanFragment.updateCounter(mSessionValuesList.size());
                }

                @Override
                public void OnExpressCheck(boolean checked) {
                    // The checkbox changes the send button's title and mExpressDelivery, which
                    // adds "express": true to the next payload.
                    if (checked) {
                        scanFragment.setBtnSendTitle(getResources().getString(R.string.nav_unload) + " + " + getResources().getString(R.string.nav_load), true);
                        mExpressDelivery = true;
                    } else {
                        scanFragment.setBtnSendTitle(getResources().getString(R.string.nav_unload), true);
                        mExpressDelivery = false;
                    }
                }
            };

            // Listener for the valid groups when no order is active.
            mGroupedListAdapterListener = new GroupedCompanyListAdapterListener() {
                @Override
                public void OnClick(TripleKey key) {
                }

                @Override
                public void OnLongClick(TripleKey key) {
                    // Prepare array to launch target filter activity
                    GroupItem values = mSessionGroupValuesList.get(key);
                    // The group goes to the locate screen; codes it returns come back as
                    // FILTER_TARGETS and are removed according to the result_type it sends.
                    launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, values, "GROUP_TYPE");
                }

                @Override
                public void OnRemoveIconClick(TripleKey key) {
                    // Every item and container of the group leaves the session and the valid map,
                    // and containers also leave the container map.
                    GroupItem groupToRemove = mSessionGroupValuesList.get(key);
                    ArrayList<Object> itemsToRemove = groupToRemove.getItemsList();
                    for (Object objToRemove : itemsToRemove) {
                        if (objToRemove instanceof Item) {
                            mSessionValuesList.remove(((Item) objToRemove).getCode());
                            mSessionValuesValidList.remove(((Item) objToRemove).getCode());
                        }
                        if (objToRemove instanceof Container) {
                            mSessionValuesList.remove(((Container) objToRemove).getCode());
                            mSessionValuesValidList.remove(((Container) objToRemove).getCode());
                            mSessionContainersList.remove(((Container) objToRemove).getCode());
                        }
                    }
                    // The groups are rebuilt from what is left in the valid map.
                    mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                    // This refresh passes the whole session map as the item list, while the order
                    // listener below passes only the valid map.
                    scanFragment.updateAdapter(mSessionValuesList, mSessionGroupValuesList);
                    scanFragment.updateCounter(mSessionValuesList.size());
                    System.out.println("-----------TEST : " + mSessionValuesList);
                }
            };

            // Listener for the valid groups when an order is active: the same removal as above,
            // guarded against an absent group and followed by an order adapter refresh.
            mOrderListAdapterListener = new GroupedCompanyListAdapterListener() {
                @Override
                public void OnClick(TripleKey key) {
                }

                @Override
                public void OnLongClick(TripleKey key) {
                    // Prepare array to launch target filter activity
                    GroupItem values = mSessionGroupValuesList.get(key);
                    launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, values, "GROUP_TYPE");
                }

                @Override
                public void OnRemoveIconClick(TripleKey key) {
                    GroupItem groupToRemove = mSessionGroupValuesList.get(key);
                    if (groupToRemove != null) {
                        ArrayList<Object> itemsToRemove = groupToRemove.getItemsList();
                        for (Object objToRemove : itemsToRemove) {
                            if (objToRemove instanceof Item) {
                                mSessionValuesList.remove(((Item) objToRemove).getCode());
                                mSessionValuesValidList.remove(((Item) objToRemove).getCode());
                            }
                            if (objToRemove instanceof Container) {
                                mSessionValuesList.remove(((Container) objToRemove).getCode());
                                mSessionValuesValidList.remove(((Container) objToRemove).getCode());
                                mSessionContainersList.remove(((Container) objToRemove).getCode());
                            }
                        }
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);

                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                        scanFragment.updateCounter(mSessionValuesList.size());
                    }
                }
            };

            // Listener for the anomaly groups.
            mAnomalyListAdapterListener = new GroupedCompanyListAdapterListener() {
                @Override
                public void OnClick(TripleKey item) {
                }

                @Override
                public void OnLongClick(TripleKey key) {
                    // Prepare array to launch target filter activity
                    GroupItem values = mSessionGroupValuesAnomalyList.get(key);
                    // The locate screen receives the anomaly group and returns codes to drop under
                    // ANOMALY_TYPE.
                    launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, values, "ANOMALY_TYPE");
                }

                @Override
                public void OnRemoveIconClick(TripleKey key) {
                    // Anomaly objects leave the session and the anomaly map; containers do not
                    // appear in the container map here, so that map is not touched.
                    GroupItem groupToRemove = mSessionGroupValuesAnomalyList.get(key);
                    ArrayList<Object> itemsToRemove = groupToRemove.getItemsList();
                    for (Object objToRemove : itemsToRemove) {
                        if (objToRemove instanceof Item) {
                            mSessionValuesList.remove(((Item) objToRemove).getCode());
                            mSessionValuesAnomalyList.remove(((Item) objToRemove).getCode());
                        }
                        if (objToRemove instanceof Container) {
                            mSessionValuesList.remove(((Container) objToRemove).getCode());
                            mSessionValuesAnomalyList.remove(((Container) objToRemove).getCode());
                        }
                    }
                    mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                    scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);

                    // The order adapter is redrawn only while an order is active.
                    if (mOrderKey != null) {
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                    }
                    scanFragment.updateCounter(mSessionValuesList.size());
                }

            };


        // Listener for the detailed list of single objects inside a group.
        mDetailedListAdapterListener = new DetailedListAdapterListener() {
            @Override
            public void OnLongClick(Object moveObj, String type) {
                // The moved object is wrapped in a one-item group that carries its ids and names,
                // with -1 in the same slot the other group constructions use, so the locate screen
                // treats one object like a group.
                Item moveItem = (Item) moveObj;
                ArrayList<Object> items = new ArrayList<>();
                items.add(moveItem);
                GroupItem groupToSend = new GroupItem(moveItem.getProductId(), moveItem.getSizeId(), moveItem.getCompanyId(), moveItem.getProductName(), moveItem.getSizeName(), moveItem.getCompanyName(), -1, items);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupToSend, type);
            }

            @Override
            public void OnRemoveIconClick(String type, HashMap<String, Object> list, String key) {
                // Remove items from session list & update adapter
                switch (type) {
                    case ("ORDER_TYPE"):
                        mSessionValuesList.remove(key);
                        mSessionValuesValidList.remove(key);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                        break;
                    case ("ANOMALY_TYPE"):
                        mSessionValuesList.remove(key);
                        mSessionValuesAnomalyList.remove(key);
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                    case ("MISSING_TYPE"):
                        mSessionValuesMissingList.remove(key);
                        mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
                        scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
                        break;
                    case ("GROUP_TYPE"):
                        mSessionValuesList.remove(key);
                        mSessionValuesValidList.remove(key);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    // Any other type removes the code from the session only and regroups the valid
                    // map, so a valid entry with that code stays listed.
                    default:
                        mSessionValuesList.remove(key);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesList, mSessionGroupValuesList);
                        break;
                }

                // Remove line in detailed list
                list.remove(key);
                // The detailed view is redrawn from the caller's map with the removed key gone.
                scanFragment.updateDetailedAdapter(list, type);

                scanFragment.updateCounter(mSessionValuesList.size());
            }
        };

        // Listener behind the departure page's next button, which opens the container preparation
        // screen.
        mTestFragmentListener = new SelectFragmentsListener() {
            @Override
            public void OnItemScanned(String key, Object value) {

            }

            @Override
            public void OnItemClick(String model, String key, String value, View view) {

            }

            @Override
            public void OnAlternateConfirmClick() {

            }

            @Override
            public void OnConfirmClick() {
                Toast.makeText(mContext, "PREPARING CONTAINER", Toast.LENGTH_SHORT).show();

                // The result comes back as PREPARING_CONTAINER, and onActivityResult then sends
                // the container assignment to the server.
                launchContainerActivityForResult(AddContainerActivity.class, PREPARING_CONTAINER);
            }

        };
        // The departure page's next button opens the container preparation screen instead of
        // moving to the next page.
        scanDepartureZone.enableNextButton(mTestFragmentListener);

        // Listener for the missing groups; only long click does anything.
        mMissingListAdapterListener = new GroupedCompanyListAdapterListener() {
            @Override
            public void OnLongClick(TripleKey key) {
                // The missing group goes to the locate screen under MISSING_TYPE.
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, mSessionGroupValuesMissingList.get(key), "MISSING_TYPE");
            }

            @Override
            public void OnClick(TripleKey key) {
            }

            @Override
            public void OnRemoveIconClick(TripleKey key) {
                // Missing rows have no remove icon.
            }
        };

        // The listeners must be passed in the parameter order of ScanFragment.setListeners.
        scanFragment.setListeners(mScanFragmentListener, mDetailedListAdapterListener, mGroupedListAdapterListener, mOrderListAdapterListener, mMissingListAdapterListener, mAnomalyListAdapterListener, mContainerListAdapterListener);

        // Sets the reader mode and prepares the data each page needs whenever the pager settles on
        // a page.
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 goes back to single reads and redraws the full zone list.
                if (position == 0) {
                    Reader.setReadType("READ_ONCE");
                    prepareDepartureValues();
                }
                // The order list does not take any tag reads.
                if (position == 1) {
                    Reader.setReadType("NONE");
                }
                // The destination list is rebuilt each time page 2 is shown, so it always leaves
                // out the current departure.
                if (position == 2) {
                    prepareDestinationValues();
                    Reader.setReadType("READ_ONCE");
                    // Arriving from an earlier page with a destination already known passes
                    // straight on to the scan page; arriving backwards from page 3 stays here so
                    // the destination can be changed.
                    if (previousPos < position && mDestinationZoneKey != null) {
                        vpPager.setCurrentItem(3);
                    }
                 }
                // The scan page reads tags continuously.
                if (position == 3) {
                    Reader.setReadType("READ_STREAM");
                    // The send title goes back to plain unload on every arrival, while
                    // mExpressDelivery is left as it was.
                    scanFragment.setBtnSendTitle(getResources().getString(R.string.nav_unload), true);
                    // With an order, the scan page learns its key and the remaining quantities.
                    if (mOrderKey != null) {
                        scanFragment.setOrderKey(mOrderKey);
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                    }
                }
                // Remembering the page lets the next change tell a forward move from a backward
                // one.
                if (previousPos != position) {
                    previousPos = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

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

    /**
     * Re-registers with the reader and restores the page's read mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Applies the reader preset from the base class and marks the activity visible.
        getActivityReaderPreset(this);
        activityVisible = true;

        // The activity listens for reads only while resumed, so tags read while it is hidden are
        // not delivered here.
        if (mNordicReader != null) {
            mNordicReader.addListener(this);
        }

        // Resuming on the scan page does not fire onPageSelected, so streaming mode is set here
        // again.
        if (vpPager.getCurrentItem() == 3) {
            Reader.setReadType("READ_STREAM");
        }
    }

    /**
     * Unregisters from the reader, mirroring onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
        if (mNordicReader != null) {
            mNordicReader.removeListener(this);
        }
    }

    /**
     * Back closes the open drawer first, then leaves a scan sub-list, and otherwise steps back one
     * page.
     */
    @Override
    public void onBackPressed() {
        // Only with the navigation drawer open does the default back handling run.
        if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        } else if (vpPager.getCurrentItem() == 3 && !scanFragment.isOnMainList()) {
            // On the scan page, back from a detailed or secondary list returns to the main list.
            scanFragment.showMainList();
        } else {
            // On page 0 this finishes the activity.
            goToPreviousPage();
        }
    }

    /**
     * Applies results from the locate and container screens to the session maps; results other
     * than RESULT_OK change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case FILTER_TARGETS:
                if (resultCode == RESULT_OK) {
                    // The locate screen returns the codes to remove under result and the list they
                    // came from under result_type.
                    ArrayList<String> orderResult = imageReturnedIntent.getStringArrayListExtra("result");
                    String resultType = imageReturnedIntent.getStringExtra("result_type");
                    HashMap<String, Object> updatedList = new HashMap<>();
                    switch (resultType) {
                        case ("ANOMALY_TYPE"):
                            // Anomaly codes leave the session and the anomaly map before the
                            // anomaly groups are rebuilt.
                            for (String updateCode : orderResult) {
                                mSessionValuesList.remove(updateCode);
                                mSessionValuesAnomalyList.remove(updateCode);
                            }
                            // Remove items from session list & update adapter
                            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                            break;
                        case ("GROUP_TYPE"):
                            // Each returned code leaves the session, valid and container maps
                            // before the valid groups are rebuilt.
                            for (String updateCode : orderResult) {
                                updatedList.put(updateCode, mSessionValuesList.get(updateCode));
                                mSessionValuesList.remove(updateCode);
                                mSessionValuesValidList.remove(updateCode);
                                mSessionContainersList.remove(updateCode);
                            }
                            // Remove items from session list & update adapter
                            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                            if (mOrderKey != null) {
                                scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                            }
                            break;
                        // Other types change nothing except the counter below.
                        default:

                            break;
                    }
                    // The counter always reflects the session size after removal.
                    scanFragment.updateCounter(mSessionValuesList.size());
                }
                break;
            case ADD_CONTAINER:
                if (resultCode == RESULT_OK) {
                    // A new container and its content join the session as valid without going
                    // through interrogate.
                    Bundle b = imageReturnedIntent.getExtras();
                    if (b.getParcelable("CONTAINER") != null) {
                        Container newContainer = b.getParcelable("CONTAINER");
                        ArrayList<Item> content = b.getParcelableArrayList("CONTENT");
                        HashMap<String, Item> resultItems = new HashMap<>();
                        HashMap<String, Container> resultContainers = new HashMap<>();
                        // Content items go into both the session and the valid map, so they are
                        // counted and sent like scanned items.
                        for (Item e : content) {
                            mSessionValuesList.put(e.getCode(), e);
                            resultItems.put(e.getCode(), e);
                            mSessionValuesValidList.put(e.getCode(), e);
                        }
                        // The container is stored under its own code in the session and valid
                        // maps.
                        mSessionValuesList.put(newContainer.getCode(), newContainer);
                        mSessionValuesValidList.put(newContainer.getCode(), newContainer);
                        // Attaching the content lets the send paths list it under the container's
                        // id.
                        newContainer.setContent(content);
                        mSessionContainersList.put(newContainer.getCode(), newContainer);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        // With an order, both the order and the valid lists are redrawn.
                        if (mOrderKey != null) {
                            scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        } else {
                            // Without an order, the main list shows the whole session map.
                            scanFragment.updateAdapter(mSessionValuesList, mSessionGroupValuesList);
                        }
                        scanFragment.updateCounter(mSessionValuesList.size());
                    } else {
                        // The screen returned OK without a container.
                        Toast.makeText(mContext, "Nothing submitted", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case PREPARING_CONTAINER:
                if (resultCode == RESULT_OK) {
                    // A container prepared from the departure page is only reported to the server;
                    // the session maps do not change.
                    Bundle b = imageReturnedIntent.getExtras();
                    if (b.getParcelable("CONTAINER") != null) {
                        Container newContainer = b.getParcelable("CONTAINER");
                        ArrayList<Item> content = b.getParcelableArrayList("CONTENT");
                        JSONObject payload = new JSONObject();
                        JSONArray payloadContent = new JSONArray();
                        try {
                            // Payload shape: containerId plus an items array of {id} objects, one
                            // per content item.
                            payload.put("containerId", newContainer.getId());
                            for (Item item : content) {
                                JSONObject entryCode = new JSONObject();
                                entryCode.put("id", item.getId());
                                payloadContent.put(entryCode);
                            }
                            payload.put("items", payloadContent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This listener does nothing with the outcome, and the toast below appears
                        // as soon as the request is handed off.
                        mPatchRequestListener = new PostRequestListener() {
                            @Override
                            public void onPostRequestStarted() {

                            }

                            @Override
                            public void onPostRequestEnded(int responseCode) {

                            }
                        };

                        Toast.makeText(mContext, "Container's update submitted", Toast.LENGTH_SHORT).show();

                        // The assignment goes out as a PATCH to items/assignContainer.
                        API.patchPayload(payload, "items/assignContainer", mPatchRequestListener);
                    } else {
                        Toast.makeText(mContext, "Nothing submitted", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case PATCH_CONTAINER:
                if (resultCode == RESULT_OK) {
                    // An edited container is reported to the server, then identified again so the
                    // session sees its new content.
                    Bundle b = imageReturnedIntent.getExtras();
                    if (b.getParcelable("CONTAINER") != null) {
                        Container newContainer = b.getParcelable("CONTAINER");
                        ArrayList<Item> content = b.getParcelableArrayList("CONTENT");
                        JSONObject payload = new JSONObject();
                        JSONArray payloadContent = new JSONArray();
                        try {
                            payload.put("containerId", newContainer.getId());
                            for (Item item : content) {
                                JSONObject entryCode = new JSONObject();
                                entryCode.put("id", item.getId());
                                payloadContent.put(entryCode);
                            }
                            payload.put("items", payloadContent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mPatchRequestListener = new PostRequestListener() {
                            @Override
                            public void onPostRequestStarted() {

                            }

                            @Override
                            public void onPostRequestEnded(int responseCode) {
                                // Runs when the request ends, whatever the response code:
                                // the container is identified again with its new content.
                                HashMap<String, Item> containerToIdentify = new HashMap<>();
                                containerToIdentify.put(newContainer.getCode(), newContainer);
                                interrogate(containerToIdentify);
                            }
                        };

                        // Same PATCH as above; the re-identification runs when the request ends.
                        API.patchPayload(payload, "items/assignContainer", mPatchRequestListener);
                    } else {
                        Toast.makeText(mContext, "Nothing submitted", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    // REST interrogations

    protected void prepareOrderListFragment() {
        // Get the list of pending orders
        mGetJsonOrderResponseInterface = new GetJsonResponseInterface() {

            // The waiting dialog opened here is closed by both the failure callback and the result
            // callback.
            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading order list...", false);
            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show());
            }

            @Override
            public void getResponseResult(JSONObject result) {
                StopWaitingDialog();
                // A response without paginatedData keeps the previous array, which starts empty,
                // so the length check below may pass the page.
                mOrderResponseContent = result;
                try {
                    mOrderResponseArray = mOrderResponseContent.getJSONArray("paginatedData");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Ids map to references for the list. Entries are added without clearing
                // mOrdersList first, so a repeated load merges with earlier ones.
                if (mOrderResponseArray.length() > 0) {
                    for (int y = 0; mOrderResponseArray.length() > y; y++) {
                        try {
                            String orderId = mOrderResponseArray.getJSONObject(y).getString("id");
                            String orderRef = mOrderResponseArray.getJSONObject(y).getString("reference");
                            mOrdersList.put(orderId, orderRef);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    ObjectSelectionListFragment.updateAdapter(mOrdersList);
                } else {
                    // With no pending orders, page 1 is passed and the destination page comes
                    // next.
                    goToNextPage();
                }
            }

            @Override
            public void getArrayResponseResult(JSONArray result) {

            }

        };

        // The query filters on PENDING status only and sorts by priority in ascending order.
        FetchServerDataTask FetchServerDataTask = new FetchServerDataTask(mGetJsonOrderResponseInterface);
        FetchServerDataTask.execute("orders/filter?status=PENDING&sort_key=priority&order=asc");
    }

    /**
     * Loads all sizes as id to name into mSizesListValues, which sendOrderPayload uses to turn a
     * group's size name back into an id; it runs once, after the zones arrive.
     */
    protected void prepareSizeList() {
        // Get the list of sizes to use in the session list
        mGetResponseInterface = new GetResponseInterface() {
            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading size list...", false);
            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show());
            }

            @Override
            public void getResponseResult(JSONArray result) {
                StopWaitingDialog();
                HashMap<String, String> sizeList = new HashMap<>();
                try {
                    // Parsing stops at the first bad entry, and entries read before it are kept.
                    for (int i = 0; i < result.length(); i++) {
                        sizeList.put(result.getJSONObject(i).getString("id"), result.getJSONObject(i).getString("name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The new map replaces the old one whole.
                mSizesListValues = sizeList;
            }

        };

        // Fetches every size in a single request.
        GetAllTask sizesGetAllTask = new GetAllTask(mGetResponseInterface);
        sizesGetAllTask.execute("sizes");
    }

    /**
     * Loads all zones once at start-up. The response arrives through getArrayResponseResult, and
     * the object callback is left empty. After parsing, it requests the size list and fills the
     * departure page.
     */
    protected void fetchZonesList() {

        mGetJSONZonesResponseInterface = new GetJsonResponseInterface() {
            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading zone list...", false);
            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show());
            }

            @Override
            public void getResponseResult(JSONObject result) {
            }

            @Override
            public void getArrayResponseResult(JSONArray result) {
                System.out.println("############# ZONE RESULT : " + result);
                String zoneId;
                String zoneName;
                String companyName;
                String companyId;
                String siteName;
                String siteId;
                HashMap<String, String> identifiers;

                for (int i = 0; i < result.length(); i++) {
                    try {
                        JSONObject zoneContent = result.getJSONObject(i);
                        // Only zones attached to a site are kept, and their company and site come
                        // from that site.
                        if (!zoneContent.isNull("site")) {
                            zoneId = zoneContent.getString("id");
                            zoneName = zoneContent.getString("name");

                            if (zoneContent.isNull("site")) {
                                companyId = "Unknown";
                            } else {
                                companyId = zoneContent.getJSONObject("site").getJSONObject("company").getString("id");
                            }

                            companyName = "Unknown";

                            if (!zoneContent.isNull("site")) {
                                companyName = zoneContent.getJSONObject("site").getJSONObject("company").getString("name");
                            }

                            siteId = zoneContent.getJSONObject("site").getString("id");
                            siteName = zoneContent.getJSONObject("site").getString("name");

                            // Identifier id to tag code for the zone, rebuilt for each zone.
                            identifiers = new HashMap<>();
                            for (int y = 0; y < zoneContent.getJSONArray("identifiers").length(); y++) {
                                identifiers.put(zoneContent.getJSONArray("identifiers").getJSONObject(y).getString("id"), zoneContent.getJSONArray("identifiers").getJSONObject(y).getString("code"));
                            }

                            // The Zone is stored under its id in both zone maps.
                            Zone entryZone = new Zone(zoneId, zoneName, companyId, companyName, siteId, siteName, identifiers);
                            mZonesObjectList.put(zoneId, entryZone);
                            mZonesStringList.put(zoneId, zoneName);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Sizes are requested only after the zones arrive, and the departure list is
                // filled from the zones just stored.
                prepareSizeList();
                prepareDepartureValues();
                StopWaitingDialog();
            }
        };

        FetchServerArrayDataTask fetchServerArrayDataTask = new FetchServerArrayDataTask(mGetJSONZonesResponseInterface);
        fetchServerArrayDataTask.execute("zones");
    }

    /**
     * Passes the full zone map to the departure page; called after the zone load and each time
     * page 0 is shown.
     */
    protected void prepareDepartureValues() {
        scanDepartureZone.updateZonesListAdapter(mZonesObjectList);
    }

    /**
     * Gives the destination page every zone except the chosen departure. It works on a shallow
     * clone, so removing the departure leaves mZonesObjectList whole.
     */
    protected void prepareDestinationValues() {
        HashMap<String, Zone> currentZonesList = (HashMap<String, Zone>) mZonesObjectList.clone();

        if (mDepartureZoneKey == null) {
            scanDestinationZone.updateZonesListAdapter(currentZonesList);
        } else {
            // The loop breaks right after the removal; going on iterating after changing the map
            // would throw ConcurrentModificationException.
            for (Map.Entry<String, Zone> entry : currentZonesList.entrySet()) {
                if (entry.getKey().equals(mDepartureZoneKey)) {
                    currentZonesList.remove(entry.getKey());
                    break;
                }
            }
            scanDestinationZone.updateZonesListAdapter(currentZonesList);
        }
    }

    /**
     * Turns the chosen order into the destination and the remaining quantities. The destination is
     * the order's currentZoneId, and its company comes from the loaded zone, or is null when that
     * zone was not loaded. Only records with something left to deliver enter the order maps.
     */
    protected void prepareOrderScanFragment(JSONObject orderObject) {
        try {
            String orderDestinationKey = orderObject.getString("currentZoneId");
            setDestinationZoneKey(orderDestinationKey);
            Zone orderZone = mZonesObjectList.get(orderDestinationKey);
            mDestinationCompanyKey = orderZone != null ? orderZone.getCompanyId() : null;
            mDestinationCompanyValue = orderZone != null ? orderZone.getCompanyName() : null;
            JSONArray itemList = orderObject.getJSONArray("orderRecords");
            // Both order maps are emptied first, so choosing another order does not keep the
            // previous one's records.
            mSessionOrderValuesList.clear();
            mSessionOrderKeysList.clear();
            for (int a = 0; itemList.length() > a; a++) {
                Integer remainingToDeliver = Integer.valueOf(0);
                // Remaining = ordered - prepared - delivered. With 10 ordered, 3 prepared and 2
                // delivered this gives 5 and the record is listed; with 5, 3 and 2 it gives 0 and
                // the record is left out.
                remainingToDeliver = itemList.getJSONObject(a).getJSONObject("orderRecord").getInt("quantityOrdered") - itemList.getJSONObject(a).getJSONObject("orderRecord").getInt("quantityPrepared") - itemList.getJSONObject(a).getJSONObject("orderRecord").getInt("quantityDelivered");
                if (remainingToDeliver > 0) {
                    String productKey = itemList.getJSONObject(a).getJSONObject("product").getString("id");
                    String productName = itemList.getJSONObject(a).getJSONObject("product").getString("name");
                    String sizeKey = itemList.getJSONObject(a).getJSONObject("size").getString("id");
                    String sizeName = itemList.getJSONObject(a).getJSONObject("size").getString("name");
                    // The third key part is the destination company name, as the lookups use it.
                    mSessionOrderValuesList.put(new TripleKey<String, String, String>(productName, sizeName, mDestinationCompanyValue), remainingToDeliver);
                    // The same quantity is stored by product id, so two records for one product
                    // keep the last one read.
                    mSessionOrderKeysList.put(productKey, remainingToDeliver);
                }
            }
            scanFragment.updateOrderAdapter(mSessionOrderValuesList);
        } catch (JSONException e) {
            // A malformed record stops the loop, and the order adapter is then not refreshed.
            e.printStackTrace();
        }
    }

    /**
     * Fills the missing list with items the server places in the departure zone for the
     * destination company. A request is made only while both the snapshot and the session are
     * empty; otherwise the missing map is reset from the snapshot, which is empty if codes were
     * read before the first load.
     */
    public void prepareMissingList(String departureZone, String destinationCompany) {
        GetJsonResponseInterface mGetJsonMissingItemsResponseInterface;
        if (mSessionInitialValuesMissingList.size() == 0 && mSessionValuesList.size() == 0) {
            // Get missing items
            mGetJsonMissingItemsResponseInterface = new GetJsonResponseInterface() {
                @Override
                public void getResponsePreExecute() {
                    StartWaitingDialog("Loading", "Loading missing list...", false);
                }

                @Override
                public void getResponseFailed(int responseCode, String responseMessage) {
                    // A failure only closes the dialog, with no message, and leaves the missing
                    // list as it was.
                    StopWaitingDialog();
                }

                @Override
                public void getResponseResult(JSONObject result) {
                    System.out.println("############# MISSING RESULT : " + result);
                    try {
                        // Each entry becomes an Item keyed by its first identifier code; the
                        // company id is optional and becomes an empty string when absent.
                        for (int x = 0; x < result.getJSONArray("paginatedData").length(); x++) {
                            JSONObject itemMissingObject = result.getJSONArray("paginatedData").getJSONObject(x);
                            String itemCode = itemMissingObject.getJSONArray("identifiers").getJSONObject(0).getString("code");
                            String itemId = itemMissingObject.getString("id");
                            String itemProductKey = itemMissingObject.getJSONObject("productSize").getJSONObject("product").getString("id");
                            String itemSizeKey = itemMissingObject.getJSONObject("productSize").getJSONObject("size").getString("id");
                            String itemCompanyKey = itemMissingObject.optString("companyId", "");
                            String itemProduct = itemMissingObject.getJSONObject("productSize").getJSONObject("product").getString("name");
                            String itemSize = itemMissingObject.getJSONObject("productSize").getJSONObject("size").getString("name");
                            int itemCycles = itemMissingObject.getInt("cycles");
                            String itemCompany = itemMissingObject.getJSONObject("company").getString("name");
                            String itemCreatedAt = itemMissingObject.getString("createdAt");
                            String itemLastMoveTime = itemMissingObject.getString("lastMoveTime");
                            Item newItemEntry = new Item(false, true, itemCode, itemId, itemProductKey, itemSizeKey, itemCompanyKey, itemProduct, itemSize, itemCycles, 0, itemCompany, null, null, null, null, itemCreatedAt, itemLastMoveTime, null);
                            // Entries go into the live missing map, which interrogate prunes as
                            // objects are identified in partner mode.
                            mSessionValuesMissingList.put(itemCode, newItemEntry);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The snapshots are taken after parsing, so they include entries read before
                    // any parse error.
                    mSessionInitialValuesMissingList = (HashMap<String, Object>) mSessionValuesMissingList.clone();
                    mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
                    mSessionGroupInitialValuesMissingList = (HashMap<TripleKey, GroupItem>) mSessionGroupValuesMissingList.clone();
                    scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);

                    StopWaitingDialog();
                }

                @Override
                public void getArrayResponseResult(JSONArray result) {

                }

            };

            FetchServerDataTask FetchServerDataTask2 = new FetchServerDataTask(mGetJsonMissingItemsResponseInterface);
            // Filters items by current zone id equal to the departure zone and company id equal to
            // the destination company, in ascending order.
            FetchServerDataTask2.execute("items/filter?currentZone.id=" + departureZone + "&company.id=" + destinationCompany + "&order=asc");
        } else {
            // Every later call resets the missing map from the snapshot taken after the first
            // load.
            mSessionValuesMissingList = (HashMap<String, Object>) mSessionInitialValuesMissingList.clone();
            mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
            scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
        }
    }

    // Generic methods

    @Override
    protected void launchActivity(Class cls) {
        Intent intent = new Intent(this, cls);

        startActivity(intent);
    }

    /**
     * Opens the locate screen with one group and its list type. Its result comes back as
     * FILTER_TARGETS, with the codes to remove in result and a list type in result_type.
     */
    protected void launchLocateActivityWithTargetsArray(Class cls, GroupItem groupToSend, String type) {
        Intent intent = new Intent(this, cls);

        intent.putExtra("TARGET_GROUP", groupToSend);
        intent.putExtra("TARGET_TYPE", type);

        startActivityForResult(intent, FILTER_TARGETS);
    }

    /**
     * Opens a container screen with no extras; the tag is the request code that onActivityResult
     * switches on.
     */
    protected void launchContainerActivityForResult(Class cls, int tag) {
        Intent intent = new Intent(this, cls);

        startActivityForResult(intent, tag);
    }

    /**
     * Same as above, passing the container to edit as CONTAINER_UPDATE.
     */
    protected void launchContainerActivityForResult(Class cls, int tag, Container container) {
        Intent intent = new Intent(this, cls);

        intent.putExtra("CONTAINER_UPDATE", container);

        startActivityForResult(intent, tag);
    }

    /**
     * Opens the container screen with the remaining order quantities as ORDER_LIST; the HashMap
     * goes in as a Serializable extra.
     */
    protected void launchPrepareContainerWithOrderList(Class cls, int tag, HashMap<TripleKey, Integer> orderList) {
        Intent intent = new Intent(this, cls);
        ArrayList<Object> itemList = new ArrayList<>();

        intent.putExtra("ORDER_LIST", orderList);

        startActivityForResult(intent, tag);
    }

    /**
     * Receives reader events; only RFID batches are handled. The work runs on the UI thread, where
     * the session maps are changed. New codes become unnamed placeholder Items, counted at once
     * but not grouped until identified. Lookups go out in batches: with 30 or more pending codes
     * the batch is sent at once, otherwise a one-shot timer sends whatever is pending two seconds
     * later.
     */
    @Override
    public void updateView(String type, Object data) {
        runOnUiThread(() -> {
            switch (type) {
                case ("RFID"):
                    // The data for an RFID event is a list of tag codes.
                    ArrayList<String> codesArray = (ArrayList<String>) data;
                    for (String code : codesArray) {
                        // A code already in the session, identified or not, is ignored, so
                        // repeated reads are neither counted again nor queried again.
                        if (!mSessionValuesList.containsKey(code)) {
                            // The placeholder has no ids or names, so formatSessionGroupValues
                            // leaves it out until interrogate replaces it.
                            Item newItemEntry = new Item(false, false, code, null, null, null, null, null, null, -1, 0, null, null, null, null, null, null, null, null);
                            mSessionValuesList.put(code, newItemEntry);
                            mSessionValuesListToIdentify.put(code, newItemEntry);
                        }
                    }
                    scanFragment.updateCounter(mSessionValuesList.size());
                    // With an order, the order adapter is redrawn on every read.
                    if (mOrderKey != null) {
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                    }
                    if (mDoFetchServerData) {

                        // A new Timer is made for each event. Each event below the threshold
                        // schedules its own lookup, so several events within two seconds each send
                        // the codes pending at that moment.
                        Timer launchInterrogation = new Timer();
                        // With 25 codes pending, 7 new reads make 32 and the batch goes out now;
                        // with 12 pending, the batch waits for the timer.
                        if (mSessionValuesListToIdentify.size() >= 30) {
                            // A clone is sent, so reads and removals made while the request runs
                            // do not change the requested map.
                            HashMap<String, Item> clonedListToIdentify = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                            interrogate(clonedListToIdentify);
                            // The timer is not needed in this branch, and cancelling it ends its
                            // thread.
                            launchInterrogation.cancel();
                        } else {
                            launchInterrogation.schedule(new TimerTask() {
                                @Override
                                public void run() {

                                    // The TimerTask runs on the timer's own thread, so the clone
                                    // and the lookup move back to the UI thread, where the session
                                    // maps are changed.
                                    runOnUiThread(() -> {
                                        HashMap<String, Item> clonedListToIdentify = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                                        interrogate(clonedListToIdentify);
                                    });
                                    // Cancelling after the single run ends the timer's thread.
                                    launchInterrogation.cancel();
                                }
                            }, 2000);
                        }
                    }
                    break;
            }
        });
    }

    /**
     * Sends the given codes to items/content. Its response listener turns each returned item,
     * container, unknown code and unknown object into a session entry, classifies it as valid or
     * anomaly, and rebuilds every grouped list. The listener is built first and then passed to
     * API.getScanData together with the payload. Codes the response leaves out stay pending for a
     * later batch.
     */
    protected void interrogate(HashMap<String, Item> values) {
        // Collects the response entries by code before any session map is touched.
        HashMap<String, Object> updatedList = new HashMap<>();

        mAPIListener = (result) -> {
            try {
                // A null result skips parsing, but the regrouping and refreshes below still run.
                if (result != null) {
                    if (result.getJSONArray("items").length() > 0) {
                        for (int x = 0; x < result.getJSONArray("items").length(); x++) {
                            JSONObject newObject = result.getJSONArray("items").getJSONObject(x);
                            // The session key is the first identifier's code, which matches the
                            // codes the reader delivered.
                            String id = newObject.getJSONArray("identifiers").getJSONObject(0).getString("code");
                            String encodeId = newObject.getString("id");
                            String productId = newObject.getJSONObject("productSize").getJSONObject("product").getString("id");
                            String sizeId = newObject.getJSONObject("productSize").getJSONObject("size").getString("id");
                            String companyKey = newObject.optString("companyId", "");
                            String company;
                            // Objects with no company id get the company name Unknown, which the
                            // partner-mode rules treat specially.
                            if (newObject.isNull("companyId")) {
                                company = "Unknown";
                            } else {
                                company = newObject.getJSONObject("company").getString("name");
                            }
                            String product = newObject.getJSONObject("productSize").getJSONObject("product").getString("name");
                            String size = newObject.getJSONObject("productSize").getJSONObject("size").getString("name");
                            int cycles = newObject.getInt("cycles");
                            String zone = newObject.getString("currentZoneId");
                            String createdAt = newObject.getString("createdAt");
                            String lastMoveTime = newObject.getString("lastMoveTime");
                            Item newItemEntry = new Item(false, true, id, encodeId, productId, sizeId, companyKey, product, size, cycles, 0, company, zone, null, null, null, createdAt, lastMoveTime, null);
                            updatedList.put(id, newItemEntry);
                        }
                    }
                    // Each container is built with its content as full Items carrying the
                    // container's id.
                    if (result.getJSONArray("containers").length() > 0) {
                        for (int x = 0; x < result.getJSONArray("containers").length(); x++) {
                            JSONObject newContainerObject = result.getJSONArray("containers").getJSONObject(x);
                            String containerId = newContainerObject.getJSONArray("identifiers").getJSONObject(0).getString("code");
                            String containerEncodeId = newContainerObject.getString("id");
                            String containerProduct = newContainerObject.getJSONObject("productSize").getJSONObject("product").getString("name");
                            String containerSize = newContainerObject.getJSONObject("productSize").getJSONObject("size").getString("name");
                            int containerCycles = newContainerObject.getInt("cycles");
                            ArrayList<Item> containerContent = new ArrayList<>();
                            for (int i = 0; i < newContainerObject.getJSONArray("content").length(); i++) {
                                JSONObject newContentItemObject = newContainerObject.getJSONArray("content").getJSONObject(i);
                                String packedItemCode = newContentItemObject.getJSONArray("identifiers").getJSONObject(0).getString("code");
                                String packedItemProduct = newContentItemObject.getJSONObject("productSize").getJSONObject("product").getString("name");
                                Item packedNewItemEntry = new Item(false, true, newContentItemObject.getJSONArray("identifiers").getJSONObject(0).getString("code"), newContentItemObject.getString("id"), newContentItemObject.getJSONObject("productSize").getJSONObject("product").getString("id"), newContentItemObject.getJSONObject("productSize").getJSONObject("size").getString("id"), newContentItemObject.optString("companyId", ""), newContentItemObject.getJSONObject("productSize").getJSONObject("product").getString("name"), newContentItemObject.getJSONObject("productSize").getJSONObject("size").getString("name"), newContentItemObject.getInt("cycles"), 0, newContentItemObject.isNull("companyId") ? "Unknown" : newContentItemObject.getJSONObject("company").getString("name"), newContentItemObject.getString("currentZoneId"), null, null, null, newContentItemObject.getString("createdAt"), newContentItemObject.getString("lastMoveTime"), newContainerObject.getString("id"));
                                containerContent.add(packedNewItemEntry);
                                // Each packed item is also added on its own, so it is classified
                                // and counted like a loose item. Its last constructor argument is
                                // the id of the container holding it. A container cleared from the
                                // session while the lookup was pending brings no content back.
                                if (mSessionValuesList.containsKey(containerId)) {
                                    updatedList.put(packedItemCode, packedNewItemEntry);
                                }
                            }
                            // The container always keeps its full content list, whatever the
                            // session check above decided for the packed items.
                            Container newContainer = new Container(false, true, containerId, containerEncodeId, newContainerObject.getJSONObject("productSize").getJSONObject("product").getString("id"), newContainerObject.getJSONObject("productSize").getJSONObject("size").getString("id"), newContainerObject.optString("companyId", ""), containerProduct, containerSize, containerCycles, 0, newContainerObject.isNull("companyId") ? "Unknown" : newContainerObject.getJSONObject("company").getString("name"), newContainerObject.getString("currentZoneId"), null, null, null, newContainerObject.getString("createdAt"), newContainerObject.getString("lastMoveTime"), containerContent);
                            updatedList.put(containerId, newContainer);
                        }
                    }
                    // Codes the server does not know become items named Unknown with cycles -1.
                    // Without an order they end up as anomalies in either mode.
                    if (result.getJSONArray("unknownCodes").length() > 0) {
                        for (int x = 0; x < result.getJSONArray("unknownCodes").length(); x++) {
                            String id = result.getJSONArray("unknownCodes").getString(x);
                            Item newItemEntry = new Item(false, true, id, null, null, null, null, "Unknown", "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
                            updatedList.put(id, newItemEntry);
                        }
                    }
                    // Known objects of unknown type are handled the same way but keep their server
                    // id.
                    if (result.getJSONArray("unknownObjects").length() > 0) {
                        for (int x = 0; x < result.getJSONArray("unknownObjects").length(); x++) {
                            String objId = result.getJSONArray("unknownObjects").getJSONObject(x).getString("id");
                            String objCode = result.getJSONArray("unknownObjects").getJSONObject(x).getString("code");
                            Item newItemEntry = new Item(false, true, objCode, objId, null, null, null, "Unknown", "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
                            updatedList.put(objCode, newItemEntry);
                        }
                    }
                }
            } catch (JSONException e1) {
                // After a parse error, processing continues with whatever updatedList already
                // holds.
                e1.printStackTrace();
            }
            // Each returned entry is placed into the session and then into the valid or anomaly
            // map.
            for (Map.Entry<String, Object> entry : updatedList.entrySet()) {
                // Every returned code stops being pending, including the ones skipped just below.
                mSessionValuesListToIdentify.remove(entry.getKey());
                // Codes cleared from the session while the lookup was pending are not put back.
                if (values.containsKey(entry.getKey()) && !mSessionValuesList.containsKey(entry.getKey())) {
                    continue;
                }
                if (entry.getValue() instanceof Zone) {
                    // Zones are removed from the session
                    mSessionValuesList.remove(entry.getKey());
                }

                // Containers are Item subclasses, so the exact-class test keeps them out of this
                // branch; the Container branch below handles them.
                if (entry.getValue() instanceof Item) {
                    if (entry.getValue().getClass().equals(Item.class)) {
                        Item entryItem = (Item) entry.getValue();
                        // The identified item replaces the placeholder under the same code.
                        mSessionValuesList.put(entry.getKey(), entry.getValue());

                        // Here, check product name to redirect item to anomalies list if erroneous (no hit with order / customer's order)
                        if (mForPartnerMode) {
                            // Partner mode with an order builds the lookup key from the object's
                            // company name, or from the destination company when the object's
                            // company is Unknown. A key absent from the order map makes the object
                            // an anomaly.
                            if (mOrderKey != null) {
                                // Check pair composed of product / size against order list
                                if (entryItem.getCompanyName().equals("Unknown")) {
                                    if (mSessionOrderValuesList.get(new TripleKey<>(entryItem.getProductName(), entryItem.getSizeName(), mDestinationCompanyValue)) == null) {
                                        mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                    } else {
                                        mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                    }
                                } else {
                                    if (mSessionOrderValuesList.get(new TripleKey<>(entryItem.getProductName(), entryItem.getSizeName(), entryItem.getCompanyName())) == null) {
                                        mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                    } else {
                                        mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                    }
                                }
                            } else {
                                // Partner mode without an order: with destination company C1, an
                                // item of company C1 or Unknown is valid, while another company, a
                                // null company or an Unknown product makes it an anomaly.
                                if (entryItem.getCompanyName() != null && !entryItem.getProductName().equals("Unknown")) {
                                    if (entryItem.getCompanyName().equals(mDestinationCompanyValue) || entryItem.getCompanyName().equals("Unknown")) {
                                        mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                    } else {
                                        mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                    }
                                } else {
                                    mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                }
                            }
                            // In partner mode, every identified item leaves the missing map, valid
                            // or not.
                            mSessionValuesMissingList.remove(entry.getKey());
                        } else {
                            // Outside partner mode with an order, the lookup key is built from
                            // product and size only.
                            if (mOrderKey != null) {
                                // Check pair composed of product / size against order list
                                if (mSessionOrderValuesList.get(new TripleKey<>(entryItem.getProductName(), entryItem.getSizeName())) == null) {
                                    mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                } else {
                                    mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                }
                            } else {
                                // Outside partner mode without an order, only items unknown in
                                // both product and size are anomalies; everything else is valid.
                                if (entryItem.getProductName().equals("Unknown") && entryItem.getSizeName().equals("Unknown")) {
                                    mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                } else {
                                    mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }
                }

                // Containers go through the same rules as items, using the container's own
                // product, size and company.
                if (entry.getValue() instanceof Container) {
                    Container containerEntry = (Container) entry.getValue();
                    // The container replaces its placeholder in the session under its code.
                    mSessionValuesList.put(entry.getKey(), entry.getValue());
                    // Here, check product name to redirect item to anomalies list if erroneous (no hit with order / customer's order)
                    if (mForPartnerMode) {
                        if (mOrderKey != null) {
                            // Check pair composed of product / size against order list
                            if (containerEntry.getCompanyName().equals("Unknown")) {
                                if (mSessionOrderValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName(), mDestinationCompanyValue)) == null) {
                                    mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                } else {
                                    mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                }
                            } else {
                                if (mSessionOrderValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName(), containerEntry.getCompanyName())) == null) {
                                    mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                } else {
                                    mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                }
                            }
                        } else {
                            if (containerEntry.getCompanyName() != null && !containerEntry.getProductName().equals("Unknown")) {
                                if (containerEntry.getCompanyName().equals(mDestinationCompanyValue) || containerEntry.getCompanyName().equals("Unknown") ) {
                                    mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                } else {
                                    mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                }
                            } else {
                                mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                            }
                        }
                        // In partner mode, an identified container leaves the missing map as well.
                        mSessionValuesMissingList.remove(entry.getKey());
                    } else {
                        if (mOrderKey != null) {
                            // Check pair composed of product / size against order list
                            if (mSessionOrderValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName())) == null) {
                                mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                            } else {
                                mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                            }
                        } else {
                            if (containerEntry.getProductName().equals("Unknown") && containerEntry.getSizeName().equals("Unknown")) {
                                mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                            } else {
                                mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }

            // Groups are rebuilt from the full valid, anomaly and missing maps, not updated one
            // entry at a time. Removals made elsewhere are therefore reflected too.
            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
            mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
            // The missing, valid and anomaly adapters are refreshed together from the regrouped
            // maps.
            scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
            // The counter shows the whole session size, unidentified codes included.
            if (mOrderKey != null) {
                scanFragment.updateOrderAdapter(mSessionOrderValuesList);

                scanFragment.updateCounter(mSessionValuesList.size());
            } else {
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        };

        // Body for the lookup: details set to "default", and identifiers as a list of {code}
        // objects, one per requested entry.
        String payloadString = new String();
        JSONObject payload = new JSONObject();
        JSONArray payloadArray = new JSONArray();

        try {
            for (Map.Entry<String, Item> entry : values.entrySet()) {
                JSONObject payloadObject = new JSONObject();
                payloadObject.put("code", entry.getValue().getCode());
                payloadArray.put(payloadObject);
            }
            payload.put("details", "default");
            payload.put("identifiers", payloadArray);

            payloadString = payload.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request wrapper gets this activity; the mAPIListener read here is the one built
        // above in this call.
        API.getScanData(new SimpleAPIRequestListener(this), payloadString, mAPIListener, "items/content");
    }

    /**
     * Signal-strength updates are not used on this screen.
     */
    @Override
    public void updateViewWithRssi(HashMap<String, Integer> item) {

    }

    /**
     * Map updates are not used on this screen.
     */
    @Override
    public void updateMapView(HashMap<String, Item> item) {

    }

    /**
     * Resolves a zone through zones/<code>/byCode. On page 0 it sets the departure zone. On page 2
     * it sets the destination plus the destination company and site from the zone's site. Every
     * page then advances by one.
     */
    @Override
    public void updateSingleView(String code) {

        // The failure callback does nothing, so an unknown zone code leaves the page unchanged and
        // shows no message.
        mGetJsonResponseInterface = new GetJsonResponseInterface() {
            @Override
            public void getResponsePreExecute() {

            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {

            }

            @Override
            public void getResponseResult(JSONObject result) {

                try {
                    // The id is read as an int and turned into a string, matching the string ids
                    // that fetchZonesList stores.
                    String[] newZone = {Integer.toString(result.getInt("id")), result.getString("name")};
                    if (vpPager.getCurrentItem() == 0) {
                        setDepartureZone(newZone);
                        mDepartureZoneKey = Integer.toString(result.getInt("id"));
                        mDepartureZoneValue = result.getString("name");
                        mDestinationZoneKey = null;
                        mDestinationZoneValue = null;

                        runOnUiThread( () -> Toast.makeText(mContext, mDepartureZoneValue, Toast.LENGTH_LONG).show());

                        // Resolving the departure from a tag also starts loading pending orders.
                        prepareOrderListFragment();
                    }
                    if (vpPager.getCurrentItem() == 2) {
                        mDestinationZoneKey = Integer.toString(result.getInt("id"));
                        mDestinationZoneValue = result.getString("name");
                        // Company and site come from the zone's site object; a zone without one
                        // throws here, and the page does not advance.
                        mDestinationCompanyKey = Integer.toString(result.getJSONObject("site").getJSONObject("company").getInt("id"));
                        mDestinationSiteKey = Integer.toString(result.getJSONObject("site").getInt("id"));
                        mDestinationCompanyValue = result.getJSONObject("site").getJSONObject("company").getString("name");
                        setDestinationZone(newZone);
                        runOnUiThread( () -> Toast.makeText(mContext, mDestinationZoneValue, Toast.LENGTH_LONG).show());
                    }
                    // This runs on any page once parsing succeeds.
                    goToNextPage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void getArrayResponseResult(JSONArray result) {

            }
        };

        API.fetchServerData(mGetJsonResponseInterface, "zones/" + code + "/byCode");
    }

    /**
     * Groups valid entries for the main list. Plain items with both names set share a (product,
     * size) group, and unnamed placeholders are left out. Each container gets its own group keyed
     * by product, size and code. For example, three items of P size M and one container C of P
     * size M give two groups: (P, M) with 3 entries and (P, M, C) with 1.
     */
    protected HashMap<TripleKey, GroupItem> formatSessionGroupValues(HashMap<String, Object> values) {
        // The loop iterates a shallow clone, so the caller's map can change without disturbing it.
        HashMap<String, Object> clonedList = (HashMap<String, Object>) values.clone();
        HashMap<TripleKey, GroupItem> newSessionGroupValuesList = new HashMap<>();
        for (Map.Entry<String, Object> entry : clonedList.entrySet()) {
            if (entry.getValue() instanceof Item) {
                if (entry.getValue().getClass().equals(Item.class)) {
                    Item entryItem = (Item) entry.getValue();
                    if (entryItem.getProductName() != null && entryItem.getSizeName() != null) {
                        // Items created with the Unknown literal for both names form one group
                        // that carries no ids.
                        if (entryItem.getProductName() == "Unknown" && entryItem.getSizeName() == "Unknown") {
                            if (newSessionGroupValuesList.get(new TripleKey<String, String, String>("Unknown", "Unknown")) != null) {
                                GroupItem groupToUpdate = newSessionGroupValuesList.get(new TripleKey<>(entryItem.getProductName(), entryItem.getSizeName()));
                                groupToUpdate.add(entry.getValue());
                            } else {
                                ArrayList<Object> itemsList = new ArrayList<>();
                                itemsList.add(entry.getValue());
                                GroupItem newGroupItem = new GroupItem(null, null, null, entryItem.getProductName(), entryItem.getSizeName(), entryItem.getCompanyName(), -1, itemsList);
                                newSessionGroupValuesList.put(new TripleKey<>(entryItem.getProductName(), entryItem.getSizeName()), newGroupItem);
                            }
                        } else {
                            if (newSessionGroupValuesList.get(new TripleKey<>(entryItem.getProductName(), entryItem.getSizeName())) != null) {
                                GroupItem groupToUpdate = newSessionGroupValuesList.get(new TripleKey<>(entryItem.getProductName(), entryItem.getSizeName()));
                                groupToUpdate.add(entry.getValue());
                            } else {
                                ArrayList<Object> itemsList = new ArrayList<>();
                                itemsList.add(entry.getValue());
                                // The first item of a group supplies its ids and company name.
                                GroupItem newGroupItem = new GroupItem(entryItem.getProductId(), entryItem.getSizeId(), entryItem.getCompanyId(), entryItem.getProductName(), entryItem.getSizeName(), entryItem.getCompanyName(), -1, itemsList);
                                newSessionGroupValuesList.put(new TripleKey<>(entryItem.getProductName(), entryItem.getSizeName()), newGroupItem);
                            }
                        }
                    }
                }
            }
            // Containers are not merged, so each one stays its own row.
            if (entry.getValue() instanceof Container) {
                Container entryContainer = (Container) entry.getValue();
                ArrayList<Object> itemsList = new ArrayList<>();
                itemsList.add(entry.getValue());
                GroupItem newGroupItem = new GroupItem(null, null, null, entryContainer.getProductName(), entryContainer.getSizeName(), entryContainer.getCompanyName(), -1, itemsList);
                newSessionGroupValuesList.put(new TripleKey<>(entryContainer.getProductName(), entryContainer.getSizeName(), entryContainer.getCode()), newGroupItem);
            }
        }
        // Arrays.sort requires TripleKey to be Comparable; keys that are not throw
        // ClassCastException here.
        Set<TripleKey> keys = newSessionGroupValuesList.keySet();
        TripleKey[] array = new TripleKey[keys.size()];
        TripleKey[] orderedKeys = keys.toArray(array);
        Arrays.sort(orderedKeys);

        HashMap<TripleKey, GroupItem> groupValuesList = new HashMap<>();
        for (TripleKey key : orderedKeys) {
            groupValuesList.put(key, newSessionGroupValuesList.get(key));
        }

        return groupValuesList;
    }

    /**
     * Groups anomalies by (product, size) only, with items and containers together, so a container
     * and an item of the same product and size share one group. The group's ids and company come
     * from whichever entry created it.
     */
    protected HashMap<TripleKey, GroupItem> formatSessionGroupValuesAnomaly(HashMap<String, Object> values) {
        HashMap<String, Object> clonedList = (HashMap<String, Object>) values.clone();
        HashMap<TripleKey, GroupItem> newSessionGroupValuesAnomalyList = new HashMap<>();
        for (Map.Entry<String, Object> entry : clonedList.entrySet()) {
            if (entry.getValue() instanceof Item) {
                Item tempItem = (Item) entry.getValue();
                if (newSessionGroupValuesAnomalyList.get(new TripleKey<>(tempItem.getProductName(), tempItem.getSizeName())) != null) {
                    GroupItem groupToUpdate = newSessionGroupValuesAnomalyList.get(new TripleKey<>(tempItem.getProductName(), tempItem.getSizeName()));
                    groupToUpdate.add(entry.getValue());
                } else {
                    ArrayList<Object> itemsList = new ArrayList<>();
                    itemsList.add(entry.getValue());
                    GroupItem newGroupItem = new GroupItem(tempItem.getProductId(), tempItem.getSizeId(), tempItem.getCompanyId(), tempItem.getProductName(), tempItem.getSizeName(), tempItem.getCompanyName(), -1, itemsList);
                    newSessionGroupValuesAnomalyList.put(new TripleKey<>(tempItem.getProductName(), tempItem.getSizeName()), newGroupItem);
                }
            }
            if (entry.getValue() instanceof Container) {
                Container tempContainer = (Container) entry.getValue();
                if (newSessionGroupValuesAnomalyList.get(new TripleKey<>(tempContainer.getProductName(), tempContainer.getSizeName())) != null) {
                    GroupItem groupToUpdate = newSessionGroupValuesAnomalyList.get(new TripleKey<>(tempContainer.getProductName(), tempContainer.getSizeName()));
                    groupToUpdate.add(entry.getValue());
                } else {
                    ArrayList<Object> itemsList = new ArrayList<>();
                    itemsList.add(entry.getValue());
                    GroupItem newGroupItem = new GroupItem(tempContainer.getProductId(), tempContainer.getSizeId(), tempContainer.getCompanyId(), tempContainer.getProductName(), tempContainer.getSizeName(), tempContainer.getCompanyName(), -1, itemsList);
                    newSessionGroupValuesAnomalyList.put(new TripleKey<>(tempContainer.getProductName(), tempContainer.getSizeName()), newGroupItem);
                }
            }
        }
        return newSessionGroupValuesAnomalyList;
    }

    /**
     * Groups missing items by product, size and company name, so the same product held by two
     * companies shows as two rows.
     */
    public HashMap<TripleKey, GroupItem> formatSessionGroupValuesMissing(HashMap<String, Object> values) {
        HashMap<String, Object> clonedList = (HashMap<String, Object>) values.clone();
        HashMap<TripleKey, GroupItem> newSessionGroupValuesMissingList = new HashMap<>();
        for (Map.Entry<String, Object> entry : clonedList.entrySet()) {
            if (entry.getValue() instanceof Item) {
                Item tempItem = (Item) entry.getValue();
                if (newSessionGroupValuesMissingList.get(new TripleKey<>(tempItem.getProductName(), tempItem.getSizeName(), tempItem.getCompanyName())) != null) {
                    GroupItem groupToUpdate = newSessionGroupValuesMissingList.get(new TripleKey<>(tempItem.getProductName(), tempItem.getSizeName(), tempItem.getCompanyName()));
                    groupToUpdate.add(entry.getValue());
                } else {
                    ArrayList<Object> itemsList = new ArrayList<>();
                    itemsList.add(entry.getValue());
                    GroupItem newGroupItem = new GroupItem(tempItem.getProductId(), tempItem.getSizeId(), tempItem.getCompanyId(), tempItem.getProductName(), tempItem.getSizeName(), tempItem.getCompanyName(), -1, itemsList);
                    newSessionGroupValuesMissingList.put(new TripleKey<>(tempItem.getProductName(), tempItem.getSizeName(), tempItem.getCompanyName()), newGroupItem);
                }
            }
            if (entry.getValue() instanceof Container) {
                Container tempContainer = (Container) entry.getValue();
                if (newSessionGroupValuesMissingList.get(new TripleKey<>(tempContainer.getProductName(), tempContainer.getSizeName(), tempContainer.getCompanyName())) != null) {
                    GroupItem groupToUpdate = newSessionGroupValuesMissingList.get(new TripleKey<>(tempContainer.getProductName(), tempContainer.getSizeName(), tempContainer.getCompanyName()));
                    groupToUpdate.add(entry.getValue());
                } else {
                    ArrayList<Object> itemsList = new ArrayList<>();
                    itemsList.add(entry.getValue());
                    GroupItem newGroupItem = new GroupItem(tempContainer.getProductId(), tempContainer.getSizeId(), tempContainer.getCompanyId(), tempContainer.getProductName(), tempContainer.getSizeName(), tempContainer.getCompanyName(), -1, itemsList);
                    newSessionGroupValuesMissingList.put(new TripleKey<>(tempContainer.getProductName(), tempContainer.getSizeName(), tempContainer.getCompanyName()), newGroupItem);
                }
            }
        }
        return newSessionGroupValuesMissingList;
    }

    /**
     * Returns a new map without the entries whose remaining quantity is zero; {(P,M,C1)=3,
     * (P,L,C1)=0} becomes {(P,M,C1)=3}. Negative values are kept.
     */
    protected HashMap<TripleKey, Integer> clearSessionOrderValues(HashMap<TripleKey, Integer> sessionOrderValues) {
        HashMap<TripleKey, Integer> clonedList = (HashMap<TripleKey, Integer>) sessionOrderValues.clone();
        HashMap<TripleKey, Integer> newList = new HashMap<>();
        for (Map.Entry<TripleKey, Integer> entry : clonedList.entrySet()) {
            if (entry.getValue() != 0) {
                newList.put(entry.getKey(), entry.getValue());
            }
        }
        return newList;
    }

    /**
     * Asks for confirmation, then posts an unload of every session code from the departure zone to
     * the destination zone. Declining the dialog sends nothing.
     */
    protected void sendPayload() {
        // The Handler is tied to the looper of the calling thread, the UI thread here, and runs
        // the delayed close.
        Handler resultHandler = new Handler();
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        resultBuilder.setTitle(R.string.response)
                .setMessage(R.string.unload_ok)
                .setCancelable(true);
        // The result dialog is built now and shown only after a 2xx response.
        AlertDialog resultMessage = resultBuilder.create();

        mPostRequestListener = new PostRequestListener() {

            @Override
            public void onPostRequestStarted() {
            }

            @Override
            public void onPostRequestEnded(int responseCode) {
                // Any 2xx code counts as success.
                if (responseCode >= 200 && responseCode < 300) {
                    resultMessage.show();
                    final AlertDialog resultDialog = resultMessage;
                    // After three seconds, a result dialog that is still open is dismissed and the
                    // activity finishes.
                    final Runnable r = new Runnable() {
                        public void run() {
                            if (resultDialog.isShowing()) {
                                resultDialog.dismiss();
                                finish();
                            }
                        }
                    };

                    // Dismissing the dialog before then removes the pending close, so the activity
                    // stays open.
                    resultMessage.setOnDismissListener(dialog -> resultHandler.removeCallbacks(r));

                    resultHandler.postDelayed(r, 3000);

                } else {
                    // A non-2xx response only shows a toast and leaves the session as it is.
                    runOnUiThread( () -> Toast.makeText(mContext, "An unknown error has occurred", Toast.LENGTH_LONG).show());
                }
            }

        };

        confirmBuilder.setTitle(R.string.confirmation)
                .setMessage(R.string.confirm_unload)
                .setPositiveButton(R.string.yes, (dialog, which) -> {

                    JSONObject payload = new JSONObject();

                try {
                    JSONArray itemsArray = new JSONArray();
                    // Containers come first, each followed by its content tagged with its
                    // containerId. Those codes are removed from mSessionValuesList itself, so the
                    // loop below does not list them again.
                    for (Map.Entry<String, Object> containerEntry : mSessionContainersList.entrySet()) {
                        JSONObject containerPayloadEntry = new JSONObject();
                        containerPayloadEntry.put("code", ((Container) containerEntry.getValue()).getCode());
                        itemsArray.put(containerPayloadEntry);
                        mSessionValuesList.remove(containerEntry.getKey());
                        ArrayList<Item> containerContent = ((Container) containerEntry.getValue()).getContent();
                        for (Item containerContentEntry : containerContent) {
                            JSONObject containerContentPayloadEntry = new JSONObject();
                            containerContentPayloadEntry.put("code", containerContentEntry.getCode());
                            containerContentPayloadEntry.put("containerId", ((Container) containerEntry.getValue()).getId());
                            itemsArray.put(containerContentPayloadEntry);
                            mSessionValuesList.remove(containerContentEntry.getCode());
                        }
                    }
                    // Every code still in the session goes out, whether it was classified valid,
                    // anomaly or is still unidentified.
                    for (Map.Entry<String, Object> entry : mSessionValuesList.entrySet()) {
                        JSONObject objectPayload = new JSONObject();
                        if (entry.getValue() instanceof Item) {
                            objectPayload.put("code", ((Item) entry.getValue()).getCode());
                        }
                        if (entry.getValue() instanceof Container) {
                            objectPayload.put("code", ((Container) entry.getValue()).getCode());
                        }
                        itemsArray.put(objectPayload);
                    }
                    payload.put("items", itemsArray);
                    // The destination zone travels in the body, and the departure zone id goes
                    // into the URL.
                    payload.put("destinationZoneId", mDestinationZoneKey);
                    // The express flag is added only when set, so the field is absent otherwise.
                    if (mExpressDelivery) {
                        payload.put("express", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                    // Posts the body to zones/{departure id}/unloads.
                    API.sendPayload(payload, "zones/" + mDepartureZoneKey + "/unloads", mPostRequestListener);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                })
                .show();
    }

    /**
     * Same confirmation and body as sendPayload, plus the order id, with the destination taken
     * from the order's currentZoneId. It first counts the scanned quantity for each order record
     * into recordsToUpdate.
     */
    protected void sendOrderPayload(JSONObject orderToValidate) {
        Handler resultHandler = new Handler();
        // Record id to new {quantityOrdered, quantityPrepared, quantityDelivered} values.
        HashMap<String, JSONObject> recordsToUpdate = new HashMap<>();
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        resultBuilder.setTitle(R.string.response)
                .setMessage(R.string.unload_order_ok)
                .setCancelable(true);
        AlertDialog resultMessage = resultBuilder.create();

        // Count scanned quantities per order record (product / size) and compute the new prepared quantities
        try {
            // Each order record is matched against every valid and anomaly group.
            JSONArray orderContent = orderToValidate.getJSONArray("orderRecords");
            for (int c = 0; c < orderContent.length(); c++) {
                int quantity = 0;
                // Valid and anomaly groups are merged; where both hold an equal key, the anomaly
                // group replaces the valid one.
                HashMap<TripleKey, GroupItem> sessionValues = new HashMap<>();
                sessionValues.putAll(mSessionGroupValuesList);
                sessionValues.putAll(mSessionGroupValuesAnomalyList);
                for (Map.Entry<TripleKey, GroupItem> sessionItem : sessionValues.entrySet()) {
                    mSizeId = null;
                    if (mSizesListValues != null) {
                        // The group's size name is turned back into a size id. If several ids
                        // share the name, the last one iterated wins, and with sizes not yet
                        // loaded mSizeId stays null so nothing matches.
                        for (Map.Entry<String, String> sizeEntry : mSizesListValues.entrySet()) {
                            if (sessionItem.getKey().getKey2().equals(sizeEntry.getValue())) {
                                mSizeId = sizeEntry.getKey();
                            }
                        }
                    }
                    // Records are matched on product name and size id; company plays no part.
                    if (sessionItem.getKey().getKey1().equals(orderContent.getJSONObject(c).getJSONObject("product").getString("name")) && orderContent.getJSONObject(c).getJSONObject("size").getString("id").equals(mSizeId)) {
                        // Record product P size id 7, sizes {7=M}, group (P, M) with 4 items and
                        // container group (P, M, C) with 1 give a quantity of 5.
                        quantity += sessionItem.getValue().getItemsList().size();
                    }
                }
                if (quantity > 0) {
                    JSONObject newOrderRecordValues = new JSONObject();
                    String recordId = orderContent.getJSONObject(c).getString("id");
                    // The new prepared quantity is prepared plus counted: with 3 prepared and 5
                    // counted the record gets 8, while ordered and delivered are copied as they
                    // are.
                    int previousDeliveredQuantity = orderContent.getJSONObject(c).getInt("quantityOrdered");
                    int newPreparedQuantity = orderContent.getJSONObject(c).getInt("quantityPrepared") + quantity;
                    int deliveredQuantity = orderContent.getJSONObject(c).getInt("quantityDelivered");
                    newOrderRecordValues.put("quantityOrdered", previousDeliveredQuantity);
                    newOrderRecordValues.put("quantityPrepared", newPreparedQuantity);
                    newOrderRecordValues.put("quantityDelivered", deliveredQuantity);

                    recordsToUpdate.put(recordId, newOrderRecordValues);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPostRequestListener = new PostRequestListener() {

            @Override
            public void onPostRequestStarted() {
            }

            @Override
            public void onPostRequestEnded(int responseCode) {
                // Unlike sendPayload, a non-2xx response shows no message here.
                if (responseCode >= 200 && responseCode < 300) {
                    resultMessage.show();
                    final AlertDialog resultDialog = resultMessage;
                    final Runnable r = new Runnable() {
                        public void run() {
                            if (resultDialog.isShowing()) {
                                resultDialog.dismiss();
                                finish();
                            }
                        }
                    };

                    resultMessage.setOnDismissListener(dialog -> resultHandler.removeCallbacks(r));

                    resultHandler.postDelayed(r, 3000);
                }
            }

        };

        confirmBuilder.setTitle(R.string.confirmation)
                .setMessage(R.string.confirm_unload)
                .setPositiveButton(R.string.yes, (dialog, which) -> {

                    JSONObject payload = new JSONObject();

                    try {
                        JSONArray itemsArray = new JSONArray();
                        // Containers and their tagged content go first, as in sendPayload.
                        for (Map.Entry<String, Object> containerEntry : mSessionContainersList.entrySet()) {
                            JSONObject containerPayloadEntry = new JSONObject();
                            ArrayList<Item> containerContent = ((Container) containerEntry.getValue()).getContent();
                            containerPayloadEntry.put("code", ((Container) containerEntry.getValue()).getCode());
                            itemsArray.put(containerPayloadEntry);
                            mSessionValuesList.remove(containerEntry.getKey());
                            for (Item containerContentEntry : containerContent) {
                                JSONObject containerContentPayloadEntry = new JSONObject();
                                containerContentPayloadEntry.put("code", containerContentEntry.getCode());
                                containerContentPayloadEntry.put("containerId", ((Container) containerEntry.getValue()).getId());
                                itemsArray.put(containerContentPayloadEntry);
                                mSessionValuesList.remove(containerContentEntry.getCode());
                            }
                        }
                        for (Map.Entry<String, Object> entry : mSessionValuesList.entrySet()) {
                            if ((entry.getValue() instanceof Item)) {
                                JSONObject objectPayload = new JSONObject();
                                objectPayload.put("code", ((Item) entry.getValue()).getCode());
                                itemsArray.put(objectPayload);
                            }
                            if ((entry.getValue() instanceof Container)) {
                                JSONObject objectPayload = new JSONObject();
                                objectPayload.put("code", ((Container) entry.getValue()).getCode());
                                itemsArray.put(objectPayload);
                            }
                        }
                        payload.put("items", itemsArray);
                        // The destination is the order's current zone, not the zone chosen on page
                        // 2.
                        payload.put("destinationZoneId", orderToValidate.get("currentZoneId"));
                        // The order id ties the unload to the chosen order.
                        payload.put("orderId", orderToValidate.get("id"));
                        if (mExpressDelivery) {
                            payload.put("express", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Posts to the departure zone's unloads endpoint, as in sendPayload.
                    API.sendPayload(payload, "zones/" + mDepartureZoneKey + "/unloads", mPostRequestListener);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                })
                .show();
    }

    /**
     * Returns {id, name} from the last departure zone tag resolved through the server, or null if
     * the departure was only picked from the list.
     */
    protected String[] getDepartureZone() {
        return mDepartureZone;
    }

    protected void setDepartureZone(String[] departureZone) {
        mDepartureZone = departureZone;
    }

    protected String getDepartureZoneKey() {
        return mDepartureZoneKey;
    }

    protected void setDepartureZoneKey(String departureZone) {
        mDepartureZoneKey = departureZone;
    }

    protected String getDepartureZoneValue() {
        return mDepartureZoneValue;
    }

    protected void setDepartureZoneValue(String departureZone) {
        mDepartureZoneValue = departureZone;
    }

    /**
     * Returns {id, name} from the last destination zone tag resolved through the server, or null
     * if the destination was only picked from the list.
     */
    protected String[] getDestinationZone() {
        return mDestinationZone;
    }

    protected void setDestinationZone(String[] destinationZone) {
        mDestinationZone = destinationZone;
    }

    protected String getDestinationZoneKey() {
        return mDestinationZoneKey;
    }

    /**
     * Used by prepareOrderScanFragment to take the destination from the order.
     */
    protected void setDestinationZoneKey(String destinationZone) {
        mDestinationZoneKey = destinationZone;
    }

    protected String getDestinationZoneValue() {
        return mDestinationZoneValue;
    }

    protected void setDestinationZoneValue(String destinationZone) {
        mDestinationZoneValue = destinationZone;
    }

    protected String[] getOrder() {
        return mOrder;
    }

    protected void setOrder (String[] order) {
        mOrder = order;
    }

    /**
     * The order chosen on page 1, or null.
     */
    protected JSONObject getJSONOrder() {
        return mJSONOrder;
    }

    protected void setJSONOrder(JSONObject order) {
        mJSONOrder = order;
    }

    protected JSONArray getJSONZoneItems() {
        return mJSONZoneItems;
    }

    protected void setJSONZoneItems(JSONArray items) {
        mJSONZoneItems = items;
    }

    /**
     * Advances one page; ViewPager clamps the index, so on the last page this stays put.
     */
    protected void goToNextPage() {
        vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
    }

    /**
     * Last page the change listener handled. It starts at 0 and lets page 2 tell a forward arrival
     * from a backward one.
     */
    private int previousPos = 0;

    /**
     * Steps back one page; on page 0 this closes the activity.
     */
    public void goToPreviousPage() {
        if (vpPager.getCurrentItem() != 0) {
            vpPager.setCurrentItem(vpPager.getCurrentItem() - 1);
        } else {
            finish();
        }
    }

    /**
     * Jumps straight to the scan page.
     */
    protected void goToOrderPage() {
        vpPager.setCurrentItem(3);
    }

}

/*
 * Drives a three-step load: pick a destination zone by scanning its tag or from a list, pick one
 * of its uncompleted delivery notes, then read RFID codes and post them as a load for that zone.
 * Read codes enter mSessionValuesList and wait in mSessionValuesListToIdentify until interrogate
 * asks items/content about them. Each answer lands in the valid or anomaly map, which
 * formatSessionGroupValues groups by product and size name for the scan fragment. A chosen note's
 * expected counts, built by prepareOrderScanFragment, steer that sorting. Zones load first in
 * onCreate, sizes only after them, and page changes switch the reader mode.
 */
package evlalix.idinstock.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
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
import evlalix.idinstock.utility.StatusMonitor;
import evlalix.idinstock.utility.SuperEBActivityInformation;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.Zone;
import evlalix.idinstock.utility.adapters.LoadPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members such as mGenericReader, mNordicReader, mDrawer, mLeftNavMenu, activityVisible,
 * StartWaitingDialog and launchActivity are inherited through SuperEBActivity. As the bodies below
 * show, updateView takes lists of read codes and updateSingleView takes a single zone tag code.
 */
public class LoadActivity extends SuperEBActivity {

    /**
     * Used as the title of the progress dialog shown while zones load.
     */
    private static String TAG = "LoadActivity";
    private Context mContext;
    private ViewPager vpPager;
    /**
     * Id of the chosen delivery note, or null when none is chosen. It is cleared when a different
     * zone is picked and sent as deliveryNoteId with a load. When it is set, interrogate sorts
     * goods against mSessionOrderValuesList instead of by the Unknown rule.
     */
    private String mDeliveryNoteKey;
    /**
     * OnButtonSendClick sends a plain load through sendPayload while this is null, and an order
     * load through sendOrderPayload otherwise.
     */
    private String mOrderKey;
    /**
     * Scratch value written by sendOrderPayload while it translates a group's size name into a
     * size id.
     */
    private String mSizeId;
    /**
     * Pair of zone id and name, both strings, set by updateSingleView or taken from
     * updateActivityInformation.
     */
    private String[] mDestinationZone;
    private String[] mOrders;
    /**
     * Backs getOrder and setOrder.
     */
    private String[] mDeliveryNotes;
    /**
     * Id of the destination zone as a string, the form used in request paths. While it is null,
     * the page listener sends a forward move to page 1 back to page 0.
     */
    private String mDestinationZoneKey = null;
    /**
     * Display name of the destination zone, shown in a toast when the zone comes from a scanned
     * tag.
     */
    private String mDestinationZoneValue = null;
    private ScanZoneTagFragment scanZoneTagFragment;
    private ObjectSelectionListFragment orderListFragment;
    private ObjectSelectionListFragment deliveryNoteFragment;
    private ScanFragment scanFragment;
    private FragmentPagerAdapter adapterViewPager;
    private SelectFragmentsListener mSelectDestinationZoneInListListener;
    private SelectFragmentsListener mSelectOrderInListListener;
    private SelectFragmentsListener mSelectDeliveryNoteListener;
    private ScanFragmentListener mScanFragmentListener;
    private DetailedListAdapterListener mDetailedListAdapterListener;
    private GroupedCompanyListAdapterListener mGroupedListAdapterListener;
    private GroupedCompanyListAdapterListener mOrderListAdapterListener;
    private GroupedCompanyListAdapterListener mAnomalyListAdapterListener;
    private ContainerListAdapterListener mContainerListAdapterListener;
    private PostRequestListener mPostRequestListener;
    private PostRequestListener mPostOrderRequestListener;
    private HashMap<String, Object> mSessionUnloadsList;
    /**
     * Goods of the chosen note's unload, keyed by tag code and rebuilt by
     * prepareOrderScanFragment. When mJSONOrder is null, interrogate counts a read good as valid
     * only if its code is in here.
     */
    private HashMap<String, Object> mSessionUnloadValuesList;
    /**
     * Every code read this session, keyed by tag code, whether identified or not. Its size is the
     * counter on the scan page, and sendPayload sends all of its codes.
     */
    private HashMap<String, Object> mSessionValuesList;
    /**
     * Goods filed as valid by interrogate, plus a container and its content returned by the
     * container screen.
     */
    private HashMap<String, Object> mSessionValuesValidList;
    /**
     * Identified goods that fail interrogate's rule, including codes the server did not know.
     */
    private HashMap<String, Object> mSessionValuesAnomalyList;
    /**
     * mSessionValuesValidList grouped by product and size name. formatSessionGroupValues rebuilds
     * it after each change to the valid map.
     */
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesList;
    /**
     * mSessionValuesAnomalyList grouped by product and size name for the anomaly list.
     */
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesAnomalyList;
    /**
     * Codes read but not yet resolved by the server. It is filled and cloned on the UI thread.
     */
    HashMap<String, Object>mSessionValuesListToIdentify;
    /**
     * Size id to size name, from the sizes request. It stays null until that reply arrives, and
     * sendOrderPayload reads it to match groups to order records.
     */
    private HashMap<String, String> mSizesListValues;
    /**
     * Unload goods grouped by product and size name; prepareOrderScanFragment takes its per-group
     * counts from here.
     */
    private HashMap<TripleKey, GroupItem> mSessionGroupOrderValuesList;
    /**
     * Delivery note id to the label shown in the note list.
     */
    private HashMap<String, String> mOrdersList;
    /**
     * Zone id to Zone, filled from the zones request and handed whole to the zone page.
     */
    private HashMap<String, Zone> mZonesListValues;
    private HashMap<String, Object> mSessionContainersList;
    private HashMap<String,Boolean> mZoneProductPresenceList;
    private HashMap<String, Integer> mZoneItemsList;
    /**
     * Count expected per product and size name for the chosen note. Only the presence of a key
     * decides whether interrogate counts a good as valid; the numbers go to updateOrderAdapter for
     * display.
     */
    private HashMap<TripleKey, Integer> mSessionOrderValuesList;
    private JSONArray mJSONZoneItems;
    /**
     * Last note or order list reply and its paginatedData array. OnItemClick looks up the clicked
     * id in the array to find that note's JSON.
     */
    private JSONObject mOrderResponseContent;
    private JSONArray mOrderResponseArray;
    private APIListener mAPIListener;
    private GetResponseInterface mGetResponseInterface;
    private GetJsonResponseInterface mGetJsonResponseInterface;
    private GetJsonResponseInterface mGetJsonOrderResponseInterface;
    private GetJsonResponseInterface mGetJsonZoneItemsResponseInterface;
    private GetJsonResponseInterface mGetJSONZonesResponseInterface;
    private HashMap<String, Integer> mSessionOrderKeysList;
    /**
     * Request code for the locate screen; its result carries codes to drop from the session.
     */
    static final int FILTER_TARGETS = 1;
    /**
     * Request code for the container screen; its result carries a filled container to add to the
     * load.
     */
    static final int DELIVERY_EXPRESS = 6;
    /**
     * Page shown before the current one, so onPageSelected can tell a forward move from a backward
     * one.
     */
    private int previousPos = 0;
    /**
     * Gates interrogation in updateView; when false, new codes stay in the to-identify map without
     * being sent.
     */
    private boolean mDoFetchServerData = true;
    /**
     * JSON of the chosen delivery note as found in mOrderResponseArray, or null when none is
     * chosen.
     */
    private JSONObject mJSONOrder = null;

    /**
     * Every session map is created before fetchZonesList runs, because its reply and the listeners
     * below write into them. The three fragments are taken from the pager adapter at positions 0,
     * 1 and 2 and cast to the types those pages must have. A different adapter layout fails here
     * with a ClassCastException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paged_activities);

        initToolbar();

        // For menu vectors
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mContext = App.getContext();
        mSessionValuesList = new HashMap<String, Object>();
        mSessionValuesValidList = new HashMap<String, Object>();
        mSessionValuesAnomalyList = new HashMap<String, Object>();
        mSessionGroupValuesAnomalyList = new HashMap<TripleKey, GroupItem>();
        mSessionValuesListToIdentify = new HashMap<String, Object>();
        mSessionGroupValuesList = new HashMap<TripleKey, GroupItem>();
        mSessionGroupOrderValuesList = new HashMap<TripleKey, GroupItem>();
        mOrderResponseContent = new JSONObject();
        mOrderResponseArray = new JSONArray();
        mOrdersList = new HashMap<String, String>();
        mZonesListValues = new HashMap<String, Zone>();
        mSessionOrderValuesList = new HashMap<TripleKey, Integer>();
        mZoneItemsList = new HashMap<String, Integer>();
        mZoneProductPresenceList = new HashMap<String, Boolean>();
        mSessionContainersList = new HashMap<String, Object>();
        mSessionUnloadsList = new HashMap<String, Object>();
        mSessionUnloadValuesList = new HashMap<String, Object>();

        mGenericReader = ((App)App.getApplication()).getNordicReader();
        // The first page reads one zone tag at a time, so the reader starts in single-read mode.
        Reader.setReadType("READ_ONCE");

        vpPager = (ViewPager) findViewById(R.id.pager);
        adapterViewPager = new LoadPagerAdapter(getSupportFragmentManager(), mContext);
        vpPager.setAdapter(adapterViewPager);
        // ViewPager raises a limit below 1 to 1, so the pages next to the current one are still
        // built and kept.
        vpPager.setOffscreenPageLimit(0);

        scanZoneTagFragment = (ScanZoneTagFragment) adapterViewPager.getItem(0);
        orderListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(1);
        scanFragment = (ScanFragment) adapterViewPager.getItem(2);

        // Starts the zone request. Sizes are requested and the zone list is filled only when its
        // reply arrives.
        fetchZonesList();

        /* Selection Fragment listeners */
        mSelectOrderInListListener = new SelectFragmentsListener() {
            @Override
            public void OnItemScanned(String newValue, Object model) {
                // Doing nothing here
            }

            // A click stores the note id and looks up its JSON. A null id is passed when the
            // selection is cleared, and it clears the stored JSON.
            @Override
            public void OnItemClick(String newValue, String newId, String oldValue, View view) {
                mDeliveryNoteKey = newId;
                if (mDeliveryNoteKey != null) {
                    // Scans every entry of the last reply. A match is stored both in mJSONOrder
                    // and through setJSONOrder, and an entry without an id is skipped by the
                    // catch.
                    for (int i = 0; i < mOrderResponseArray.length(); i++) {
                        try {
                            if (mOrderResponseArray.getJSONObject(i).getString("id").equals(newId)) {
                                mJSONOrder = mOrderResponseArray.getJSONObject(i);
                                setJSONOrder(mOrderResponseArray.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    setJSONOrder(null);
                }
            }

            @Override
            public void OnConfirmClick() {
                // With a note, its expected counts are built before the pager moves to index 3.
                // Without one, the pager just moves one page on.
                if (mDeliveryNoteKey != null) {
                    prepareOrderScanFragment(getJSONOrder());
                    vpPager.setCurrentItem(3);
                } else {
                    goToNextPage();
                }
            }

            @Override
            public void OnAlternateConfirmClick() {

            }
        };

        orderListFragment.setListeners(mSelectOrderInListListener);

        // Next-button listener for the zone page. It opens the container screen under request code
        // DELIVERY_EXPRESS, and onActivityResult adds the returned container and its content to
        // the load.
        SelectFragmentsListener mContainerPreparationListener = new SelectFragmentsListener() {
            @Override
            public void OnItemScanned(String newValue, Object model) {

            }

            @Override
            public void OnItemClick(String newValue, String newId, String oldValue, View view) {

            }

            @Override
            public void OnConfirmClick() {
                Toast.makeText(mContext, "DELVIERY EXPRESS", Toast.LENGTH_SHORT).show();
                launchContainerActivityForResult(AddContainerActivity.class, DELIVERY_EXPRESS);
            }

            @Override
            public void OnAlternateConfirmClick() {

            }
        };

        scanZoneTagFragment.enableNextButton(mContainerPreparationListener);

        // Listener for zone picks on the first page. The model handed in is cast to Zone, so the
        // fragment must pass a Zone.
        mSelectDestinationZoneInListListener = new SelectFragmentsListener() {
            @Override
            public void OnItemScanned(String newValue, Object model) {

                Zone zone = (Zone) model;

                // Another zone drops the delivery note chosen for the last one.
                mDeliveryNoteKey = newValue.equals(mDestinationZoneKey) ? mDeliveryNoteKey : null;
                mDestinationZoneKey = newValue;
                mDestinationZoneValue = zone.getName();
                // Moving to page 1 makes onPageSelected fetch the notes of the zone just set.
                goToNextPage();
            }

            @Override
            public void OnItemClick(String newValue, String newId, String oldValue, View view) {

            }

            @Override
            public void OnConfirmClick() {

            }

            @Override
            public void OnAlternateConfirmClick() {

            }
        };

        scanZoneTagFragment.setListeners(mSelectDestinationZoneInListListener);

        /* Scan Fragment listeners */

        mScanFragmentListener = new ScanFragmentListener() {

            @Override
            public void OnLoadingMissingList() {
                // Do nothing here
            }

            @Override
            public void OnExpressCheck(boolean checked) {

            }

            @Override
            public void OnButtonSendClick() {

                // On constate si l'utilisateur de connecte ou non
                if (StatusMonitor.isReachable && !StatusMonitor.isUserAuthenticated){
                    launchActivity(LogInActivity.class);
                }

                // On contate si le serveur est joignable ou non
                if (!StatusMonitor.isReachable) {
                    runOnUiThread(() -> Toast.makeText(mContext, "Server is not reachable", Toast.LENGTH_SHORT).show());
                } else {
                    //use POST request here
                    if (mOrderKey == null) {
                        sendPayload();
                    } else {
                        sendOrderPayload(getJSONOrder());
                    }
                }

            }

            @Override
            public void OnButtonAddContainerClick() {

            }

            @Override
            public void OnButtonEditContainerClick(Object containerToUpdate) {

            }

            @Override
            public void OnItemSelected(GroupItem groupToUnPack) {

            }

            // Each map is emptied in place before being replaced, so any holder of the old
            // instance also sees it empty. The to-identify map is only emptied, so a pending
            // interrogation's snapshot keeps its codes; interrogate drops the answers for codes it
            // asked about that are no longer in the union. mSessionOrderValuesList is kept, so the
            // note's expected counts survive a clear.
            @Override
            public void OnButtonClearClick() {
                mNordicReader.clearView();
                mSessionValuesList.clear();
                mSessionValuesListToIdentify.clear();
                mSessionValuesValidList.clear();
                mSessionValuesAnomalyList.clear();
                mSessionGroupValuesList.clear();
                mSessionGroupValuesAnomalyList.clear();

                mSessionValuesList = new HashMap<String, Object>();
                mSessionValuesValidList = new HashMap<String, Object>();
                mSessionValuesAnomalyList = new HashMap<String, Object>();
                mSessionGroupValuesList = new HashMap<TripleKey, GroupItem>();
                mSessionGroupValuesAnomalyList = new HashMap<TripleKey, GroupItem>();

                scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                if (mDeliveryNoteKey != null) {
                    scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                }
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            // Removes the given goods from the union and from the list named by clickType, then
            // regroups that list. GROUP_TYPE and unknown types share the default branch, and
            // ORDER_TYPE also refreshes the order view. Each value is cast to Item to read its
            // code.
            @Override
            public void OnButtonClearItemsClick(String clickType, HashMap<String, Object> removedValues) {

                switch (clickType) {
                    case "GROUP_TYPE":
                    default:
                        for (Object o : removedValues.values()) {
                            mSessionValuesList.remove(((Item)o).getCode());
                            mSessionValuesValidList.remove(((Item)o).getCode());
                        }
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    case "ORDER_TYPE":
                        for (Object o : removedValues.values()) {
                            mSessionValuesList.remove(((Item)o).getCode());
                            mSessionValuesValidList.remove(((Item)o).getCode());
                        }
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                        break;
                    case "ANOMALY_TYPE":
                        for (Object o : removedValues.values()) {
                            mSessionValuesList.remove(((Item)o).getCode());
                            mSessionValuesAnomalyList.remove(((Item)o).getCode());
                        }
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                }
                // The detailed list is emptied after the removal.
                scanFragment.updateDetailedAdapter(new HashMap<String, Object>(), clickType);
                scanFragment.updateCounter(mSessionValuesList.size());

            }

            // Empties the list named by clickType. Its codes are first dropped from the union,
            // then the list and its groups are emptied and replaced. Example: with 5 read codes, 3
            // valid and 2 anomalies, GROUP_TYPE leaves the union with the 2 anomalies and a
            // counter of 2.
            @Override
            public void OnButtonClearGroupItemsClick(String clickType) {
                switch (clickType) {
                    case "GROUP_TYPE":
                    default:
                        for (String key : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(key);
                        }
                        mSessionValuesValidList.clear();
                        mSessionValuesValidList = new HashMap<String, Object>();
                        mSessionGroupValuesList.clear();
                        mSessionGroupValuesList = new HashMap<TripleKey, GroupItem>();
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    case "ORDER_TYPE":
                        for (String key : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(key);
                        }
                        mSessionValuesValidList.clear();
                        mSessionValuesValidList = new HashMap<String, Object>();
                        mSessionGroupValuesList.clear();
                        mSessionGroupValuesList = new HashMap<TripleKey, GroupItem>();
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                        break;
                    case "ANOMALY_TYPE":
                        for (String key : mSessionValuesAnomalyList.keySet()) {
                            mSessionValuesList.remove(key);
                        }
                        mSessionValuesAnomalyList.clear();
                        mSessionValuesAnomalyList = new HashMap<String, Object>();
                        mSessionGroupValuesAnomalyList.clear();
                        mSessionGroupValuesAnomalyList = new HashMap<TripleKey, GroupItem>();
                        // Grouping the new empty map gives an empty group map.
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                }
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        };

        // Add listeners to Scan Fragment
        mDetailedListAdapterListener = new DetailedListAdapterListener() {
            @Override
            public void OnLongClick(Object data, String clickType) {
                // Launch LocateActivity and pass current targets item
                Item i = (Item)data;
                // A single good is wrapped in a one-member group with count -1, the form the
                // locate screen takes. That screen's reply comes back under FILTER_TARGETS.
                ArrayList<Object> itemsToAddArray = new ArrayList<Object>();
                itemsToAddArray.add(i);
                GroupItem targetsGroupToAdd = new GroupItem(i.getProductId(), i.getSizeId(), i.getCompanyId(), i.getProductName(), i.getSizeName(), i.getCompanyName(), -1, itemsToAddArray);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, targetsGroupToAdd, clickType);
            }

            @Override
            public void OnRemoveIconClick(String clickType, HashMap<String, Object> mSessionValuesScannedList, String code) {

                // The order and anomaly cases fall through to the next ones
                switch (clickType){

                    // GROUP_TYPE stops at its break. ORDER_TYPE runs its own lines, then the
                    // ANOMALY_TYPE lines, then the default lines, and ANOMALY_TYPE runs its lines
                    // and then the default ones. Example: ORDER_TYPE with code X removes X from
                    // the union, the valid map and the anomaly map, regroups both and refreshes
                    // the valid list twice.
                    case "GROUP_TYPE":
                        mSessionValuesList.remove(code);
                        mSessionValuesValidList.remove(code);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    case "ORDER_TYPE":
                        mSessionValuesList.remove(code);
                        mSessionValuesValidList.remove(code);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                    case "ANOMALY_TYPE":
                        mSessionValuesList.remove(code);
                        mSessionValuesAnomalyList.remove(code);
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                    default:
                        mSessionValuesList.remove(code);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;

                }

                // The code also leaves the fragment's own detailed map before that view is
                // refreshed.
                mSessionValuesScannedList.remove(code);
                scanFragment.updateDetailedAdapter(mSessionValuesScannedList, clickType);
                scanFragment.updateCounter(mSessionValuesList.size());

            }

        };

        // Listener for the grouped valid list; the groups it looks up by key are those of
        // mSessionGroupValuesList.
        mGroupedListAdapterListener = new GroupedCompanyListAdapterListener() {

            @Override
            public void OnClick(TripleKey idKey) {

            }

            @Override
            public void OnLongClick(TripleKey idKey){
                // Launch LocateActivity and pass current targets item
                GroupItem targetsGroupToAdd = mSessionGroupValuesList.get(idKey);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, targetsGroupToAdd, "GROUP_TYPE");
            }

            @Override
            public void OnRemoveIconClick(TripleKey idKey){

                // Each member of the group, Item or Container, is dropped by its code from the
                // union and the valid map. The valid groups are then rebuilt from what remains.
                GroupItem groupToRemove = mSessionGroupValuesList.get(idKey);
                for (Object o : groupToRemove.getItemsList()) {

                    if (o instanceof Item){
                        mSessionValuesList.remove(((Item)o).getCode());
                        mSessionValuesValidList.remove(((Item)o).getCode());
                    }
                    if (o instanceof Container){
                        mSessionValuesList.remove(((Container)o).getCode());
                        mSessionValuesValidList.remove(((Container)o).getCode());
                    }

                }
                mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        };

        // Works like the grouped valid listener, but over the anomaly groups. A removal also
        // refreshes the order view when a note is chosen.
        mAnomalyListAdapterListener = new GroupedCompanyListAdapterListener() {

            @Override
            public void OnClick(TripleKey idKey) {

            }

            @Override
            public void OnLongClick(TripleKey idKey){
                // Launch LocateActivity and pass current targets item
                GroupItem targetsGroupToAdd = mSessionGroupValuesAnomalyList.get(idKey);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, targetsGroupToAdd, "ANOMALY_TYPE");
            }

            @Override
            public void OnRemoveIconClick(TripleKey idKey){

                GroupItem groupToRemove = mSessionGroupValuesAnomalyList.get(idKey);
                for (Object o : groupToRemove.getItemsList()){

                    if (o instanceof  Item) {
                        mSessionValuesList.remove(((Item)o).getCode());
                        mSessionValuesAnomalyList.remove(((Item)o).getCode());
                    }
                    if (o instanceof Container) {
                        mSessionValuesList.remove(((Container)o).getCode());
                        mSessionValuesAnomalyList.remove(((Container)o).getCode());
                    }
                }
                mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                scanFragment.updateCounter(mSessionValuesList.size());
                if (mDeliveryNoteKey != null) {
                    scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                }
            }
        };

        // Listener for the order list. It looks groups up in mSessionGroupValuesList like the
        // grouped valid listener, and a removal also refreshes the order view.
        mOrderListAdapterListener = new GroupedCompanyListAdapterListener() {

            @Override
            public void OnClick(TripleKey idKey) {

            }

            @Override
            public void OnLongClick(TripleKey idKey){
                // Launch LocateActivity and pass current targets item
                GroupItem targetsGroupToAdd = mSessionGroupValuesList.get(idKey);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, targetsGroupToAdd, "GROUP_TYPE");
            }

            @Override
            public void OnRemoveIconClick(TripleKey idKey){

                GroupItem groupToRemove = mSessionGroupValuesList.get(idKey);
                for (Object o : groupToRemove.getItemsList()) {

                    if (o instanceof Item){
                        mSessionValuesList.remove(((Item)o).getCode());
                        mSessionValuesValidList.remove(((Item)o).getCode());
                    }
                    if (o instanceof Container){
                        mSessionValuesList.remove(((Container)o).getCode());
                        mSessionValuesValidList.remove(((Container)o).getCode());
                    }

                }
                mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                scanFragment.updateCounter(mSessionValuesList.size());

            }
        };

        // The callbacks of the container list do nothing on this screen.
        mContainerListAdapterListener = new ContainerListAdapterListener() {
            @Override
            public void OnClick(TripleKey idKey) {

            }

            @Override
            public void OnContainerLongClick(TripleKey idKey) {

            }

            @Override
            public void OnContentLongClick(TripleKey idKey) {

            }

            @Override
            public void OnRemoveContainerClick(String clickType, String idKey) {

            }

            @Override
            public void OnRemoveContentClick(String clickType, String containerId, String itemId){


            }

        };

        scanFragment.setListeners(mScanFragmentListener, mGroupedListAdapterListener, mOrderListAdapterListener, mAnomalyListAdapterListener, mDetailedListAdapterListener, mContainerListAdapterListener);

        // Applies the page rules: it sets the reader mode for the page, keeps the user off page 1
        // without a zone, and re-sorts the scan when the note has changed.
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    Reader.setReadType("READ_ONCE");
                } else if (position == 1) {
                    // Going forward to page 1 without a zone sends the pager back to 0. Setting
                    // position to 0 makes previousPos record page 0.
                    if (mDestinationZoneKey == null && previousPos < position) {
                        vpPager.setCurrentItem(0);
                        position = 0;
                    } else if (previousPos > position) {
                        prepareDestinationValues();
                        goToPreviousPage();
                    } else {
                        // Otherwise the zone's notes are fetched, and the reader is stopped while
                        // a note is chosen.
                        prepareDeliveryNotesList(mDestinationZoneKey);
                        Reader.setReadType("NONE");
                    }
                } else if (position == 2) {
                    // The scan page reads continuously and is refreshed from the session maps,
                    // which may have grown on other pages.
                    Reader.setReadType("READ_STREAM");
                    scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                    scanFragment.updateCounter(mSessionValuesList.size());
                    // Goods read against a note since dropped or changed are identified again,
                    // and classified for the note now chosen, or by the no-note rule.
                    if (scanFragment.getOrderKey() != null && !scanFragment.getOrderKey().equals(mDeliveryNoteKey)) {
                        mSessionValuesValidList.clear();
                        mSessionValuesAnomalyList.clear();
                        // The whole union, cast to the map type interrogate takes, is sent again
                        // so each code is re-sorted from the server's answer.
                        interrogate((HashMap<String, Item>) mSessionValuesList.clone());
                        scanFragment.setOrderKey(null);
                        scanFragment.showMainList();
                    }
                    // The fragment keeps the note it was last shown, so a later change can be
                    // caught above.
                    if (mDeliveryNoteKey != null) {
                        scanFragment.setOrderKey(mDeliveryNoteKey);
                    }
                }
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
    public void onConnectReaderStarted() {
        super.onConnectReaderStarted();

    }

    /**
     * Restores the reader mode of the page shown; page 1 is left as it is.
     */
    @Override
    protected void onResume() {

        super.onResume();
        getActivityReaderPreset(this);

        activityVisible = true;

        // Reinitialize Reader
        if(vpPager.getCurrentItem() == 2) {
            Reader.setReadType("READ_STREAM");
        } else if (vpPager.getCurrentItem() == 0) {
            Reader.setReadType("READ_ONCE");
        }
    }

    @Override
    protected void onPause() {


        super.onPause();

        activityVisible = false;
    }

    /**
     * Back first closes the drawer, then closes a sub-list on the scan page, then moves one page
     * back. On page 0 it leaves the activity.
     */
    @Override
    public void onBackPressed() {

        // If the drawer is open
        if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        }
        // If the scan page doesn't show its main list
        else if (vpPager.getCurrentItem() == 2 && !scanFragment.isOnMainList()) {
            scanFragment.showMainList();
        } else {
            goToPreviousPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // The locate screen returns the codes to drop and the list they came from. Only
            // GROUP_TYPE and ANOMALY_TYPE are handled; any other type changes nothing but the
            // counter.
            case FILTER_TARGETS:
                if (resultCode == RESULT_OK) {
                    // Collect data from the intent and use it
                    ArrayList<String> result = data.getStringArrayListExtra("result");
                    String clickType = data.getStringExtra("result_type");
                    HashMap<String, Object> removed = new HashMap<>();
                    switch (clickType) {
                        case "GROUP_TYPE":
                            for (String key : result) {
                                removed.put(key, mSessionValuesList.get(key));
                                mSessionValuesList.remove(key);
                                mSessionValuesValidList.remove(key);
                            }
                            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                            if (mDeliveryNoteKey != null) {
                                scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                            }
                            break;
                        case "ANOMALY_TYPE":
                            for (String key : result) {
                                mSessionValuesAnomalyList.remove(key);
                                mSessionValuesList.remove(key);
                            }
                            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                            break;
                    }
                    scanFragment.updateCounter(mSessionValuesList.size());
                }
                break;
            case DELIVERY_EXPRESS:
                // The filled container and its content join the load as valid goods; the scan
                // page shows them when it opens. The server records the container's new content
                // through items/assignContainer.
                if (resultCode == RESULT_OK && data.getParcelableExtra("CONTAINER") != null) {
                    // The container and each content good are added to the union and the valid map
                    // under their tag codes, so a code already present is replaced.
                    Container container = data.getParcelableExtra("CONTAINER");
                    ArrayList<Item> content = data.getParcelableArrayListExtra("CONTENT");
                    container.setContent(content);
                    mSessionValuesList.put(container.getCode(), container);
                    mSessionValuesValidList.put(container.getCode(), container);
                    for (Item item : content) {
                        mSessionValuesList.put(item.getCode(), item);
                        mSessionValuesValidList.put(item.getCode(), item);
                    }
                    mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                    // The request body holds the container id and the ids of its goods, as
                    // containerId plus items of id objects. A JSONException leaves it partly
                    // built, and it is still sent.
                    JSONObject payload = new JSONObject();
                    JSONArray payloadContent = new JSONArray();
                    try {
                        for (Item item : content) {
                            payloadContent.put(new JSONObject().put("id", item.getId()));
                        }
                        payload.put("containerId", container.getId()).put("items", payloadContent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The listener's callbacks are empty, so no feedback follows this request.
                    API.patchPayload(payload, "items/assignContainer", new PostRequestListener() {
                        @Override
                        public void onPostRequestStarted() {
                        }

                        @Override
                        public void onPostRequestEnded(int responseCode) {
                        }
                    });
                }
        }
    }

    /** PAGE PREPARATION METHODS*/

    public void prepareOrderListFragment() {

        // Requests up to 50 PREPARED orders by ascending priority, for the destination zone when
        // one is set. Labels come from each order's description field, and an empty result skips
        // straight to the next page.
        mGetJsonOrderResponseInterface = new GetJsonResponseInterface() {

            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading order list...", false);
            }

            @Override
            public void getResponseFailed(int code, String message) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, ("Connection failed : Code "+code+" / Message"+" : "+message), Toast.LENGTH_LONG).show());
            }

            @Override
            public void getResponseResult(JSONObject result) {
                StopWaitingDialog();

                // If paginatedData is missing, the previous array is kept, so the loop below reads
                // the older list.
                mOrderResponseContent = result;
                try {
                    mOrderResponseArray = mOrderResponseContent.getJSONArray("paginatedData");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (mOrderResponseArray.length() > 0) {
                    for (int i = 0; mOrderResponseArray.length() > i; i++) {
                        try
                        {
                            String key = mOrderResponseArray.getJSONObject(i).getString("id");
                            String value = mOrderResponseArray.getJSONObject(i).getString("description");
                            mOrdersList.put(key, value);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    orderListFragment.updateAdapter(mOrdersList);
                } else {
                    goToNextPage();
                }
            }

            @Override
            public void getArrayResponseResult(JSONArray result) {

            }

        };

        if (getDestinationZoneKey() != null) {
            System.out.print("LoadActivity//fetchOrderList, currentZoneId : "+getDestinationZoneKey());
            new FetchServerDataTask(mGetJsonOrderResponseInterface).execute("orders/filter?status=PREPARED&currentZone.id=" + getDestinationZoneKey() + "&sort_key=priority&order=ASC&limit=50&offset=0");
        } else {
            new FetchServerDataTask(mGetJsonOrderResponseInterface).execute("orders/filter?status=PREPARED&sort_key=priority&order=asc&limit=50&offset=0");
        }
    }


    /**
     * Loads every zone from the zones endpoint behind a progress dialog. A 3000 ms timer, armed in
     * pre-execute, dismisses the dialog and warns if no reply has come, and an array reply or a
     * failure cancels it. The timeout does not stop the request, so a late reply still fills the
     * zones.
     */
    protected void fetchZonesList() {

        ProgressDialog fetchingZonesDialog = ProgressDialog.show(this, TAG, "Loading zones...", true);
        Timer zonesAutoDismiss = new Timer();

        mGetJSONZonesResponseInterface = new GetJsonResponseInterface() {

            @Override
            public void getResponsePreExecute() {

                zonesAutoDismiss.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        fetchingZonesDialog.dismiss();
                        zonesAutoDismiss.cancel();

                        if (this != null) {
                            runOnUiThread(() -> Toast.makeText(mContext, "The server failed to respond in time", Toast.LENGTH_LONG).show());
                        }
                    }
                }, 3000);

            }

            @Override
            public void getResponseFailed(int code, String message) {
                // Code,Message
                fetchingZonesDialog.dismiss();
                zonesAutoDismiss.cancel();

                runOnUiThread(() -> Toast.makeText(mContext, ("Connection failed : Code "+code+" / Message"+" : "+message), Toast.LENGTH_LONG).show());
            }

            @Override
            public void getResponseResult(JSONObject result) {

            }

            @Override
            public void getArrayResponseResult(JSONArray result) {

                fetchingZonesDialog.dismiss();
                zonesAutoDismiss.cancel();

                // A zone without a site gets Unknown for its company and site names and ids. A
                // zone whose JSON lacks a required field is skipped by the catch, and the rest
                // still load.
                for (int i = 0; i < result.length(); i++) {

                    try {
                        //Get the content of a zone
                        JSONObject resultInfo = result.getJSONObject(i);
                        String id = resultInfo.getString("id");
                        String name = resultInfo.getString("name");
                        String companyName = (resultInfo.isNull("site")) ? "Unknown" : resultInfo.getJSONObject("site").getJSONObject("company").getString("name");
                        String companyId = (resultInfo.isNull("site")) ? "Unknown" : resultInfo.getJSONObject("site").getJSONObject("company").getString("id");
                        String siteId = (resultInfo.isNull("site")) ? "Unknown" : resultInfo.getJSONObject("site").getString("id");
                        String siteName = (resultInfo.isNull("site")) ? "Unknown" : resultInfo.getJSONObject("site").getString("name");
                        HashMap<String, String> identifiersList = new HashMap<String, String>();
                        // Maps each of the zone's identifier ids to its tag code.
                        for (int j = 0; j < resultInfo.getJSONArray("identifiers").length(); j++) {
                            String identifierId = resultInfo.getJSONArray("identifiers").getJSONObject(j).getString("id");
                            String identifierCode = resultInfo.getJSONArray("identifiers").getJSONObject(j).getString("code");
                            identifiersList.put(identifierId, identifierCode);
                        }
                        Zone zone = new Zone(id, name, companyId, companyName, siteId, siteName, identifiersList);
                        mZonesListValues.put(id, zone);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Sizes are requested only here, so a failed zone request leaves mSizesListValues
                // null.
                prepareSizeList();
                prepareDestinationValues();

            }

        };

        new FetchServerArrayDataTask(mGetJSONZonesResponseInterface).execute("zones");
    }

    /**
     * Hands the whole zone map to the zone page.
     */
    protected void prepareDestinationValues() {
        this.scanZoneTagFragment.updateAdapter(mZonesListValues);

    }

    /**
     * Builds a map of size id to name from the sizes endpoint. The map is filled locally and
     * assigned at the end, so on a parse error the sizes read before it are kept and the rest are
     * left out.
     */
    protected void prepareSizeList() {
        mGetResponseInterface = new GetResponseInterface() {

            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading size list...", false);
            }

            @Override
            public void getResponseFailed(int code, String message) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, ("Connection failed : Code "+code+" / Message"+" : "+message), Toast.LENGTH_LONG).show());
            }

            @Override
            public void getResponseResult(JSONArray result) {

                StopWaitingDialog();

                HashMap<String, String> mSizesList = new HashMap<String, String>();

                try {

                    for (int i = 0; i < result.length(); i++) {

                        mSizesList.put(result.getJSONObject(i).getString("id"), result.getJSONObject(i).getString("name"));

                    }

                } catch (Exception ex) {

                    ex.printStackTrace();

                }

                mSizesListValues = mSizesList;

            }

        };

        new GetAllTask(mGetResponseInterface).execute("sizes");
    }

    /**
     * Fills mSessionOrderValuesList with what the chosen note expects per product and size name,
     * and mSessionUnloadValuesList with its unload goods. A note with an orderId takes the
     * remaining quantity of each order record, then the unload counts if it also has an unloadId.
     * A note with only an unloadId takes the unload counts alone, and a note with neither shows an
     * error. A JSON error ends the work with what was added so far.
     */
    public void prepareOrderScanFragment(JSONObject order) {

        // A note chosen before, for this zone or another, expects nothing more.
        mSessionOrderValuesList.clear();
        mSessionUnloadValuesList.clear();
        try {

            if (!order.isNull("orderId")) {

                System.out.println("###############ORDER IS NOT NULL");

                String orderId = order.getString("orderId");

                JSONArray orderRecordsArray =
                        order
                            .getJSONObject("order")
                            .getJSONArray("orderRecords")
                        ;

                for (int i = 0; orderRecordsArray.length() > i; i++) {

                    Integer orderValue = 0;

                    // The remaining quantity is ordered minus prepared minus delivered. Example:
                    // 10 ordered, 3 prepared and 2 delivered give 5, which is kept; 5, 3 and 2
                    // give 0, and the record is skipped.
                    orderValue =
                            orderRecordsArray
                                .getJSONObject(i)
                                .getJSONObject("orderRecord")
                                .getInt("quantityOrdered")
                                    -
                            orderRecordsArray
                                .getJSONObject(i)
                                .getJSONObject("orderRecord")
                                .getInt("quantityPrepared")
                                    -
                            orderRecordsArray
                                .getJSONObject(i)
                                .getJSONObject("orderRecord")
                                .getInt("quantityDelivered")
                    ;

                    if (orderValue > 0 ) {

                        String productIdKey     = orderRecordsArray.getJSONObject(i).getJSONObject("product").getString("id");
                        String productNameValue = orderRecordsArray.getJSONObject(i).getJSONObject("product").getString("name");
                        String sizeIdKey        = orderRecordsArray.getJSONObject(i).getJSONObject("size").getString("id");
                        String sizeNameValue    = orderRecordsArray.getJSONObject(i).getJSONObject("size").getString("name");

                        // The key is built from product and size names, not ids, matching the keys
                        // interrogate looks up.
                        mSessionOrderValuesList.put(
                                new TripleKey<>(productNameValue, sizeNameValue),
                                orderValue
                            );

                    }

                    // The order view is refreshed once per record, including skipped ones.
                    scanFragment.updateOrderAdapter(mSessionOrderValuesList);

                }

                if (!order.isNull("unloadId")) {

                    System.out.println("###################UNLOAD IS NOT NULL");

                    for (int i = 0; i < order.getJSONObject("unload").getJSONArray("items").length(); i++) {

                        JSONObject currentItem = order.getJSONObject("unload").getJSONArray("items").getJSONObject(i);

                        // The first identifier's code becomes the key; a good without identifiers
                        // throws, and the loop ends in the catch.
                        String code              = currentItem.getJSONArray("identifiers").getJSONObject(0).getString("code");
                        String id                = currentItem.getString("id");
                        String productId         = currentItem.getJSONObject("productSize").getJSONObject("product").getString("id");
                        String sizeId            = currentItem.getJSONObject("productSize").getJSONObject("size").getString("id");
                        String companyId         = currentItem.getJSONObject("company").getString("id");
                        String productName       = currentItem.getJSONObject("productSize").getJSONObject("product").getString("name");
                        String sizeName          = currentItem.getJSONObject("productSize").getJSONObject("size").getString("name");
                        int cycles               = currentItem.getInt("cycles");
                        String companyName       = currentItem.getJSONObject("company").getString("name");
                        String currentZoneName   = currentItem.getJSONObject("currentZone").getString("name");

                        // The product's isContainer flag chooses between an Item, which keeps its
                        // containerId, and a Container with empty content.
                        if (!currentItem.getJSONObject("productSize").getJSONObject("product").getBoolean("isContainer")) {

                            String containerId = currentItem.getString("containerId");

                            Item itemToCreate =
                                    new Item(
                                            false,
                                            true,
                                            code,
                                            id,
                                            productId,
                                            sizeId,
                                            companyId,
                                            productName,
                                            sizeName,
                                            cycles,
                                            -1,
                                            companyName,
                                            currentZoneName,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            containerId
                                    );

                            mSessionUnloadValuesList.put(itemToCreate.getCode(), itemToCreate);

                        } else {

                            Container containerToCreate =
                                    new Container(
                                            false,
                                            true,
                                            code,
                                            id,
                                            productId,
                                            sizeId,
                                            companyId,
                                            productName,
                                            sizeName,
                                            cycles,
                                            -1,
                                            companyName,
                                            currentZoneName,
                                            null,
                                            null,
                                            null,
                                            null,
                                            null,
                                            new ArrayList<Item>()
                                    );

                            mSessionUnloadValuesList.put(containerToCreate.getCode(), containerToCreate);
                        }

                        // The unload is regrouped after each good, so the counts below are final
                        // only after the last one. A count replaces any remaining quantity stored
                        // under the same product and size. Example: an order record leaves 5 of
                        // (Shirt, M) and the unload holds 3 Shirt M goods, so that key ends at 3.
                        mSessionGroupOrderValuesList = formatSessionGroupValues(mSessionUnloadValuesList);

                        for(HashMap.Entry<TripleKey, GroupItem> o : mSessionGroupOrderValuesList.entrySet()) {
                            mSessionOrderValuesList.put(
                                    new TripleKey<>(
                                            o.getValue().getProductName(),
                                            o.getValue().getSizeName()
                                    ),
                                    o.getValue().getItemsList().size()
                            );
                        }

                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);

                    }

                }

            } else if (!order.isNull("unloadId")) {

                // Without an order, every unload good becomes an Item with no isContainer test.
                // Each good needs a containerId field, or the loop ends in the catch.
                for (int i = 0; i < order.getJSONObject("unload").getJSONArray("items").length(); i++) {

                    JSONObject currentItem = order.getJSONObject("unload").getJSONArray("items").getJSONObject(i);

                    String code              = currentItem.getJSONArray("identifiers").getJSONObject(0).getString("code");
                    String id                = currentItem.getString("id");
                    String productId         = currentItem.getJSONObject("productSize").getJSONObject("product").getString("id");
                    String sizeId            = currentItem.getJSONObject("productSize").getJSONObject("size").getString("id");
                    String companyId         = currentItem.getJSONObject("company").getString("id");
                    String productName       = currentItem.getJSONObject("productSize").getJSONObject("product").getString("name");
                    String sizeName          = currentItem.getJSONObject("productSize").getJSONObject("size").getString("name");
                    int cycles               = currentItem.getInt("cycles");
                    String companyName       = currentItem.getJSONObject("company").getString("name");
                    String currentZoneName   = currentItem.getJSONObject("currentZone").getString("name");
                    String containerId       = currentItem.getString("containerId");

                    Item itemToCreate =
                            new Item(
                                    false,
                                    true,
                                    code,
                                    id,
                                    productId,
                                    sizeId,
                                    companyId,
                                    productName,
                                    sizeName,
                                    cycles,
                                    -1,
                                    companyName,
                                    currentZoneName,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    containerId
                            );

                    mSessionUnloadValuesList.put(itemToCreate.getCode(), itemToCreate);

                }

                mSessionGroupOrderValuesList = formatSessionGroupValues(mSessionUnloadValuesList);

                for(HashMap.Entry<TripleKey, GroupItem> o : mSessionGroupOrderValuesList.entrySet()) {
                    mSessionOrderValuesList.put(
                            new TripleKey<>(
                                    o.getValue().getProductName(),
                                    o.getValue().getSizeName()
                            ),
                            o.getValue().getItemsList().size()
                    );
                }

                scanFragment.updateOrderAdapter(mSessionOrderValuesList);

            } else {
                Toast.makeText(mContext, "Error: The selected delivery note doesn't have products linked to it", Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests the first 50 uncompleted delivery notes bound for the given zone, with their
     * records. Each note's reference becomes its label in the list.
     */
    public void prepareDeliveryNotesList(String zoneId) {

        System.out.println("############ZONE ID : "+zoneId);

        mGetJsonZoneItemsResponseInterface = new GetJsonResponseInterface() {

            @Override
            public void getResponsePreExecute() {

                StartWaitingDialog("Loading", "Loading deliveries list...", false);

            }

            @Override
            public void getResponseFailed(int code, String message) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, ("Connection failed : Code "+code+" / Message"+" : "+message), Toast.LENGTH_LONG).show());
            }

            @Override
            public void getResponseResult(JSONObject result) {

                StopWaitingDialog();

                System.out.println("#############NOTE RESULT : "+result);

                mOrderResponseContent = result;
                try {
                    mOrderResponseArray = mOrderResponseContent.getJSONArray("paginatedData");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The list holds the notes of this zone only, none shown chosen once the last
                // zone's note was dropped.
                mOrdersList.clear();
                if (mDeliveryNoteKey == null) {
                    orderListFragment.resetList();
                }
                if (mOrderResponseArray.length() > 0) {
                    for (int i = 0; mOrderResponseArray.length() > i; i++) {
                        try
                        {
                            String key = mOrderResponseArray.getJSONObject(i).getString("id");
                            String value = mOrderResponseArray.getJSONObject(i).getString("reference");
                            mOrdersList.put(key, value);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    orderListFragment.updateAdapter(mOrdersList);
                } else {
                    // A zone with no notes skips the note page.
                    goToNextPage();
                }

            }

            @Override
            public void getArrayResponseResult(JSONArray result) {

                System.out.println("#############NOTE RESULT ARRAY : "+result);

            }

        };

        new FetchServerDataTask(mGetJsonZoneItemsResponseInterface).execute("deliveryNotes/filter?order=asc&limit=50&offset=0&destinationZoneId=" + zoneId + "&uncompleted=true&includeRecords=true");

    }

    /*** LAUNCHERS ***/

    protected void launchContainerActivityForResult(Class c, int value) {

        Intent intent = new Intent(this, c);
        // AddContainerActivity looks for the DELIVERY_EXPRESS extra, whatever class c is, and
        // value becomes the request code.
        intent.putExtra("DELIVERY_EXPRESS", "DELIVERY_EXPRESS");

        startActivityForResult(intent, value);

    }

    /**
     * Opens the locate screen for one tag code, passing the key's first two parts as the product
     * and size values.
     */
    private void launchLocateActivityWithTargetItem(Class c, String targetKey, TripleKey targetProductKey) {

        Intent intent = new Intent(this, c);
        intent.putExtra("TARGET_KEY", targetKey);
        intent.putExtra("TARGET_PRODUCT_VALUE", targetProductKey.getKey1());
        intent.putExtra("TARGET_SIZE_VALUE", targetProductKey.getKey2());
        startActivity(intent);

    }

    /**
     * Opens the locate screen for a product and size by id, plus the values from the key's first
     * two parts.
     */
    private void launchLocateActivityWithTargetGroup(Class c, TripleKey targetKey, String targetProductId, int targetSizeId) {
        Intent intent = new Intent(this, c);
        intent.putExtra("TARGET_PRODUCT_ID", targetProductId);
        intent.putExtra("TARGET_SIZE_ID", targetSizeId);
        intent.putExtra("TARGET_PRODUCT_VALUE", targetKey.getKey1());
        intent.putExtra("TARGET_SIZE_VALUE", targetKey.getKey2());
        startActivity(intent);
    }

    /**
     * The group goes in as an extra. The screen is started under FILTER_TARGETS, so its list of
     * codes to drop returns to onActivityResult.
     */
    protected void launchLocateActivityWithTargetsArray(Class c, GroupItem groupToAdd, String clickType) {

        Intent intent = new Intent(this, c);
        intent.putExtra("TARGET_GROUP", groupToAdd);
        intent.putExtra("TARGET_TYPE", clickType);
        startActivityForResult(intent, FILTER_TARGETS);

    }

    /**
     * Handles bulk reads on the UI thread, and acts only on the RFID type. A new code becomes a
     * placeholder Item with no product data and is added to both the union and the to-identify
     * map. Codes already in the union are ignored, so a tag read again adds nothing.
     */
    @Override
    public void updateView(String updateType, Object eventData) {
        runOnUiThread(() -> {
            switch (updateType) {

                case "RFID" :

                    ArrayList<String> ECsFromEvent =(ArrayList)eventData;
                    System.out.println("-----------------SIZE data : "+ECsFromEvent.size());
                    for (String EC : ECsFromEvent ) {
                        if (!mSessionValuesList.containsKey(EC)) {
                            Item identifyingItem = new Item(false, false, EC,null, null, null, null, null, null, -1, 0, null, null, null, null, null, null, null, null);
                            mSessionValuesList.put(EC, identifyingItem);
                            mSessionValuesListToIdentify.put(EC, identifyingItem);
                        }
                    }

                    scanFragment.updateCounter(mSessionValuesList.size());
                    System.out.println("@@@@@@@@@@@@@@@@@@VALUES LIST SIZE : "+mSessionValuesList.size());

                    if (mDeliveryNoteKey != null) {
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                    }
                    // Ask the server for the details of the codes still to identify, at once from 30 codes, else after a delay
                    if (mDoFetchServerData == true) {
                        Timer launchInterrogation = new Timer();
                        // At 30 or more pending codes, a snapshot is sent at once; below that,
                        // each event arms a new 2000 ms timer. Example: an event brings 12 new
                        // codes and arms a timer, then a second brings 20 more, so all 32 pending
                        // codes are sent at once. The first timer later sends whatever is still
                        // pending when it fires.
                        if (mSessionValuesListToIdentify.size() >= 30) {
                            HashMap<String, Item> localValuesListClearedAtLaunch = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                            interrogate(localValuesListClearedAtLaunch);
                            // On this path the timer was never scheduled, and it is only released.
                            launchInterrogation.cancel();
                        } else {
                            TimerTask localQueueTask = new TimerTask() {
                                @Override
                                public void run() {

                                    runOnUiThread(() -> {
                                        HashMap<String, Item> localValuesListCloned = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                                        interrogate(localValuesListCloned);
                                    });

                                    launchInterrogation.cancel();

                                }
                            };
                            // TimerTask.run executes on the Timer's own background thread, so in
                            // this path the snapshot and interrogate are posted to the UI thread.
                            launchInterrogation.schedule(localQueueTask, 2000);
                        }
                    }

                    break;

            }
        });

    }

    /**
     * Posts the snapshot's codes to items/content with details set to default and one code object
     * per identifier. The answer is turned into Items and Containers keyed by tag code, then
     * merged into the session. Callers pass a clone, so reads made during the request do not
     * change what was asked.
     */
    public void interrogate(HashMap<String, Item> mSessionValuesListToIdentifyCloned) {

        HashMap<String, Object> mAllValuesList = new HashMap<String, Object>();

        mAPIListener =
                updatedList -> {
                    // A null answer skips parsing, but the merge still runs over an empty map, so
                    // the lists are only redrawn.
                    if (updatedList != null) {
                        try {

                            System.out.println("############ UPDATED LIST : "+String.valueOf(updatedList));

                            if (updatedList.getJSONArray("items").length() > 0) {
                                for (int i = 0; i < updatedList.getJSONArray("items").length(); i++) {
                                    JSONObject currentItem = updatedList.getJSONArray("items").getJSONObject(i);
                                    String code = currentItem.getJSONArray("identifiers").getJSONObject(0).getString("code");
                                    String id = currentItem.getString("id");
                                    String productId = currentItem.getJSONObject("productSize").getJSONObject("product").getString("id");
                                    String sizeId = currentItem.getJSONObject("productSize").getJSONObject("size").getString("id");
                                    // A missing companyId becomes an empty string, with Unknown as
                                    // the company name.
                                    String companyId = currentItem.optString("companyId", "");
                                    String companyName = (currentItem.isNull("companyId")) ? "Unknown" : currentItem.getJSONObject("company").getString("name");
                                    String productName = currentItem.getJSONObject("productSize").getJSONObject("product").getString("name");
                                    String sizeName = currentItem.getJSONObject("productSize").getJSONObject("size").getString("name");
                                    int cycles = currentItem.getInt("cycles");
                                    String currentZone = currentItem.getString("currentZoneId");
                                    String createdAt = currentItem.getString("createdAt");
                                    String lastMoveTime = currentItem.getString("lastMoveTime");
                                    // The zone stored is the raw currentZoneId, not a name.
                                    Item item = new Item(false, true, code, id, productId, sizeId, companyId, productName, sizeName, cycles, 0, companyName, currentZone, null, null, null, createdAt, lastMoveTime, null);
                                    mAllValuesList.put(code, item);
                                }
                            }

                            if (updatedList.getJSONArray("containers").length() > 0) {
                                for (int i = 0; i < updatedList.getJSONArray("containers").length(); i++) {
                                    JSONObject currentContainer = updatedList.getJSONArray("containers").getJSONObject(i);
                                    String code = currentContainer.getJSONArray("identifiers").getJSONObject(0).getString("code");
                                    // A container cleared from the session meanwhile is not added
                                    // back, nor is its content.
                                    if (!mSessionValuesList.containsKey(code)) {
                                        continue;
                                    }
                                    String id = currentContainer.getString("id");
                                    String productId = currentContainer.getJSONObject("productSize").getJSONObject("product").getString("id");
                                    String sizeId = currentContainer.getJSONObject("productSize").getJSONObject("size").getString("id");
                                    String companyId = currentContainer.optString("companyId", "");
                                    String companyName = (currentContainer.isNull("companyId")) ? "Unknown" : currentContainer.getJSONObject("company").getString("name");
                                    String productName = currentContainer.getJSONObject("productSize").getJSONObject("product").getString("name");
                                    String sizeName = currentContainer.getJSONObject("productSize").getJSONObject("size").getString("name");
                                    int cycles = currentContainer.getInt("cycles");
                                    String currentZone = currentContainer.getString("currentZoneId");
                                    String createdAt = currentContainer.getString("createdAt");
                                    String lastMoveTime = currentContainer.getString("lastMoveTime");
                                    Container container = new Container(false, true, code, id, productId, sizeId, companyId, productName, sizeName, cycles, 0, companyName, currentZone, null, null, null, createdAt, lastMoveTime, null);
                                    ArrayList<Item> containerContent = new ArrayList<Item>();
                                    for (int j = 0; j < currentContainer.getJSONArray("content").length(); j++) {
                                        JSONObject currentItem = currentContainer.getJSONArray("content").getJSONObject(j);
                                        String codeContent = currentItem.getJSONArray("identifiers").getJSONObject(0).getString("code");
                                        String idContent = currentItem.getString("id");
                                        String productIdContent = currentItem.getJSONObject("productSize").getJSONObject("product").getString("id");
                                        String sizeIdContent = currentItem.getJSONObject("productSize").getJSONObject("size").getString("id");
                                        String companyIdContent = currentItem.optString("companyId", "");
                                        String companyNameContent = (currentItem.isNull("companyId")) ? "Unknown" : currentItem.getJSONObject("company").getString("name");
                                        String productNameContent = currentItem.getJSONObject("productSize").getJSONObject("product").getString("name");
                                        String sizeNameContent = currentItem.getJSONObject("productSize").getJSONObject("size").getString("name");
                                        int cyclesContent = currentItem.getInt("cycles");
                                        String currentZoneContent = currentItem.getString("currentZoneId");
                                        String createdAtContent = currentItem.getString("createdAt");
                                        String lastMoveTimeContent = currentItem.getString("lastMoveTime");
                                        // Content goods record the container's id as their
                                        // container, and they join mAllValuesList beside the
                                        // container itself.
                                        Item item = new Item(false, true, codeContent, idContent, productIdContent, sizeIdContent, companyIdContent, productNameContent, sizeNameContent, cyclesContent, 0, companyNameContent, currentZoneContent, null, null, null, createdAtContent, lastMoveTimeContent, id);
                                        containerContent.add(item);
                                        mAllValuesList.put(codeContent, item);
                                    }
                                    mAllValuesList.put(code, container);
                                }
                            }

                            if (updatedList.getJSONArray("unknownCodes").length() > 0) {
                                for (int i = 0; i < updatedList.getJSONArray("unknownCodes").length(); i++) {
                                    String code = updatedList.getJSONArray("unknownCodes").getString(i);
                                    // Codes the server does not know get Unknown as product, size
                                    // and company names and -1 cycles; the no-note rule files them
                                    // as anomalies.
                                    Item item = new Item(false, true, code, null, null, null, null, "Unknown", "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
                                    mAllValuesList.put(code, item);
                                }
                            }

                            if (updatedList.getJSONArray("unknownObjects").length() > 0) {
                                for (int i = 0; i < updatedList.getJSONArray("unknownObjects").length(); i++) {
                                    String id = updatedList.getJSONArray("unknownObjects").getJSONObject(i).getString("id");
                                    String code = updatedList.getJSONArray("unknownObjects").getJSONObject(i).getString("code");
                                    // These objects keep their server id but are otherwise marked
                                    // Unknown, like the codes above.
                                    Item item = new Item(false, true, code, id, null, null, null, "Unknown", "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
                                    mAllValuesList.put(code, item);
                                }
                            }

                        } catch (JSONException e) {
                            // A parse error keeps the goods read before it, and the merge below
                            // still runs on them.
                            e.printStackTrace();
                        }
                    }

                    for (Map.Entry<String, Object> entry : mAllValuesList.entrySet()) {

                        // Each answered code leaves the pending map even when it is skipped below,
                        // so it is not asked for again.
                        mSessionValuesListToIdentify.remove(entry.getKey());
                        // A code asked for but cleared from the session meanwhile is not added
                        // back. A container's content, never asked for, comes in with it.
                        if (mSessionValuesListToIdentifyCloned.containsKey(entry.getKey()) && !mSessionValuesList.containsKey(entry.getKey())) {
                            continue;
                        }

                        if (!(entry.getValue() instanceof Zone)) {

                            // The exact class test keeps this branch for plain Item objects;
                            // instanceof alone would also accept subclasses of Item.
                            if (entry.getValue() instanceof Item && entry.getValue().getClass().equals(Item.class)) {
                                Item itemEntry = (Item) entry.getValue();
                                mSessionValuesList.put(entry.getKey(), entry.getValue());
                                // With a note and mJSONOrder null, a good is valid only if its
                                // product and size are expected and its code is in the unload
                                // list. With mJSONOrder set, an expected product and size are
                                // enough. Example: a note expecting (Shirt, M) makes a Shirt M
                                // good valid and a Cap L good an anomaly.
                                if (mDeliveryNoteKey != null) {
                                    System.out.println("@@@@@@@@@@@@@@@ ORDER : "+mJSONOrder);
                                    if (mJSONOrder == null) {
                                        if ((mSessionOrderValuesList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName())) != null) && mSessionUnloadValuesList.containsKey(itemEntry.getCode())) {
                                            mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                        } else {
                                            mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                        }
                                    }
                                    else {
                                        if (mSessionOrderValuesList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName())) == null) {
                                            mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                        } else {
                                            mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                        }
                                    }
                                } else {
                                    // Without a note, only goods that are Unknown for both product
                                    // and size are anomalies.
                                    if (itemEntry.getProductName().equals("Unknown") && itemEntry.getSizeName().equals("Unknown")) {
                                        mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                    } else {
                                        mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                    }
                                }
                            }
                            // Containers follow the same rules as plain items above.
                            if (entry.getValue() instanceof Container) {
                                Container containerEntry = (Container) entry.getValue();
                                mSessionValuesList.put(entry.getKey(), entry.getValue());
                                if (mDeliveryNoteKey != null) {
                                    System.out.println("@@@@@@@@@@@@@@@ ORDER : "+mJSONOrder);
                                    if (mJSONOrder == null) {
                                        if ((mSessionOrderValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName())) != null) && mSessionUnloadValuesList.containsKey(containerEntry.getCode())) {
                                            mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                        } else {
                                            mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                        }
                                    }
                                    else {
                                        if (mSessionOrderValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName())) == null) {
                                            mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                        } else {
                                            mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                        }
                                    }
                                } else {
                                    if (containerEntry.getProductName().equals("Unknown") && containerEntry.getSizeName().equals("Unknown")) {
                                        mSessionValuesAnomalyList.put(entry.getKey(), entry.getValue());
                                    } else {
                                        mSessionValuesValidList.put(entry.getKey(), entry.getValue());
                                    }
                                }
                            }

                        } else {
                            // A Zone in the answer drops that code from the session.
                            mSessionValuesList.remove(entry.getKey());
                        }
                    }

                    mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                    // Anomalies are grouped here with formatSessionGroupValues, which leaves out
                    // unnamed entries and sorts. Elsewhere they are grouped with
                    // formatSessionGroupValuesAnomaly.
                    mSessionGroupValuesAnomalyList = formatSessionGroupValues(mSessionValuesAnomalyList);

                    scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                    scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);

                    if (mDeliveryNoteKey != null) {
                        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
                        scanFragment.updateCounter(mSessionValuesList.size());
                    } else {
                        scanFragment.updateCounter(mSessionValuesList.size());
                    }

        };

        String payload = new String();
        JSONObject payloadJSON = new JSONObject();
        JSONArray payloadContent = new JSONArray();

        try {

            // One entry is added per snapshot code. An empty snapshot still sends a request, with
            // an empty identifiers array.
            for (Map.Entry<String, Item> entry : mSessionValuesListToIdentifyCloned.entrySet()) {
                JSONObject containerCode = new JSONObject();
                containerCode.put("code", entry.getValue().getCode());
                payloadContent.put(containerCode);
            }

            payloadJSON.put("details", "default");
            payloadJSON.put("identifiers", payloadContent);

            payload = payloadJSON.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request goes out with a SimpleAPIRequestListener wrapping this activity, and
        // mAPIListener gets the answer.
        API.getScanData(new SimpleAPIRequestListener(this), payload, mAPIListener, "items/content");

    }

    @Override
    public void updateViewWithRssi(HashMap<String, Integer> eventData) {

    }

    @Override
    public void updateMapView(HashMap<String, Item> model) {

    }

    /**
     * A single read on the zone page looks up the tag code through zones/{code}/byCode. The answer
     * becomes the destination zone, and the pager moves to the note page; a failed lookup shows
     * nothing.
     */
    @Override
    public void updateSingleView(String eventData) {

        mGetJsonResponseInterface = new GetJsonResponseInterface() {

            @Override
            public void getResponsePreExecute() {

            }

            @Override
            public void getResponseFailed(int code, String message) {

            }

            @Override
            public void getResponseResult(JSONObject result) {

                try {
                    // The zone id arrives as a number and is kept as a string, the form used in
                    // request paths. Another zone drops the delivery note chosen for the last one.
                    mDeliveryNoteKey = Integer.toString(result.getInt("id")).equals(mDestinationZoneKey) ? mDeliveryNoteKey : null;
                    mDestinationZoneKey = Integer.toString(result.getInt("id"));
                    mDestinationZoneValue = result.getString("name");
                    // The id and name pair stored by setDestinationZone, as strings.
                    String[] device = {Integer.toString(result.getInt("id")), result.getString("name")};
                    setDestinationZone(device);
                    runOnUiThread(() -> runOnUiThread(() -> Toast.makeText(mContext, mDestinationZoneValue, Toast.LENGTH_LONG).show()));
                    goToNextPage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void getArrayResponseResult(JSONArray result) {

            }
        };

        API.fetchServerData(mGetJsonResponseInterface, "zones/"+eventData+"/byCode");

    }

    /**
     * Groups identified goods by product and size name and returns them in TripleKey's natural
     * sort order. Entries with a null product or size name, such as placeholders still being
     * identified, are left out. Example: Shirt M under codes A and B, Cap L under C, and a
     * placeholder D give a (Shirt, M) group of 2 and a (Cap, L) group of 1.
     */
    public HashMap<TripleKey, GroupItem> formatSessionGroupValues(HashMap<String, Object> sessionValues) {

        // The input is cloned first, so the loop walks a fixed snapshot.
        HashMap<String, Object> clonedSessionValues = (HashMap<String, Object>) sessionValues.clone();
        HashMap<TripleKey, GroupItem> newSessionGroupValuesList = new HashMap<TripleKey, GroupItem>();

        for (Map.Entry<String, Object> entry : clonedSessionValues.entrySet()) {

            if (entry.getValue() instanceof Item && entry.getValue().getClass().equals(Item.class)) {
                Item itemEntry = (Item) entry.getValue();
                if (itemEntry.getProductName() != null && itemEntry.getSizeName() != null) {

                    // The identity test matches names set from the Unknown literal, such as those
                    // interrogate builds, and that group carries no product, size or company id. A
                    // name equal to Unknown but built elsewhere goes through the branches below:
                    // it joins an existing Unknown group, or else starts one with the ids of its
                    // first good.
                    if (itemEntry.getProductName() == "Unknown" && itemEntry.getSizeName() == "Unknown") {
                        if (newSessionGroupValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {
                            GroupItem groupToUpdate = newSessionGroupValuesList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()));
                            groupToUpdate.add(entry.getValue());
                        } else {
                            ArrayList<Object> newItemsList = new ArrayList<Object>();
                            newItemsList.add(entry.getValue());
                            GroupItem newGroup = new GroupItem(null, null, null, itemEntry.getProductName(), itemEntry.getSizeName(), itemEntry.getCompanyName(), -1, newItemsList);
                            newSessionGroupValuesList.put(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()), newGroup);
                        }
                    } else if (newSessionGroupValuesList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName())) != null) {
                        GroupItem groupToUpdate = newSessionGroupValuesList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()));
                        groupToUpdate.add(entry.getValue());
                    } else {
                        ArrayList<Object> newItemsList = new ArrayList<Object>();
                        newItemsList.add(entry.getValue());
                        // A new group takes its ids and company from the first good found; later
                        // goods are only appended.
                        GroupItem newGroup = new GroupItem(itemEntry.getProductId(), itemEntry.getSizeId(), itemEntry.getCompanyId(), itemEntry.getProductName(), itemEntry.getSizeName(), itemEntry.getCompanyName(), -1, newItemsList);
                        newSessionGroupValuesList.put(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()), newGroup);
                    }

                }
            }

            if (entry.getValue() instanceof Container) {
                Container containerEntry = (Container) entry.getValue();
                if (containerEntry.getProductName() != null && containerEntry.getSizeName() != null) {

                    if (containerEntry.getProductName() == "Unknown" && containerEntry.getSizeName() == "Unknown") {
                        if (newSessionGroupValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {
                            GroupItem groupToUpdate = newSessionGroupValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()));
                            groupToUpdate.add(entry.getValue());
                        } else {
                            ArrayList<Object> newItemsList = new ArrayList<Object>();
                            newItemsList.add(entry.getValue());
                            GroupItem newGroup = new GroupItem(null, null, null, containerEntry.getProductName(), containerEntry.getSizeName(), containerEntry.getCompanyName(), -1, newItemsList);
                            newSessionGroupValuesList.put(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()), newGroup);
                        }
                    } else if (newSessionGroupValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName())) != null) {
                        GroupItem groupToUpdate = newSessionGroupValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()));
                        groupToUpdate.add(entry.getValue());
                    } else {
                        ArrayList<Object> newItemsList = new ArrayList<Object>();
                        newItemsList.add(entry.getValue());
                        GroupItem newGroup = new GroupItem(containerEntry.getProductId(), containerEntry.getSizeId(), containerEntry.getCompanyId(), containerEntry.getProductName(), containerEntry.getSizeName(), containerEntry.getCompanyName(), -1, newItemsList);
                        newSessionGroupValuesList.put(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()), newGroup);
                    } // Unknown products && sizes

                } // NotNull product && size
            } // Container instance
        } // HashMap entry

        // Arrays.sort needs TripleKey to be Comparable. The LinkedHashMap keeps the sorted order
        // while still being a HashMap for callers.
        Set<TripleKey> set = newSessionGroupValuesList.keySet();
        TripleKey[] arrayTK = new TripleKey[set.size()];
        set.toArray(arrayTK);
        Arrays.sort(arrayTK);
        HashMap<TripleKey, GroupItem> groupValuesListSorted = new LinkedHashMap<>();
        for (TripleKey tk : arrayTK) {
            groupValuesListSorted.put(tk, newSessionGroupValuesList.get(tk));
        }

        return groupValuesListSorted;

    }

    /**
     * Groups anomalies by product and size name like formatSessionGroupValues, but it does not
     * skip null names, treat Unknown specially or sort. The groups come back in hash order.
     */
    protected HashMap<TripleKey, GroupItem> formatSessionGroupValuesAnomaly(HashMap<String, Object> sessionValues) {

        HashMap<String, Object> clonedSessionValues = (HashMap<String, Object>) sessionValues.clone();
        HashMap<TripleKey, GroupItem> newSessionGroupValuesAnomalyList = new HashMap<TripleKey, GroupItem>();

        for (Map.Entry<String, Object> entry : clonedSessionValues.entrySet()) {

            if (entry.getValue() instanceof Item && entry.getValue().getClass().equals(Item.class)) {
                Item itemEntry = (Item) entry.getValue();
                if (newSessionGroupValuesAnomalyList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName())) != null) {
                    GroupItem groupToUpdate = newSessionGroupValuesAnomalyList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()));
                    groupToUpdate.add(entry.getValue());
                } else {
                    ArrayList<Object> newItemsList = new ArrayList<Object>();
                    newItemsList.add(entry.getValue());
                    GroupItem newGroup = new GroupItem(itemEntry.getProductId(), itemEntry.getSizeId(), itemEntry.getCompanyId(), itemEntry.getProductName(), itemEntry.getSizeName(), itemEntry.getCompanyName(), -1, newItemsList);
                    newSessionGroupValuesAnomalyList.put(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()), newGroup);
                }
            }

            if (entry.getValue() instanceof Container) {
                Container containerEntry = (Container) entry.getValue();
                if (newSessionGroupValuesAnomalyList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName())) != null) {
                    GroupItem groupToUpdate = newSessionGroupValuesAnomalyList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()));
                    groupToUpdate.add(entry.getValue());
                } else {
                    ArrayList<Object> newItemsList = new ArrayList<Object>();
                    newItemsList.add(entry.getValue());
                    GroupItem newGroup = new GroupItem(containerEntry.getProductId(), containerEntry.getSizeId(), containerEntry.getCompanyId(), containerEntry.getProductName(), containerEntry.getSizeName(), containerEntry.getCompanyName(), -1, newItemsList);
                    newSessionGroupValuesAnomalyList.put(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()), newGroup);
                }
            }
        }

        return newSessionGroupValuesAnomalyList;

    }

    /**
     * Returns a copy of the counts without zero entries; negative counts stay, and the input is
     * not changed. Example: A 3, B 0 and C -1 give A 3 and C -1.
     */
    public HashMap<TripleKey, Integer> clearSessionOrderValues(HashMap<TripleKey, Integer> sessionOrderValues) {
        HashMap<TripleKey, Integer> clonedSessionOrderValues = (HashMap<TripleKey, Integer>) sessionOrderValues.clone();
        HashMap<TripleKey, Integer> newSessionOrderValues = new HashMap<TripleKey, Integer>();

        for(HashMap.Entry<TripleKey, Integer> o : clonedSessionOrderValues.entrySet()){
            if (o.getValue() != 0) {
                newSessionOrderValues.put(o.getKey(), o.getValue());
            }
        }

        return newSessionOrderValues;

    }

    /**
     * Asks for confirmation, then posts every code of the union to zones/{zone}/loads, with the
     * note id when one is chosen. That includes codes not yet identified and anomalies. A 2xx
     * reply shows a success dialog that finishes the activity after 3000 ms unless it was closed
     * first; other replies show nothing.
     */
    public void sendPayload() {

        // The no-argument Handler binds to the calling thread's looper, so the delayed close runs
        // on that thread.
        Handler sendHandler = new Handler();

        // For confirmation dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        // For response dialog box
        AlertDialog.Builder response = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        response.setTitle(R.string.response)
                .setMessage(R.string.load_ok)
                .setCancelable(true);
        AlertDialog alertDialog3 = response.create();


        mPostRequestListener = new PostRequestListener() {

            @Override
            public void onPostRequestStarted() {

            }

            @Override
            public void onPostRequestEnded(int responseCode) {

                if (responseCode >= 200 && responseCode < 300) {

                    alertDialog3.show();

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (alertDialog3.isShowing()) {
                                alertDialog3.dismiss();
                                finish();
                            }
                        }
                    };

                    // When dialog closed programmatically, cancel auto close handler
                    alertDialog3.setOnDismissListener(dialogInterface -> sendHandler.removeCallbacks(runnable));

                    sendHandler.postDelayed(runnable, 3000);

                }

            }

        };


        // Ask for confirmation before sending the load
        builder.setTitle(R.string.confirmation)
                .setMessage(getResources().getString(R.string.confirm_load))
                .setPositiveButton(R.string.yes, (dialog, which) -> {

                    JSONObject payload = new JSONObject();

                    try {

                        JSONArray itemsArray = new JSONArray();

                        for (Map.Entry<String, Object> o : mSessionValuesList.entrySet()) {
                            JSONObject code = new JSONObject();
                            // A value matching both type tests writes the same code key twice,
                            // which leaves one entry. A value matching neither sends an empty
                            // object.
                            if (o.getValue() instanceof Item) {
                                code.put("code", ((Item)o.getValue()).getCode());
                            }
                            if (o.getValue() instanceof Container) {
                                code.put("code", ((Container)o.getValue()).getCode());
                            }
                            itemsArray.put(code);
                        }
                        if (mDeliveryNoteKey != null) {
                            payload.put("deliveryNoteId", mDeliveryNoteKey);
                        }
                        payload.put("items", itemsArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    System.out.println("#############PAYLOAD : "+payload);
                    API.sendPayload(payload, "zones/"+mDestinationZoneKey+"/loads", mPostRequestListener);

                })

                .setNegativeButton(R.string.no, (dialog, which) -> {
                })

                .show();
    }

    /**
     * Works out each order record's new delivered quantity from the valid groups. On confirmation
     * it posts the load, with orderId and, when set, deliveryNoteId, to the same loads endpoint as
     * sendPayload. A 2xx reply shows a success dialog that finishes the activity after 3000 ms;
     * other codes show an error toast.
     */
    public void sendOrderPayload(JSONObject orderPayload) {

        Handler sendHandler = new Handler();

        HashMap<String, JSONObject> mOrderRecordsToUpdate = new HashMap<String, JSONObject>();

        // For confirmation dialog box
        AlertDialog.Builder confirmation = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        // For response dialog box
        AlertDialog.Builder response = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        response.setTitle(R.string.response)
                .setMessage(R.string.load_order_ok)
                .setCancelable(true);
        AlertDialog alertDialog4 = response.create();

        /**
         *  Prepare order record update payload
         */
        try {

            System.out.println("LoadActivity//sendOrderPayload, order json : "+orderPayload);


            // Here the records are read from orderRecords at the top level of the given JSON.
            JSONArray orderRecordsArray = orderPayload.getJSONArray("orderRecords");

            for (int i = 0; i < orderRecordsArray.length(); i++) {

                int quantityDelivered = 0;

                // A group matches a record when its product name equals the record's product name
                // and its size name maps to the record's size id. Example: a (Shirt, M) group of
                // 4, a size map holding 7 for M, and a Shirt record of size 7 with 2 delivered
                // give a new quantityDelivered of 6.
                for (Map.Entry<TripleKey, GroupItem> o : mSessionGroupValuesList.entrySet()) {

                    // If several sizes share a name, the last one iterated wins. If none matches,
                    // mSizeId keeps the value from an earlier group.
                    for (Map.Entry<String, String> s : mSizesListValues.entrySet()) {
                        if (o.getKey().getKey2().equals(s.getValue())) {
                            mSizeId = s.getKey();
                        }
                    }

                    if (
                            o.getKey().getKey1().equals(orderRecordsArray.getJSONObject(i).getJSONObject("product").getString("name")) &&
                                    mSizeId.equals(orderRecordsArray.getJSONObject(i).getJSONObject("size").getString("id"))
                    ) {
                        // A later matching group replaces this count instead of adding to it.
                        quantityDelivered = o.getValue().getItemsList().size();
                    }

                }

                if (quantityDelivered > 0) {
                    JSONObject quantities = new JSONObject();
                    String id = orderRecordsArray.getJSONObject(i).getJSONObject("orderRecord").getString("id");
                    int quantityOrdered = orderRecordsArray.getJSONObject(i).getJSONObject("orderRecord").getInt("quantityOrdered");
                    int quantityPrepared = orderRecordsArray.getJSONObject(i).getJSONObject("orderRecord").getInt("quantityPrepared");
                    int newQuantityDelivered = orderRecordsArray.getJSONObject(i).getJSONObject("orderRecord").getInt("quantityDelivered") + quantityDelivered;

                    quantities.put("quantityOrdered", quantityOrdered);
                    quantities.put("quantityPrepared", quantityPrepared);
                    quantities.put("quantityDelivered", newQuantityDelivered);

                    mOrderRecordsToUpdate.put(id, quantities);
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

        mPostRequestListener = new PostRequestListener() {

            @Override
            public void onPostRequestStarted() {

            }

            @Override
            public void onPostRequestEnded(int responseCode) {

                if (responseCode >= 200 && responseCode < 300) {

                    alertDialog4.show();

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (alertDialog4.isShowing()) {
                                alertDialog4.dismiss();
                                finish();
                            }
                        }
                    };

                    // When dialog closed programmatically, cancel auto close handler
                    alertDialog4.setOnDismissListener(dialogInterface -> sendHandler.removeCallbacks(runnable));

                    sendHandler.postDelayed(runnable, 3000);

                } else {
                    runOnUiThread(() -> Toast.makeText(mContext, "An unknown error has occurred", Toast.LENGTH_LONG).show());
                }

            }

        };

        // Ask for confirmation before sending the order load
        confirmation.setTitle(R.string.confirmation)
                .setMessage(R.string.confirm_load_order)
                .setPositiveButton(R.string.yes, (dialog, which) -> {

                    JSONObject payload = new JSONObject();

                    try {

                        JSONArray itemsArray = new JSONArray();

                        for (Map.Entry<String, Object> o : mSessionValuesList.entrySet()) {

                            if (o.getValue() instanceof Item) {
                                JSONObject code = new JSONObject();
                                code.put("code", ((Item)o.getValue()).getCode());
                                itemsArray.put(code);
                            }
                            if (o.getValue() instanceof  Container) {
                                JSONObject code = new JSONObject();
                                code.put("code", ((Container)o.getValue()).getCode());
                                itemsArray.put(code);
                            }

                        }

                        if (mDeliveryNoteKey != null) {
                            payload.put("deliveryNoteId", mDeliveryNoteKey);
                        }
                        payload.put("items", itemsArray);
                        // The order id comes from the id field of the JSON passed in, which
                        // OnButtonSendClick takes from getJSONOrder.
                        payload.put("orderId", orderPayload.get("id"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    API.sendPayload(payload, "zones/"+mDestinationZoneKey+"/loads", mPostRequestListener);

                })

                .setNegativeButton(R.string.no, (dialog, which) -> {
                })

                .show();

    }

    /*** GETTERS SETTERS ***/

    public String[] getDestinationZone() {
        return mDestinationZone;
    }

    public void setDestinationZone(String[] mDestinationZone) {
        this.mDestinationZone = mDestinationZone;
    }

    public String getDestinationZoneKey() {
        return mDestinationZoneKey;
    }

    public void setDestinationZoneKey(String mDestinationZoneKey) {
        this.mDestinationZoneKey = mDestinationZoneKey;
    }

    public String getDestinationZoneValue() {
        return mDestinationZoneValue;
    }

    public void setDestinationZoneValue(String mDestinationZoneValue) {
        this.mDestinationZoneValue = mDestinationZoneValue;
    }

    /**
     * Backed by mDeliveryNotes.
     */
    public String[] getOrder() {
        return mDeliveryNotes;
    }

    public void setOrder(String[] mOrder) {
        this.mDeliveryNotes = mOrder;
    }

    public JSONObject getJSONOrder() { return mJSONOrder; }

    public void setJSONOrder(JSONObject orderJSON) { mJSONOrder = orderJSON; }

    /**
     * Only the destination zone pair is taken from the activity information.
     */
    @Override
    public void updateActivityInformation(SuperEBActivityInformation activityInformation) {

        mDestinationZone = activityInformation.getToZone();

    }

    /**
     * ViewPager clamps the index to the adapter's range, so on the last page this stays put.
     */
    public void goToNextPage(){

        vpPager.setCurrentItem(vpPager.getCurrentItem()+1);

    }

    /**
     * Page 0 has no previous page, so the activity finishes.
     */
    public void goToPreviousPage(){

        if (vpPager.getCurrentItem() != 0) {
            vpPager.setCurrentItem(vpPager.getCurrentItem()-1);
        } else {
            finish();
        }

    }

    /**
     * Jumps to index 3, the same target OnConfirmClick uses when a note is chosen.
     */
    public void goToLastPage() {
        vpPager.setCurrentItem(3);
    }

}

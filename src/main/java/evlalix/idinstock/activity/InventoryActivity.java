/*
 * Runs a two-page zone inventory on an RFID reader. The first page lists zones from the server,
 * and the second records tag codes once a zone is chosen. Each new code goes into the full session
 * map as a placeholder and into a queue that is sent for identification once it holds at least 30
 * codes, or by InterrogationTask after two seconds without reads. Answers become Item and
 * Container objects, filed as valid when their zone matches the chosen one or as anomalies
 * otherwise, and are struck from the zone's missing list. Every change regroups the maps by
 * product and size for ScanFragment, and sending posts all session codes after a confirmation.
 */
package evlalix.idinstock.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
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
import evlalix.idinstock.api.FetchServerDataTask;
import evlalix.idinstock.api.GetAllTask;
import evlalix.idinstock.fragment.ObjectSelectionListFragment;
import evlalix.idinstock.fragment.ScanFragment;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.StatusMonitor;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.Zone;
import evlalix.idinstock.utility.adapters.InventoryPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session maps are keyed by tag code and hold Item or Container values. Each grouped map is
 * rebuilt from its flat map by one of the format methods after a change, so an edit to a flat map
 * reaches the screen only once the matching format call and ScanFragment update call have run.
 */
public class InventoryActivity extends SuperEBActivity {

    /**
     * Request code passed by launchLocateActivityWithTargetsArray and matched in onActivityResult,
     * so only results from the locate screen started there are applied to the session lists.
     */
    static final int FILTER_TARGETS = 1;

    public static String TAG = "InventoryActivity";

    private FragmentPagerAdapter adapterViewPager;
    private ViewPager vpPager;

    private ObjectSelectionListFragment objectSelectionListFragment;
    private ScanFragment scanFragment;

    private SelectFragmentsListener mSelectInventoryZoneInListListener;
    private ScanFragmentListener mScanFragmentListener;
    private DetailedListAdapterListener mDetailedListAdapterListener;

    private GroupedCompanyListAdapterListener mGroupedListAdapterListener;
    private GroupedCompanyListAdapterListener mOrderListAdapterListener;
    private GroupedCompanyListAdapterListener mAnomalyListAdapterListener;
    private GroupedCompanyListAdapterListener mMissingListAdapterListener;
    private ContainerListAdapterListener mContainerListAdapterListener;

    private GetResponseInterface mGetResponseZonesInterface;
    private GetJsonResponseInterface mGetJsonMissingItemsResponseInterface;
    private PostRequestListener mPostRequestListener;

    private Context mContext;
    private String mInventoryZoneKey = null;
    private String mInventoryZoneValue = null;
    private String[] mCurrentZone;

    /**
     * Package-private so InterrogationTask can read and clone it. It holds codes read but not yet
     * answered. A code leaves it only when it appears in a server answer, so a code the server
     * never returns stays queued and is sent again with the next batch.
     */
    HashMap<String, Object> mSessionValuesListToIdentify;
    /**
     * Grouped form of the valid list, produced by formatSessionGroupValues and keyed by product
     * and size, with a separate key for each container.
     */
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesList;
    /**
     * Every code read in this session, whether identified, anomalous or still a placeholder. Its
     * size is the counter shown by ScanFragment, and its values are what sendPayload posts.
     */
    private HashMap<String, Object> mSessionValuesList;
    /**
     * Identified objects whose currentZone equals mInventoryZoneKey.
     */
    private HashMap<String, Object> mSessionValuesValidList;
    /**
     * Identified objects whose currentZone is null or differs from the chosen zone. This includes
     * codes the server reports as unknown, since those are built with a null zone.
     */
    private HashMap<String, Object> mSessionValuesAnomalyList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesAnomalyList;
    /**
     * Items the server lists for the chosen zone, minus codes already scanned. It shrinks as
     * identifications arrive and grows when valid codes are removed from the scan lists while a
     * snapshot exists.
     */
    private HashMap<String, Object> mSessionValuesMissingList;
    /**
     * Copy of the fetched missing items taken before scanned codes are struck off. Its size also
     * gates whether removed valid codes are put back into the missing list.
     */
    private HashMap<String, Object> mSessionInitialValuesMissingList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesMissingList;
    /**
     * Grouped missing list as it was right after the first fetch. prepareMissingList fetches from
     * the server only while this is empty.
     */
    private HashMap<TripleKey, GroupItem> mSessionGroupInitialValuesMissingList;
    private ArrayList<String> mNewTags;

    /**
     * Package-private so InterrogationTask can end it from the UI thread once its task has run.
     */
    Timer mTimedInterrogation;

    /**
     * When false, read codes are still recorded and queued, but updateView starts no request and
     * no timer.
     */
    private boolean mDoFetchServerData = true;

    //  ######################################################################################################
    //  ############################################## LIFECYCLE #################################################
    //  ######################################################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);

        initToolbar();

        // Application context, used for toasts and the pager adapter, so no reference to this
        // activity is held through it.
        mContext = App.getContext();

        mSessionValuesList = new HashMap<>();
        mSessionValuesValidList = new HashMap<>();
        mSessionValuesAnomalyList = new HashMap<>();

        mSessionGroupValuesList = new HashMap<>();
        mSessionGroupValuesAnomalyList = new HashMap<>();
        mSessionValuesListToIdentify = new HashMap<>();
        mSessionValuesMissingList = new HashMap<>();
        mSessionInitialValuesMissingList = new HashMap<>();
        mSessionGroupValuesMissingList = new HashMap<>();
        mSessionGroupInitialValuesMissingList = new HashMap<>();
        mNewTags = new ArrayList<>();

        // Starts with nothing scheduled. updateView cancels it and replaces it with a fresh Timer
        // on each short batch, since a cancelled Timer cannot schedule again.
        mTimedInterrogation = new Timer();

        // The reader comes from the App instance. Clearing the reader API storage here makes the
        // session start from no stored tags, and stream reading is set before the scan page is
        // shown.
        mNordicReader = ((App) App.getApplication()).getNordicReader();
        NordicReader.GetNurApi().getStorage().clear();
        Reader.setReadType("READ_STREAM");

        // ViewPager element
        vpPager = (ViewPager) findViewById(R.id.inventory_pager);
        adapterViewPager = new InventoryPagerAdapter(getSupportFragmentManager(), this.mContext);
        vpPager.setAdapter(adapterViewPager);
        // The fragments come from the adapter's positions 0 and 1, so the zone list is page 0 and
        // the scan page is page 1. The page checks in onPageSelected, onResume and onBackPressed
        // rely on this order.
        objectSelectionListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(0);
        scanFragment = (ScanFragment) adapterViewPager.getItem(1);

        // Starts the asynchronous zone request. The list is filled when the answer arrives, and
        // the pager is usable before then.
        prepareZonesListFragment();

        // ZONE : Choose Inventory zone key
        mSelectInventoryZoneInListListener = new SelectFragmentsListener() {

            @Override
            public void OnItemClick(String model, String key, String value, View view) {
                // The key is later compared with each object's currentZone, used to filter the
                // missing items and placed in the send URL. Until it is set, page 1 cannot be kept
                // open.
                mInventoryZoneKey = key;
                mInventoryZoneValue = value;

                objectSelectionListFragment.hideKeyboardFrom(mContext, view);
            }

            @Override
            public void OnConfirmClick() {
                // If no zone was picked yet, onPageSelected sends the pager straight back to page
                // 0.
                goToNextPage();
            }

            @Override
            public void OnAlternateConfirmClick() {
                // Do nothing
            }

            @Override
            public void OnItemScanned(String key, Object value) {

            }
        };

        objectSelectionListFragment.setListeners(mSelectInventoryZoneInListListener);

        // ZONE : buttons
        mScanFragmentListener = new ScanFragmentListener() {

            // Clear-all resets the scanned, valid, anomaly and missing lists and the codes still
            // waiting for identification. The initial missing snapshot is kept.
            @Override
            public void OnButtonClearClick() {

                // The maps are first cleared, which empties the instances already handed to the
                // fragment, and then replaced by fresh maps that the update calls below pass to
                // it.
                mNordicReader.clearView();

                // Remove all values in lists
                mSessionValuesListToIdentify.clear();
                mSessionValuesList.clear();
                mSessionValuesValidList.clear();
                mSessionValuesAnomalyList.clear();
                mSessionValuesMissingList.clear();
                mSessionGroupValuesList.clear();
                mSessionGroupValuesAnomalyList.clear();
                mSessionGroupValuesMissingList.clear();
                mSessionValuesList = new HashMap<>();
                mSessionValuesValidList = new HashMap<>();
                mSessionValuesAnomalyList = new HashMap<>();
                mSessionValuesMissingList = new HashMap<>();
                mSessionGroupValuesList = new HashMap<>();
                mSessionGroupValuesAnomalyList = new HashMap<>();
                mSessionGroupValuesMissingList = new HashMap<>();

                scanFragment.updateAdapter(mSessionValuesList, mSessionGroupValuesList);
                scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnButtonClearItemsClick(String type, HashMap<String, Object> items) {

                // GROUP_TYPE and the default branch behave alike: removed codes leave the full and
                // valid lists and return to the missing list when a missing snapshot exists.
                // ANOMALY_TYPE removes codes without touching the missing list. MISSING_TYPE only
                // edits the missing list, so the counter is unchanged.
                switch (type) {
                    case "GROUP_TYPE":
                        for (Object o : items.values()) {
                            mSessionValuesList.remove(((Item)o).getCode());
                            mSessionValuesValidList.remove(((Item)o).getCode());
                            // Example: with a snapshot loaded, removing valid code X puts the same
                            // Item object for X back into the missing list. Before any missing
                            // list was loaded, X simply disappears.
                            if(mSessionInitialValuesMissingList.size() > 0 && !mSessionValuesMissingList.containsKey(((Item)o).getCode())){
                                mSessionValuesMissingList.put(((Item)o).getCode(), o);
                            }
                        }
                        // The valid group map is rebuilt from the flat list, so a group whose last
                        // member was removed disappears.
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
                        break;
                    case "ANOMALY_TYPE":
                        for (Object o : items.values()) {
                            mSessionValuesList.remove(((Item)o).getCode());
                            mSessionValuesAnomalyList.remove(((Item)o).getCode());
                        }
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                    case "MISSING_TYPE":
                        for (Object o : items.values()) {
                            mSessionValuesMissingList.remove(((Item)o).getCode());
                        }
                        mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
                        scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
                        break;
                    default:
                        for (Object o : items.values()) {
                            mSessionValuesList.remove(((Item)o).getCode());
                            mSessionValuesValidList.remove(((Item)o).getCode());
                            if(mSessionInitialValuesMissingList.size() > 0 && !mSessionValuesMissingList.containsKey(((Item)o).getCode())){
                                mSessionValuesMissingList.put(((Item)o).getCode(), o);
                            }
                        }
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
                        break;
                }
                // The detailed view is handed an empty map because the items it listed were just
                // removed.
                scanFragment.updateDetailedAdapter(new HashMap<>(), type);
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnButtonClearGroupItemsClick(String type) {

                // Unlike the per-item clear, removing a whole list does not return valid codes to
                // the missing list.
                switch (type) {
                    case "GROUP_TYPE":
                        // Codes are taken out of the full list before the valid list is cleared,
                        // so the counter drops by the number of valid codes. For example, 10
                        // scanned codes with 6 valid leave a counter of 4.
                        for (Object o : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(o);
                        }
                        mSessionValuesValidList.clear();
                        mSessionValuesValidList = new HashMap<>();

                        mSessionGroupValuesList.clear();
                        mSessionGroupValuesList = new HashMap<>();
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    case "ANOMALY_TYPE":
                        for (Object o : mSessionValuesAnomalyList.keySet()) {
                            mSessionValuesList.remove(o);
                        }
                        mSessionValuesAnomalyList.clear();
                        mSessionValuesAnomalyList = new HashMap<>();
                        mSessionGroupValuesAnomalyList.clear();
                        mSessionGroupValuesAnomalyList = new HashMap<>();
                        // Regrouping the empty anomaly map yields an empty group map.
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                    case "MISSING_TYPE":
                        break;
                    default:
                        for (Object o : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(o);
                        }
                        mSessionValuesValidList.clear();
                        mSessionValuesValidList = new HashMap<>();

                        mSessionGroupValuesList.clear();
                        mSessionGroupValuesList = new HashMap<>();
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                }
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnItemSelected(GroupItem item) {
            }

            @Override
            public void OnButtonAddContainerClick() {
            }

            @Override
            public void OnButtonEditContainerClick(Object containerToUpdate) {
            }

            @Override
            public void OnButtonSendClick() {
                // When the server is reachable and the user is not signed in, the login screen is
                // opened, and because the server is reachable sendPayload also runs and shows its
                // confirmation dialog.
                if (StatusMonitor.isReachable && !StatusMonitor.isUserAuthenticated) {
                    launchActivity(LogInActivity.class);
                }
                if (!StatusMonitor.isReachable) {
                    runOnUiThread(() ->
                            Toast.makeText(mContext, R.string.server_not_reachable, Toast.LENGTH_SHORT).show()
                    );
                } else {
                    sendPayload();
                }
            }

            @Override
            public void OnExpressCheck(boolean checkboxChecked) {
            }

            @Override
            public void OnLoadingMissingList() {

                // Uses the zone chosen on page 0. A repeat call rebuilds the list from the
                // snapshot once one exists.
                prepareMissingList(mInventoryZoneKey);
            }
        };

        // ZONE : GROUPS
        mGroupedListAdapterListener = new GroupedCompanyListAdapterListener() {

            @Override
            public void OnRemoveIconClick(TripleKey productSizeKey) {

                // Every member of the tapped valid group is removed by code from the full and
                // valid lists. Items and containers are read through their own types.
                GroupItem groupToRemove = mSessionGroupValuesList.get(productSizeKey);
                for (Object o : groupToRemove.getItemsList()) {
                    if (o instanceof Item) {
                        mSessionValuesList.remove(((Item) o).getCode());
                        mSessionValuesValidList.remove(((Item) o).getCode());
                    }
                    if (o instanceof Container) {
                        mSessionValuesList.remove(((Container) o).getCode());
                        mSessionValuesValidList.remove(((Container) o).getCode());
                    }
                }

                // Rebuilding rather than editing the group keeps the sorted order produced by
                // formatSessionGroupValues.
                mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnLongClick(TripleKey productSizeKey) {
                // The locate screen gets the whole group and may return codes to drop, which
                // onActivityResult applies to the valid list.
                GroupItem itemToPass = mSessionGroupValuesList.get(productSizeKey);
                launchLocateActivityWithTargetsArray(
                        LocateWithContextActivity.class,
                        itemToPass,
                        "GROUP_TYPE"
                );
            }

            @Override
            public void OnClick(TripleKey productSizeKey) {

            }
        };

        // ZONE : DETAILED VIEW
        mDetailedListAdapterListener = new DetailedListAdapterListener() {

            @Override
            public void OnRemoveIconClick(String type, HashMap<String, Object> items, String keyToRemove) {

                // Removes the single code from the full list and from the list named by type, then
                // regroups only that list.
                switch (type) {
                    case "GROUP_TYPE":
                        mSessionValuesList.remove(keyToRemove);
                        mSessionValuesValidList.remove(keyToRemove);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    case "ANOMALY_TYPE":
                        mSessionValuesList.remove(keyToRemove);
                        mSessionValuesAnomalyList.remove(keyToRemove);
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                    default:
                        mSessionValuesList.remove(keyToRemove);
                        mSessionValuesValidList.remove(keyToRemove);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                }
                // The map owned by the detailed view is edited as well and handed back, so the row
                // disappears there too.
                items.remove(keyToRemove);
                scanFragment.updateDetailedAdapter(items, type);
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnLongClick(Object object, String type) {

                // A single object is wrapped in a one-member GroupItem built from its own product,
                // size and company fields, so the locate screen receives the same shape as for a
                // group long-click.
                if (object instanceof Item) {
                    Item item = (Item) object;
                    ArrayList<Object> arrayToGroup = new ArrayList<>();
                    arrayToGroup.add(item);
                    GroupItem groupToPass = new GroupItem(
                            item.getProductId(),
                            item.getSizeId(),
                            item.getCompanyId(),
                            item.getProductName(),
                            item.getSizeName(),
                            item.getCompanyName(),
                            -1,
                            arrayToGroup
                    );
                    launchLocateActivityWithTargetsArray(
                            LocateWithContextActivity.class,
                            groupToPass,
                            type
                    );
                }
                if (object instanceof Container) {
                    Container container = (Container) object;
                    ArrayList<Object> arrayToGroup = new ArrayList<>();
                    arrayToGroup.add(container);
                    GroupItem groupToPass = new GroupItem(
                            container.getProductId(),
                            container.getSizeId(),
                            container.getCompanyId(),
                            container.getProductName(),
                            container.getSizeName(),
                            container.getCompanyName(),
                            -1,
                            arrayToGroup
                    );
                    launchLocateActivityWithTargetsArray(
                            LocateWithContextActivity.class,
                            groupToPass,
                            type
                    );
                }
            }
        };

        mAnomalyListAdapterListener = new GroupedCompanyListAdapterListener() {

            @Override
            public void OnClick(TripleKey productSizeKey) {

            }

            @Override
            public void OnRemoveIconClick(TripleKey productSizeKey) {

                // Removes every member of the tapped anomaly group from the full and anomaly
                // lists. The missing list is left as it is.
                GroupItem groupToRemove = mSessionGroupValuesAnomalyList.get(productSizeKey);
                for (Object item : groupToRemove.getItemsList()) {
                    if (item instanceof Item) {
                        mSessionValuesList.remove(((Item)item).getCode());
                        mSessionValuesAnomalyList.remove(((Item)item).getCode());
                    }
                    if (item instanceof Container) {
                        mSessionValuesList.remove(((Container)item).getCode());
                        mSessionValuesAnomalyList.remove(((Container)item).getCode());
                    }
                }
                mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnLongClick(TripleKey productSizeKey) {

                GroupItem item = mSessionGroupValuesAnomalyList.get(productSizeKey);
                launchLocateActivityWithTargetsArray(
                        LocateWithContextActivity.class,
                        item,
                        "ANOMALY_TYPE"
                );
            }
        };

        // Every handler of this listener has an empty body.
        mOrderListAdapterListener = new GroupedCompanyListAdapterListener() {

            @Override
            public void OnLongClick(TripleKey productSizeKey) {

            }

            @Override
            public void OnRemoveIconClick(TripleKey productSizeKey) {

            }

            @Override
            public void OnClick(TripleKey productSizeKey) {

            }
        };

        mMissingListAdapterListener = new GroupedCompanyListAdapterListener() {

            @Override
            public void OnRemoveIconClick(TripleKey productSizeKey) {

                // Removing a missing group edits only the missing list, so the counter of scanned
                // codes stays the same. A later prepareMissingList call rebuilds the list from the
                // snapshot.
                GroupItem groupToRemove = mSessionGroupValuesMissingList.get(productSizeKey);
                ArrayList<Object> itemsArray = groupToRemove.getItemsList();
                for(Object item : itemsArray){
                    if (item instanceof Item) {
                        mSessionValuesMissingList.remove(((Item)item).getCode());
                    }
                    if (item instanceof Container) {
                        mSessionValuesMissingList.remove(((Container)item).getCode());
                    }
                }

                mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
                scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnLongClick(TripleKey productSizeKey) {

                GroupItem item = mSessionGroupValuesMissingList.get(productSizeKey);
                launchLocateActivityWithTargetsArray(
                        LocateWithContextActivity.class,
                        item,
                        "MISSING_TYPE"
                );
            }

            @Override
            public void OnClick(TripleKey productSizeKey) {

            }
        };

        // ZONE : CONTAINERS
        mContainerListAdapterListener = new ContainerListAdapterListener() {

            // Every container handler has an empty body.
            @Override
            public void OnRemoveContainerClick(String type, String containerCode) {

            }

            @Override
            public void OnRemoveContentClick(String type, String containerCode, String itemCode) {

            }

            @Override
            public void OnClick(TripleKey productSizeKey) {

            }

            @Override
            public void OnContainerLongClick(TripleKey productSizeKey) {

            }

            @Override
            public void OnContentLongClick(TripleKey productSizeKey) {

            }
        };

        // Arguments are passed by position, so their order must match the fragment's parameter
        // list.
        scanFragment.setListeners(
                mScanFragmentListener,
                mDetailedListAdapterListener,
                mGroupedListAdapterListener,
                mOrderListAdapterListener,
                mMissingListAdapterListener,
                mAnomalyListAdapterListener,
                mContainerListAdapterListener
        );

        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {

                // Reading is switched off on the zone page. On the scan page it is switched on
                // only when a zone is chosen; otherwise the pager is sent back to page 0.
                if (position == 0) {
                    scanFragment.enableReading(false);
                }
                if (position == 1) {
                    if (mInventoryZoneKey == null) {
                        vpPager.setCurrentItem(0);
                    } else {
                        scanFragment.enableReading(true);
                        Reader.setReadType("READ_STREAM");
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here pairs with the removal in onPause, so the reader's listener list holds
        // this activity only while it is in the foreground.
        getActivityReaderPreset(this);
        activityVisible = true;
        if (mNordicReader != null) {
            mNordicReader.addListener(this);
        }
        // Stream reading is set again on resume only when the scan page is showing.
        if (vpPager.getCurrentItem() == 1) {
            Reader.setReadType("READ_STREAM");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
        if (mNordicReader != null) {
            mNordicReader.removeListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the open drawer, then returns from a sub-list of the scan page to its
        // main list, and only then moves one page back or finishes on page 0.
        if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        } else if (vpPager.getCurrentItem() == 1 && !scanFragment.isOnMainList()) {
            scanFragment.showMainList();
        } else {
            goToPreviousPage();
        }
    }

    /**
     * Defers entirely to the superclass.
     */
    @Override
    public void startDeviceRequest() {
        super.startDeviceRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The locate screen returns codes to drop. They are removed from the full list and from
        // the list of the returned type; missing codes only from the missing list. Other types
        // change nothing except the counter.
        if (requestCode == FILTER_TARGETS) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> arrayListTargets = data.getStringArrayListExtra("result");
                String target = data.getStringExtra("result_type");
                HashMap<String, Object> mapItems = new HashMap<>();

                switch (target) {
                    case "GROUP_TYPE":
                        // Returned codes leave the full and valid lists. Unlike the per-item
                        // clear, they are not put back into the missing list.
                        for (String code : arrayListTargets) {
                            mapItems.put(code, mSessionValuesList.get(code));
                            mSessionValuesList.remove(code);
                            mSessionValuesValidList.remove(code);
                        }
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    case "ANOMALY_TYPE":
                        for (String code : arrayListTargets) {
                            mSessionValuesList.remove(code);
                            mSessionValuesAnomalyList.remove(code);
                        }
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                    case "MISSING_TYPE":
                        // Removing from the key set view removes the matching entries from the map
                        // itself.
                        mSessionValuesMissingList.keySet().removeAll(arrayListTargets);
                        mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
                        scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
                        break;
                    default:
                        break;
                }
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        }
    }

    //  ######################################################################################################
    //  ############################################### TARGET ACTIVITY ######################################
    //  ######################################################################################################

    private void launchLocateActivityWithTargetItem(Class cls, String code, TripleKey productSizeKey) {

        // Started without a result, so nothing it does returns to onActivityResult. The product
        // and size values are the string forms of the TripleKey's first two parts.
        Intent intent = new Intent(InventoryActivity.this, cls);
        intent.putExtra("TARGET_KEY", code);
        intent.putExtra("TARGET_PRODUCT_VALUE", productSizeKey.getKey1().toString());
        intent.putExtra("TARGET_SIZE_VALUE", productSizeKey.getKey2().toString());
        startActivity(intent);
    }

    /**
     * Also started without a result. The display values again come from the first two parts of the
     * TripleKey.
     */
    private void launchLocateActivityWithTargetGroup(Class cls, TripleKey productSizeKey, String productSizeId, int quantity) {

        Intent intent = new Intent(InventoryActivity.this, cls);
        intent.putExtra("TARGET_PRODUCT_ID", productSizeId);
        intent.putExtra("TARGET_SIZE_ID", quantity);
        intent.putExtra("TARGET_PRODUCT_VALUE", productSizeKey.getKey1().toString());
        intent.putExtra("TARGET_SIZE_VALUE", productSizeKey.getKey2().toString());
        startActivity(intent);
    }

    /**
     * The GroupItem travels as an intent extra, so it must be Serializable or Parcelable for one
     * of the putExtra overloads to accept it.
     */
    protected void launchLocateActivityWithTargetsArray(Class cls, GroupItem item, String type) {

        Intent intent = new Intent(InventoryActivity.this, cls);
        intent.putExtra("TARGET_GROUP", item);
        intent.putExtra("TARGET_TYPE", type);
        startActivityForResult(intent, FILTER_TARGETS);
    }

    @Override
    public void updateView(final String type, final Object data) {

        runOnUiThread(() -> {

            switch (type) {
                case "RFID":

                    long one = System.currentTimeMillis();
                    ArrayList<String> dataArrayList = (ArrayList<String>) data;

                    for (String code : dataArrayList) {

                        // If does not already exist, add it to the list
                        if (!mSessionValuesList.containsKey(code)) {
                            // The placeholder carries only the code, with null product and size
                            // names. formatSessionGroupValues therefore skips it, and it appears
                            // in no list until the server identifies it, although it already
                            // counts and is sent.
                            Item existingItem = new Item(
                                    false,
                                    false,
                                    code,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    -1,
                                    0,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                            );
                            mSessionValuesList.put(code, existingItem);
                            // The same placeholder object is stored in both the full map and the
                            // queue.
                            mSessionValuesListToIdentify.put(code, existingItem);
                        }
                    }
                    scanFragment.updateCounter(mSessionValuesList.size());

                    // Begin Asynchronous tasks for batch fetching of server data
                    // ----------------------------------------------------------
                    // Here we avoid having multiple requests sent for data we already have
                    if (mDoFetchServerData) {
                        // Example: batches of 12, 12 and 10 new codes leave the queue at 12, 24
                        // and then 34. The first two batches each restart the two-second timer,
                        // and the third sends all 34 at once. Repeated codes add nothing, so only
                        // new codes grow the queue.
                        if (mSessionValuesListToIdentify.size() >= 30) {
                            // The request works on a copy while the live queue keeps changing. The
                            // answer's listener removes answered codes from the live queue, not
                            // from this copy.
                            HashMap<String, Item> mapToInterrogate = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                            interrogate(mapToInterrogate);

                            // After a direct send the timer is cancelled and left cancelled. The
                            // next short batch creates a new one, so a pending two-second send
                            // does not repeat the request.
                            mTimedInterrogation.cancel();
                            mTimedInterrogation.purge();
                        } else {
                            // cancel timer task to reset the count
                            // reinitialize it
                            // then set it
                            mTimedInterrogation.cancel();
                            // A new Timer is needed because schedule on a cancelled Timer throws.
                            // Inside this lambda, this refers to the activity, which
                            // InterrogationTask needs.
                            mTimedInterrogation = new Timer();
                            mTimedInterrogation.schedule(new InterrogationTask(this), 2000);
                        }
                        // ----------------------------------------------------------
                    }
                    break;
            }
        });
    }

    /**
     * Replaced on every interrogate call. Each lambda captures its own request map and result map,
     * so answers to overlapping requests are handled separately even though the field holds only
     * the latest listener.
     */
    private APIListener mAPIListener;

    /**
     * The caller passes a copy of the queue. The method sends those codes to items/content, and
     * the listener parses the answer and files every returned object into the session lists.
     */
    public void interrogate(HashMap<String, Item> itemsToInterrogate) {

        // Init map to be returned. This map will contain all objects retrieved from API request.
        HashMap<String, Object> itemsToReturn = new HashMap<>();

        // ----------------------------------------------------------------------------------
        // Create Listener for async response from API.
        // ----------------------------------------------------------------------------------
        mAPIListener = updatedList -> {

            // With a null answer nothing is parsed, but the lists are still regrouped and the
            // adapters refreshed. The queue is left as it was, so the same codes go out again with
            // the next send.
            if (updatedList != null) {
                // A JSONException stops parsing at that point. Objects already put into
                // itemsToReturn are still dispatched below, and any later array is not read at
                // all.
                try {
                    if (updatedList.getJSONArray("items").length() > 0) {
                        for (int i = 0; i < updatedList.getJSONArray("items").length(); i++) {

                            JSONObject detail = updatedList.getJSONArray("items").getJSONObject(i);

                            // Only the first identifier's code is used, and it becomes the key of
                            // the returned object.
                            String code = detail.getJSONArray("identifiers").getJSONObject(0).getString("code");
                            String id = detail.getString("id");
                            // productName and sizeName receive the product and size ids, and
                            // product and size receive their display names. They are passed to the
                            // Item constructor in that order.
                            String productName = detail.getJSONObject("productSize").getJSONObject("product").getString("id");
                            String sizeName = detail.getJSONObject("productSize").getJSONObject("size").getString("id");
                            String companyId = detail.optString("companyId", "");
                            // The company object is read only when companyId is not null.
                            // Otherwise the company name becomes "Unknown".
                            String companyName = detail.isNull("companyId") ? "Unknown" : detail.getJSONObject("company").getString("name");
                            String product = detail.getJSONObject("productSize").getJSONObject("product").getString("name");
                            String size = detail.getJSONObject("productSize").getJSONObject("size").getString("name");
                            int cycles = detail.getInt("cycles");
                            String currentZone = detail.getString("currentZoneId");
                            String creationDate = detail.getString("createdAt");
                            String lastMoveInfo = detail.getString("lastMoveTime");


                            Item item = new Item(
                                    false,
                                    true,
                                    code,
                                    id,
                                    productName,
                                    sizeName,
                                    companyId,
                                    product,
                                    size,
                                    cycles,
                                    0,
                                    companyName,
                                    currentZone,
                                    null,
                                    null,
                                    null,
                                    creationDate,
                                    lastMoveInfo,
                                    null
                            );
                            itemsToReturn.put(code, item);
                        }
                    }
                    // Each container's content items are also returned under their own codes and
                    // carry the container id as their last argument. For example, scanning only
                    // container C holding three items adds three entries to the full list, raising
                    // the counter by three.
                    if (updatedList.getJSONArray("containers").length() > 0) {
                        for (int k = 0; k < updatedList.getJSONArray("containers").length(); k++) {

                            JSONObject detail = updatedList.getJSONArray("containers").getJSONObject(k);

                            String code = detail.getJSONArray("identifiers").getJSONObject(0).getString("code");
                            // A container sent but cleared from the session meanwhile is dropped
                            // with its content.
                            if (itemsToInterrogate.containsKey(code) && !mSessionValuesList.containsKey(code)) {
                                continue;
                            }
                            String id = detail.getString("id");
                            String productSizeId = detail.getJSONObject("productSize").getJSONObject("product").getString("id");
                            String sizeId = detail.getJSONObject("productSize").getJSONObject("size").getString("id");
                            String companyId = detail.optString("companyId", "");
                            String companyName = detail.isNull("companyId") ? "Unknown" : detail.getJSONObject("company").getString("name");
                            String productName = detail.getJSONObject("productSize").getJSONObject("product").getString("name");
                            String sizeName = detail.getJSONObject("productSize").getJSONObject("size").getString("name");
                            int cycles = detail.getInt("cycles");
                            String currentZone = detail.getString("currentZoneId");
                            String creationDate = detail.getString("createdAt");
                            String lastMoveInfo = detail.getString("lastMoveTime");

                            ArrayList<Item> content = new ArrayList<>();
                            for(int f = 0; f < detail.getJSONArray("content").length(); f++){
                                JSONObject itemDetail = detail.getJSONArray("content").getJSONObject(f);
                                Item item = new Item(
                                        false,
                                        true,
                                        itemDetail.getJSONArray("identifiers").getJSONObject(0).getString("code"),
                                        itemDetail.getString("id"),
                                        itemDetail.getJSONObject("productSize").getJSONObject("product").getString("id"),
                                        itemDetail.getJSONObject("productSize").getJSONObject("size").getString("id"),
                                        itemDetail.optString("companyId", ""),
                                        itemDetail.getJSONObject("productSize").getJSONObject("product").getString("name"),
                                        itemDetail.getJSONObject("productSize").getJSONObject("size").getString("name"),
                                        itemDetail.getInt("cycles"),
                                        0,
                                        itemDetail.isNull("companyId") ? "Unknown" : itemDetail.getJSONObject("company").getString("name"),
                                        itemDetail.getString("currentZoneId"),
                                        null,
                                        null,
                                        null,
                                        itemDetail.getString("createdAt"),
                                        itemDetail.getString("lastMoveTime"),
                                        detail.getString("id")
                                );
                                content.add(item);
                                // A content item is keyed by its own first identifier code, so it
                                // can replace an entry already in the session for that code.
                                itemsToReturn.put(itemDetail.getJSONArray("identifiers").getJSONObject(0).getString("code"), item);
                            }
                            Container container = new Container(
                                    false,
                                    true,
                                    code,
                                    id,
                                    productSizeId,
                                    sizeId,
                                    companyId,
                                    productName,
                                    sizeName,
                                    cycles,
                                    0,
                                    companyName,
                                    currentZone,
                                    null,
                                    null,
                                    null,
                                    creationDate,
                                    lastMoveInfo,
                                    content
                            );
                            itemsToReturn.put(code, container);
                        }
                    }
                    // Codes the server does not know become Items named "Unknown" with no id and
                    // no zone. The null zone places them in the anomaly list, grouped together
                    // under ("Unknown", "Unknown").
                    if (updatedList.getJSONArray("unknownCodes").length() > 0) {
                        for (int j = 0; j < updatedList.getJSONArray("unknownCodes").length(); j++) {

                            String code = updatedList.getJSONArray("unknownCodes").getString(j);
                            Item item = new Item(
                                    false,
                                    true,
                                    code,
                                    null,
                                    null,
                                    null,
                                    null,
                                    "Unknown",
                                    "Unknown",
                                    -1,
                                    0,
                                    "Unknown",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                            );
                            itemsToReturn.put(code, item);
                        }
                    }
                    // Unknown objects differ from unknown codes only in carrying the server id
                    // along with the code.
                    if (updatedList.getJSONArray("unknownObjects").length() > 0) {
                        for (int j = 0; j < updatedList.getJSONArray("unknownObjects").length(); j++) {

                            String id = updatedList.getJSONArray("unknownObjects").getJSONObject(j).getString("id");
                            String code = updatedList.getJSONArray("unknownObjects").getJSONObject(j).getString("code");
                            Item item = new Item(
                                    false,
                                    true,
                                    code,
                                    id,
                                    null,
                                    null,
                                    null,
                                    "Unknown",
                                    "Unknown",
                                    -1,
                                    0,
                                    "Unknown",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                            );
                            itemsToReturn.put(code, item);
                        }
                    }
                } catch (JSONException e) {
                    // The catch covers the whole parse, including a missing "items", "containers",
                    // "unknownCodes" or "unknownObjects" array.
                    e.printStackTrace();
                }
            }

            // ----------------------------------------------------------------------------------
            // Dispatch returned objects into the valid and anomaly session lists
            // ----------------------------------------------------------------------------------
            for (Map.Entry entry : itemsToReturn.entrySet()) {
                // Every returned code leaves the queue, including one skipped below, so it is not
                // sent again.
                mSessionValuesListToIdentify.remove(entry.getKey());
                // A code sent but cleared from the session meanwhile is not brought back by a
                // late answer.
                if (itemsToInterrogate.containsKey(entry.getKey()) && !mSessionValuesList.containsKey(entry.getKey())) {
                    continue;
                }
                // A Zone value takes its code out of the full list instead of filing it.
                if ((entry.getValue() instanceof Zone)) {
                    mSessionValuesList.remove(entry.getKey());
                } else {
                    if(entry.getValue() instanceof Item){
                        Item objectEntry = (Item) entry.getValue();
                        mSessionValuesList.put((String) entry.getKey(), entry.getValue());
                        // Example: with chosen zone Z1, an item in Z1 goes to the valid list,
                        // while one in Z2 or with a null zone goes to the anomaly list. Either way
                        // it replaces the placeholder in the full list.
                        if(objectEntry.getCurrentZone() != null && objectEntry.getCurrentZone().equals(mInventoryZoneKey)){
                            mSessionValuesValidList.put((String) entry.getKey(), entry.getValue());
                        } else {
                            mSessionValuesAnomalyList.put((String) entry.getKey(), entry.getValue());
                        }
                    }
                    if(entry.getValue() instanceof Container){
                        Container objectEntry = (Container) entry.getValue();
                        mSessionValuesList.put((String) entry.getKey(), entry.getValue());
                        if(objectEntry.getCurrentZone() != null && objectEntry.getCurrentZone().equals(mInventoryZoneKey)){
                            mSessionValuesValidList.put((String) entry.getKey(), entry.getValue());
                        } else {
                            mSessionValuesAnomalyList.put((String) entry.getKey(), entry.getValue());
                        }
                    }
                }
                // A skipped code never reaches this line, so its entry in the missing list is left
                // in place.
                mSessionValuesMissingList.remove(entry.getKey());
            }

            // Format session lists to match adapter items
            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
            mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);

            // update all adapter
            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
            scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
            scanFragment.updateCounter(mSessionValuesList.size());

        };

        // Build the JSON body to be sent in post request
        String payload = new String();
        JSONObject detailsObject = new JSONObject();
        JSONArray identifiersArray = new JSONArray();
        try {
            for (Map.Entry<String, Item> entry : itemsToInterrogate.entrySet()) {
                JSONObject codeObject = new JSONObject();
                // Example body for two codes:
                // {"details":"default","identifiers":[{"code":"A"},{"code":"B"}]}.
                codeObject.put("code", entry.getValue().getCode());
                identifiersArray.put(codeObject);

            }
            detailsObject.put("details", "default");
            detailsObject.put("identifiers", identifiersArray);
            payload = detailsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Send data to API
        API.getScanData(
                new SimpleAPIRequestListener(this),
                payload,
                mAPIListener,
                "items/content"
        );
    }


    public void prepareZonesListFragment() {

        mGetResponseZonesInterface = new GetResponseInterface() {

            @Override
            public void getResponsePreExecute() {
                // Shows a blocking dialog while the zone list loads. Both the failure and the
                // result callbacks stop it.
                StartWaitingDialog("Loading", "Loading zone list...", false);
            }

            @Override
            public void getResponseFailed(int error, String message) {
                StopWaitingDialog();
                // The toast is posted to the UI thread, since the callback's thread is not fixed
                // by this code.
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + error + " / Message : " + message, Toast.LENGTH_LONG).show());
            }

            @Override
            public void getResponseResult(JSONArray response) {

                StopWaitingDialog();

                // Zones are keyed by id with their name as value, so a repeated id keeps the last
                // name. A parse error passes on the zones read so far.
                HashMap<String, String> map = new HashMap<>();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        map.put(response.getJSONObject(i).getString("id"), response.getJSONObject(i).getString("name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                objectSelectionListFragment.updateAdapter(map);
            }
        };
        // The "zones" argument names the resource that GetAllTask loads.
        new GetAllTask(mGetResponseZonesInterface).execute("zones");
    }

    public void prepareMissingList(String zoneToInvestigate) {

        System.out.println("###############PREPARING MISSING");

        // The missing list is fetched from the server only while the initial grouped snapshot is
        // empty. After that it is rebuilt from the snapshot, which undoes removals. Codes already
        // scanned are struck off either way. If the zone held no items, the snapshot stays empty
        // and every call fetches again.
        if (mSessionGroupInitialValuesMissingList.size() == 0) {

            mGetJsonMissingItemsResponseInterface = new GetJsonResponseInterface() {

                @Override
                public void getResponsePreExecute() {
                    StartWaitingDialog("Loading", "Loading missing values...", false);
                }

                @Override
                public void getResponseFailed(int error, String message) {
                    // On failure the snapshot stays empty, so the next call fetches again.
                    StopWaitingDialog();
                }

                @Override
                public void getResponseResult(JSONObject response) {

                    System.out.println("Inventory // prepareMissingList  result : " + response);

                    try {

                        // A missing company object gives the name "Unknown". Any other missing
                        // field stops the loop, and the items parsed before it are kept and
                        // snapshotted.
                        for (int i = 0; i < response.getJSONArray("paginatedData").length(); i++) {
                            JSONObject detail = response.getJSONArray("paginatedData").getJSONObject(i);
                            String theCode = detail.getJSONArray("identifiers").getJSONObject(0).getString("code");
                            String theId = detail.getString("id");
                            String theProductSizeId = detail.getJSONObject("productSize").getJSONObject("product").getString("id");
                            String theProductId = detail.getJSONObject("productSize").getJSONObject("size").getString("id");
                            String theCompanyId = detail.optString("companyId", "");
                            String theProductValue = detail.getJSONObject("productSize").getJSONObject("product").getString("name");
                            String theProductSizeValue = detail.getJSONObject("productSize").getJSONObject("size").getString("name");
                            int theCount = detail.getInt("cycles");
                            // Unlike interrogate, the company name is taken from whether a company
                            // object is present, not from whether companyId is null.
                            String theCompanyValue = detail.optJSONObject("company") == null ? "Unknown" : detail.getJSONObject("company").getString("name");
                            String theCreationDate = detail.getString("createdAt");
                            String theLastMoveInfo = detail.getString("lastMoveTime");

                            // The current zone is passed as null, so these entries carry no zone
                            // of their own.
                            Item theObject = new Item(
                                    false,
                                    true,
                                    theCode,
                                    theId,
                                    theProductSizeId,
                                    theProductId,
                                    theCompanyId,
                                    theProductValue,
                                    theProductSizeValue,
                                    theCount,
                                    0,
                                    theCompanyValue,
                                    null,
                                    null,
                                    null,
                                    null,
                                    theCreationDate,
                                    theLastMoveInfo,
                                    null
                            );
                            // Entries are added to the current missing map without clearing it
                            // first.
                            mSessionValuesMissingList.put(theCode, theObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Example: the server lists A, B and C, and B is already scanned. The snapshot
                    // holds A, B and C, the missing list holds A and C, and the grouped snapshot
                    // is built from A and C. If every listed item was already scanned, the grouped
                    // snapshot is empty and the next call fetches again.
                    mSessionInitialValuesMissingList = (HashMap<String, Object>) mSessionValuesMissingList.clone();
                    mSessionValuesMissingList.keySet().removeAll(mSessionValuesList.keySet());
                    mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
                    mSessionGroupInitialValuesMissingList = (HashMap<TripleKey, GroupItem>) mSessionGroupValuesMissingList.clone();
                    scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
                    StopWaitingDialog();
                }

                @Override
                public void getArrayResponseResult(JSONArray response) {
                }
            };

            // The zone id is placed in the query string as given.
            String url = "items/filter?currentZone.id=" + zoneToInvestigate + "&order=asc";
            new FetchServerDataTask(mGetJsonMissingItemsResponseInterface).execute(url);

        } else {
            // Example: the snapshot holds A, B and C, A was removed from the missing list by hand,
            // and B and C were since scanned. The rebuilt list holds A alone.
            mSessionValuesMissingList = (HashMap<String, Object>) mSessionInitialValuesMissingList.clone();
            mSessionValuesMissingList.keySet().removeAll(mSessionValuesList.keySet());
            mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
            scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
        }
    }

    /**
     * Works on a copy of the given map. Items share a group keyed by product and size name, while
     * each container gets its own key that includes its code, so two containers of the same
     * product stay apart. The groups are then sorted by key.
     */
    public HashMap<TripleKey, GroupItem> formatSessionGroupValues(HashMap<String, Object> sessionValuesListClone) {

        HashMap<String, Object> cloneOfSessionValuesList = (HashMap<String, Object>) sessionValuesListClone.clone();

        HashMap<TripleKey, GroupItem> groupValuesList = new HashMap<>();
        for (Map.Entry<String, Object> entry : cloneOfSessionValuesList.entrySet()) {

            // Regroup All items; a container (also an Item) only gets its own group below
            if (entry.getValue() instanceof Item && !(entry.getValue() instanceof Container)) {

                Item itemEntry = (Item) entry.getValue();

                // Skip items whose product or size is not known yet
                if (itemEntry.getProductName() != null && itemEntry.getSizeName() != null) {
                    // In case Product and Size is unknown
                    if (itemEntry.getProductName() == "Unknown" && itemEntry.getSizeName() == "Unknown") {

                        // Find out if group with id already exists
                        if (groupValuesList.get(new TripleKey("Unknown", "Unknown")) != null) {

                            //Search and replace the list to which the current item belongs
                            GroupItem itemToUpdate = groupValuesList.get(new TripleKey(itemEntry.getProductName(), itemEntry.getSizeName()));
                            itemToUpdate.add(entry.getValue());

                        } else {

                            // Create new list
                            ArrayList<Object> newItemsList = new ArrayList<>();
                            newItemsList.add(entry.getValue());
                            // The group of unknown items is created with null ids.
                            GroupItem newItem = new GroupItem(
                                    null,
                                    null,
                                    null,
                                    itemEntry.getProductName(),
                                    itemEntry.getSizeName(),
                                    itemEntry.getCompanyName(),
                                    -1,
                                    newItemsList
                            );
                            groupValuesList.put(new TripleKey(itemEntry.getProductName(), itemEntry.getSizeName()), newItem);
                        }
                    } else {

                        // Find out if group with id already exists
                        if (groupValuesList.get(new TripleKey(itemEntry.getProductName(), itemEntry.getSizeName())) != null) {

                            //Search and replace the list to which the current item belongs
                            GroupItem itemToUpdate = groupValuesList.get(new TripleKey(itemEntry.getProductName(), itemEntry.getSizeName()));
                            itemToUpdate.add(entry.getValue());

                        } else {

                            // Create new list
                            ArrayList<Object> newItemsList = new ArrayList<>();
                            newItemsList.add(entry.getValue());
                            // A group takes its ids and company from the first member met while
                            // iterating the HashMap. Later members with the same product and size
                            // join it even when their company differs.
                            GroupItem newItem = new GroupItem(
                                    itemEntry.getProductId(),
                                    itemEntry.getSizeId(),
                                    itemEntry.getCompanyId(),
                                    itemEntry.getProductName(),
                                    itemEntry.getSizeName(),
                                    itemEntry.getCompanyName(),
                                    -1,
                                    newItemsList
                            );
                            groupValuesList.put(new TripleKey(itemEntry.getProductName(), itemEntry.getSizeName()), newItem);
                        }
                    }
                }
            }

            // Each container gets its own group
            if (entry.getValue() instanceof Container) {

                Container containerEntry = (Container) entry.getValue();

                // Create new list
                ArrayList<Object> newItemsList = new ArrayList<>();
                newItemsList.add(entry.getValue());
                GroupItem newItem = new GroupItem(
                        null,
                        null,
                        null,
                        containerEntry.getProductName(),
                        containerEntry.getSizeName(),
                        containerEntry.getCompanyName(),
                        -1,
                        newItemsList
                );
                // The three-part key includes the container code, so a container never shares a
                // group with items or with another container.
                groupValuesList.put(new TripleKey(containerEntry.getProductName(), containerEntry.getSizeName(), containerEntry.getCode()), newItem);
            }
        }

        Set<TripleKey> s = groupValuesList.keySet();
        TripleKey[] keyArray = new TripleKey[s.size()];
        s.toArray(keyArray);
        // Arrays.sort on objects requires TripleKey to be Comparable. The LinkedHashMap keeps the
        // sorted order even though the return type is HashMap.
        Arrays.sort(keyArray);
        HashMap<TripleKey, GroupItem> groupValuesListSorted = new LinkedHashMap<>();
        for (TripleKey key : keyArray) {
            groupValuesListSorted.put(key, groupValuesList.get(key));
        }
        return groupValuesListSorted;
    }

    /**
     * Items and containers both group under a two-part product and size key here, so containers of
     * one product share a group. There is no null-name check and no sorting, so the result follows
     * HashMap order.
     */
    protected HashMap<TripleKey, GroupItem> formatSessionGroupValuesAnomaly(HashMap<String, Object> sessionValuesAnomalyListClone) {

        HashMap<String, Object> cloneOfSessionValuesAnomalyList = (HashMap<String, Object>) sessionValuesAnomalyListClone.clone();

        HashMap<TripleKey, GroupItem> groupValuesAnomalyList = new HashMap<>();
        for (Map.Entry<String, Object> entry : cloneOfSessionValuesAnomalyList.entrySet()) {

            if (entry.getValue() instanceof Item && !(entry.getValue() instanceof Container)) {

                Item itemEntry = (Item) entry.getValue();

                if (groupValuesAnomalyList.get(new TripleKey(itemEntry.getProductName(), itemEntry.getSizeName())) != null) {

                    //Search and replace the list to which the current item belongs
                    GroupItem itemToUpdate = groupValuesAnomalyList.get(new TripleKey(itemEntry.getProductName(), itemEntry.getSizeName()));
                    itemToUpdate.add(entry.getValue());

                } else {

                    // Create new list
                    ArrayList<Object> newItemsList = new ArrayList<>();
                    newItemsList.add(entry.getValue());
                    GroupItem newItem = new GroupItem(
                            itemEntry.getProductId(),
                            itemEntry.getSizeId(),
                            itemEntry.getCompanyId(),
                            itemEntry.getProductName(),
                            itemEntry.getSizeName(),
                            itemEntry.getCompanyName(),
                            -1,
                            newItemsList
                    );
                    groupValuesAnomalyList.put(new TripleKey(itemEntry.getProductName(), itemEntry.getSizeName()), newItem);
                }
            }

            if (entry.getValue() instanceof Container) {

                Container containerEntry = (Container) entry.getValue();

                if (groupValuesAnomalyList.get(new TripleKey(containerEntry.getProductName(), containerEntry.getSizeName())) != null) {

                    //Search and replace the list to which the current item belongs
                    GroupItem itemToUpdate = groupValuesAnomalyList.get(new TripleKey(containerEntry.getProductName(), containerEntry.getSizeName()));
                    itemToUpdate.add(entry.getValue());

                } else {

                    // Create new list
                    ArrayList<Object> newItemsList = new ArrayList<>();
                    newItemsList.add(entry.getValue());
                    GroupItem newItem = new GroupItem(
                            containerEntry.getProductId(),
                            containerEntry.getSizeId(),
                            containerEntry.getCompanyId(),
                            containerEntry.getProductName(),
                            containerEntry.getSizeName(),
                            containerEntry.getCompanyName(),
                            -1,
                            newItemsList
                    );
                    groupValuesAnomalyList.put(new TripleKey(containerEntry.getProductName(), containerEntry.getSizeName()), newItem);
                }
            }
        }
        return groupValuesAnomalyList;
    }

    /**
     * The key adds the company name as a third part, so one product and size held by two companies
     * gives two missing groups. Every value is read as an Item.
     */
    public HashMap<TripleKey, GroupItem> formatSessionGroupValuesMissing(HashMap<String, Object> sessionValuesMissingListClone) {

        HashMap<String, Item> cloneOfsessionValuesMissingList = (HashMap<String, Item>) sessionValuesMissingListClone.clone();

        HashMap<TripleKey, GroupItem> groupValuesMissingList = new HashMap<>();
        for (Map.Entry<String, Item> entry : cloneOfsessionValuesMissingList.entrySet()) {

            if (groupValuesMissingList.get(new TripleKey(entry.getValue().getProductName(), entry.getValue().getSizeName(), entry.getValue().getCompanyName())) != null) {

                //Search and replace the list to which the current item belongs
                GroupItem itemToUpdate = groupValuesMissingList.get(new TripleKey(entry.getValue().getProductName(), entry.getValue().getSizeName(), entry.getValue().getCompanyName()));
                itemToUpdate.add(entry.getValue());

            } else {

                // Create new list
                ArrayList<Object> newItemsList = new ArrayList<>();
                newItemsList.add(entry.getValue());
                GroupItem newItem = new GroupItem(
                        entry.getValue().getProductId(),
                        entry.getValue().getSizeId(),
                        entry.getValue().getCompanyId(),
                        entry.getValue().getProductName(),
                        entry.getValue().getSizeName(),
                        entry.getValue().getCompanyName(),
                        -1,
                        newItemsList
                );
                groupValuesMissingList.put(new TripleKey(entry.getValue().getProductName(), entry.getValue().getSizeName(), entry.getValue().getCompanyName()), newItem);
            }
        }
        return groupValuesMissingList;
    }

    /**
     * POST Payload
     */
    public void sendPayload() {

        // Create a build for the confirmation dialog
        AlertDialog.Builder builderA = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        // The second dialog reports success. It is built in advance so the post listener can show
        // it.
        AlertDialog.Builder builderB = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

        // A Handler created with no arguments is bound to the calling thread's Looper. Here that
        // is the UI thread that runs the send button handler.
        android.os.Handler handler = new android.os.Handler();

        builderB.setTitle(R.string.response)
                .setMessage(getResources().getString(R.string.add_inventory_ok));
        final AlertDialog alertB = builderB.create();

        mPostRequestListener = new PostRequestListener() {

            @Override
            public void onPostRequestStarted() {

            }

            @Override
            public void onPostRequestEnded(int responseCode) {
                // For a 2xx code, the success dialog is shown and the activity closes after 3000
                // ms. If the dialog is dismissed earlier, the pending close is removed and the
                // activity stays open.
                if (responseCode >= 200 && responseCode < 300) {

                    // Show Response alert
                    alertB.show();
                    // Close the alert and the inventory activity after 3 seconds
                    Runnable closeRunnable = new Runnable() {

                        public void run() {
                            // The activity finishes only if the dialog is still showing when the
                            // delay ends.
                            if (alertB.isShowing()) {
                                alertB.dismiss();
                                finish();
                            }
                        }
                    };

                    alertB.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Dismissing the dialog, by hand or by the runnable itself, removes
                            // any pending close.
                            handler.removeCallbacks(closeRunnable);
                        }
                    });
                    handler.postDelayed(closeRunnable, 3000);
                } else {
                    // Any code outside 200 to 299 gets one generic toast, whatever the code was.
                    runOnUiThread(() -> Toast.makeText(mContext, "An unknown error has occurred", Toast.LENGTH_LONG).show());
                }
            }
        };
        // The payload is built when Yes is pressed, not when the dialog opens, so codes read while
        // it is showing are included.
        builderA.setTitle(R.string.confirmation)
                .setMessage(getResources().getString(R.string.confirm_add_inventory))
                .setPositiveButton(R.string.yes, (dialog, whichButton) -> {

                    // Build Payload
                    JSONObject payload = new JSONObject();

                    try {
                        JSONArray itemsArray = new JSONArray();
                        // Every code in the full list is sent, including placeholders still
                        // unidentified and anomalies. Missing items are not sent. Example body:
                        // {"items":[{"code":"A"},{"code":"B"}]}.
                        for (Map.Entry<String, Object> entry : mSessionValuesList.entrySet()) {
                            JSONObject code = new JSONObject();
                            if(entry.getValue() instanceof Item){
                                code.put("code", ((Item) entry.getValue()).getCode());
                            }
                            if(entry.getValue() instanceof Container) {
                                code.put("code", ((Container) entry.getValue()).getCode());
                            }
                            itemsArray.put(code);
                        }
                        payload.put("items", itemsArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.i("Info", "InventoryActivity//Target Zone : " + this.mInventoryZoneKey);
                    Log.i("Info", "InventoryActivity//payload : " + payload);

                    // The endpoint path is built from the chosen zone key.
                    API.sendPayload(
                            payload,
                            "zones/" + this.mInventoryZoneKey + "/inventories",
                            mPostRequestListener
                    );
                })
                .setNegativeButton(R.string.no, (dialog, whichButton) -> {
                }).show();
    }

    public String[] getCurrentZone() {
        // Returns the stored array itself, so changes to it by the caller are seen here.
        return mCurrentZone;
    }

    public void setCurrentZone(String[] currentZone) {
        this.mCurrentZone = currentZone;
    }

    //  ######################################################################################################
    //  ############################################# FRAGMENTS RELATED ######################################
    //  ######################################################################################################

    public void goToNextPage() {
        // ViewPager keeps the requested page within its range, so calling this on the last page
        // leaves it in place.
        vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
    }

    public void goToPreviousPage() {
        // Back from the first page closes the activity.
        if (vpPager.getCurrentItem() != 0) {
            vpPager.setCurrentItem(vpPager.getCurrentItem() - 1);
        } else {
            finish();
        }
    }

    //  ######################################################################################################
    //  ################################################## GETTER SETTERS ##################################
    //  ######################################################################################################

    public String getInventoryZoneKey() {
        return mInventoryZoneKey;
    }

    public void setInventoryZoneKey(String position) {
        // Sets the same key that the valid check, the missing filter and the send URL use.
        this.mInventoryZoneKey = position;
    }

    public String getInventoryZoneValue() {
        return mInventoryZoneValue;
    }

    public void setInventoryZoneValue(String inventoryZoneValue) {
        this.mInventoryZoneValue = inventoryZoneValue;
    }
}

/*
 * Assigns RFID tags in one of three modes (item, container or zone), chosen from the mode
 * fragment, each with its own ViewPager of selection lists followed by a scan page. Picks from the
 * lists fill shared key and value fields, and page-change guards stop forward moves until the pick
 * a page depends on exists, loading each dependent list from the server on arrival. Tags the
 * reader reports through updateView become placeholders in shared session maps, are looked up in
 * batches by interrogate, then split into assignable and anomaly maps, regrouped and pushed to the
 * mode's scan fragment. sendPayload posts the assignable codes with the picked keys.
 */
package evlalix.idinstock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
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
import evlalix.idinstock.Listeners.ListAdapterListener;
import evlalix.idinstock.Listeners.PostRequestListener;
import evlalix.idinstock.Listeners.ScanFragmentListener;
import evlalix.idinstock.Listeners.SelectFragmentsListener;
import evlalix.idinstock.Listeners.SimpleAPIRequestListener;
import evlalix.idinstock.R;
import evlalix.idinstock.api.FetchServerDataTask;
import evlalix.idinstock.api.GetAllTask;
import evlalix.idinstock.fragment.AssignModeFragment;
import evlalix.idinstock.fragment.ObjectSelectionListFragment;
import evlalix.idinstock.fragment.ScanFragment;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.StatusMonitor;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.adapters.AssignItemPagerAdapter;
import evlalix.idinstock.utility.adapters.AssignZonePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All three modes share the same picked-key fields and the same session maps. The only per-mode
 * state is mAssignMode, which decides through getScanFragment which scan fragment receives every
 * refresh, and which pager the confirm, back and send handlers act on.
 */
public class AddTagsExpActivity extends SuperEBActivity {

    public static String TAG = "Add Tags Activity";

    private AssignModeFragment assignModeFragment;
    private ViewPager vpItemPager;
    private ViewPager vpContainerPager;
    private ViewPager vpZonePager;
    private FragmentPagerAdapter adapterViewPager;
    private FragmentPagerAdapter adapterViewPager2;
    private FragmentPagerAdapter adapterViewPager3;

    /**
     * These mode values are what mAssignMode holds and what every switch on it matches. They are
     * also the text of the short toast shown when a mode starts.
     */
    static final String ITEM = "ITEM";
    static final String CONTAINER = "CONTAINER";
    static final String ZONE = "ZONE";
    /**
     * Request code for the locate activity started by launchLocateActivityWithTargetsArray.
     * onActivityResult acts only on results that carry this code.
     */
    static final int FILTER_TARGETS = 1;
    /**
     * Empty while no mode is chosen. In that state getScanFragment returns null, updateView and
     * the interrogate callback skip their refresh, and back press finishes the activity.
     */
    private String mAssignMode = "";

    // Selection Fragments
    private ObjectSelectionListFragment selectCurrentZoneItemListFragment;
    private ObjectSelectionListFragment selectProductItemListFragment;
    private ObjectSelectionListFragment selectSizeItemListFragment;
    private ObjectSelectionListFragment selectCompanyItemListFragment;
    private ObjectSelectionListFragment selectUserItemListFragment;
    private ScanFragment scanItemFragment;

    private ObjectSelectionListFragment selectCurrentZoneContainerListFragment;
    private ObjectSelectionListFragment selectProductContainerListFragment;
    private ObjectSelectionListFragment selectSizeContainerListFragment;
    private ObjectSelectionListFragment selectCompanyContainerListFragment;
    private ObjectSelectionListFragment selectUserContainerListFragment;
    private ScanFragment scanContainerFragment;

    private ObjectSelectionListFragment selectCurrentZoneListFragment;
    private ScanFragment scanZoneFragment;

    private Toolbar mToolbar;
    private Context mContext;
    private StatusMonitor statusMonitor;

    private LinearLayout mButtonLayout;

    private APIListener mAPIListener;
    private GetResponseInterface mGetResponseCompaniesInterface;
    private GetResponseInterface mGetResponseUsersInterface;
    private GetResponseInterface mGetResponseProductsInterface;
    private GetResponseInterface mGetResponseZonesInterface;
    private PostRequestListener mPostRequestListener;

    private GetJsonResponseInterface mGetJsonItemResponseInterface;
    private GetJsonResponseInterface mGetJsonContainerResponseInterface;
    private GetJsonResponseInterface mGetJsonSizesResponseInterface;

    private ScanFragmentListener mScanFragmentListener;
    private ContainerListAdapterListener mContainerListAdapterListener;

    // List adapter listeners
    private ListAdapterListener mListAdapterListener;
    private GroupedCompanyListAdapterListener mGroupedListAdapterListener;
    private GroupedCompanyListAdapterListener mAnomalyListAdapterListener;
    private DetailedListAdapterListener mDetailedListAdapterListener;
    private GroupedCompanyListAdapterListener mOrderListAdapterListener;

    private JSONObject mItemResponseContent;
    private JSONArray mItemResponseArray;

    private JSONObject mContainerResponseContent;
    private JSONArray mContainerResponseArray;

    /**
     * Maps a product id to its name for non-container products. Each fetch adds to this map
     * without clearing it, so entries from earlier fetches stay; the container map below works the
     * same way.
     */
    private HashMap<String, String> mProductsItemList;
    private HashMap<String, String> mProductsContainerList;
    private HashMap<String, String> mSizesList;
    private HashMap<String, String> mUsersList;
    private HashMap<String, String> mCompaniesList;
    private HashMap<String, String> mZonesList;
    /**
     * Holds every code read in this session, mapped to its Item: first a placeholder with no
     * names, then the server's answer. Its size is the counter shown on the scan page, and the
     * valid and anomaly maps below hold subsets of its entries.
     */
    private HashMap<String, Object> mSessionValuesList;
    private HashMap<String, Object> mSessionValuesValidList;
    private HashMap<String, Object> mSessionValuesAnomalyList;
    /**
     * Codes read but not yet answered by the server. updateView fills it, and the interrogate
     * callback removes each code it gets an answer for. Until then a code is included again in
     * every later lookup.
     */
    HashMap<String, Object> mSessionValuesListToIdentify;
    /**
     * Grouped views of the valid and anomaly maps, keyed by product name and size name. The format
     * methods rebuild them from scratch after each change instead of editing them in place.
     */
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesAnomalyList;
    private ArrayList<String> mNewTags;


    /**
     * Key and display value of each pick from the selection lists. The keys go into the payload,
     * and the product key also goes into the sizes request. They stay null until picked, and the
     * page guards treat null as a missing pick.
     */
    private String mCurrentZoneKey = null, mCurrentZoneValue = null;
    private String mProductKey = null, mProductValue = null;
    private String mSizeKey = null, mSizeValue = null;
    private String mCompanyKey = null, mCompanyValue = null;
    private String mUserKey = null, mUserValue = null;
    /**
     * These arrays are read and written only through the accessors near the end of the class.
     */
    private String[] mCurrentZone, mProduct, mCompany;
    /**
     * The last page shown in the item or container pager. onPageSelected compares it with the new
     * position to tell forward moves, which run the guards and list loads, from backward ones,
     * which skip them.
     */
    private int previousPos = 0;
    /**
     * While true, each RFID event in updateView leads to a server lookup of the codes still
     * pending.
     */
    private boolean mDoFetchServerData = true;
    private boolean mAlternateMode = false;


    /**
     * Callbacks from the mode fragment, one per mode button. The implementation in onCreate sets
     * mAssignMode, starts that mode's list loads, and swaps the row of mode buttons for the mode's
     * pager.
     */
    public interface AssignModeListener {
        void OnAssignItemClick();

        void OnAssignContainerClick();

        void OnAssignZoneClick();
    }

    private AssignModeListener mAssignModeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session maps are created before any listener is built, because every listener below
        // reads or replaces them. The fragment references are taken from the pager adapters before
        // setListeners is called on them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tags_exp);

        // The mode fragment is part of the layout rather than a pager page, so it is looked up by
        // id once setContentView has run.
        assignModeFragment = (AssignModeFragment) getSupportFragmentManager().findFragmentById(R.id.assign_mode_fragment);

        initToolbar();

        statusMonitor = new StatusMonitor();

        mSessionValuesList = new HashMap<>();
        mSessionValuesValidList = new HashMap<>();
        mSessionValuesAnomalyList = new HashMap<>();
        mSessionValuesListToIdentify = new HashMap<>();
        mSessionGroupValuesList = new HashMap<>();
        mSessionGroupValuesAnomalyList = new HashMap<>();

        mProductsItemList = new HashMap<>();
        mProductsContainerList = new HashMap<>();

        mNewTags = new ArrayList<>();

        // The application context is kept for toasts. Callbacks that may run after a configuration
        // change use it instead of the activity.
        mContext = App.getContext();

        mNordicReader = ((App) App.getApplication()).getNordicReader();
        // Reading stays off until a scan page is reached. The page-change listeners switch it to
        // streaming at that point.
        Reader.setReadType("READ_NONE");

        AssignModeListener mAssignModeListener = new AssignModeListener() {
            @Override
            public void OnAssignItemClick() {
                mAssignMode = ITEM;
                // mAssignMode is set before the loads start, because their response handlers
                // switch on it to decide which fragment to fill.
                runOnUiThread(() -> Toast.makeText(mContext, mAssignMode, Toast.LENGTH_SHORT).show());
                // Zones and products are requested at once because they are the first two pages.
                // Sizes, companies and users are requested later, when the user moves forward past
                // the pick each one depends on.
                prepareZonesListFragment();
                prepareProductsItemListFragment();

                vpItemPager.setVisibility(View.VISIBLE);
                mButtonLayout.setVisibility(View.GONE);
            }

            @Override
            public void OnAssignContainerClick() {
                mAssignMode = CONTAINER;
                runOnUiThread(() -> Toast.makeText(mContext, mAssignMode, Toast.LENGTH_SHORT).show());
                prepareZonesListFragment();
                // The container product request differs only in its filter. Unlike the item
                // variant, an empty result here does not skip the product page.
                prepareProductsContainerListFragment();

                vpContainerPager.setVisibility(View.VISIBLE);
                mButtonLayout.setVisibility(View.GONE);
            }

            @Override
            public void OnAssignZoneClick() {
                mAssignMode = ZONE;
                runOnUiThread(() -> Toast.makeText(mContext, mAssignMode, Toast.LENGTH_SHORT).show());
                // Zone mode needs only the zone list, since its pager holds just the zone page and
                // the scan page.
                prepareZonesListFragment();

                vpZonePager.setVisibility(View.VISIBLE);
                mButtonLayout.setVisibility(View.GONE);
            }
        };

        assignModeFragment.setListener(mAssignModeListener);

        // One listener serves every selection fragment of all three pagers. A pick made in one
        // mode therefore sets the same field that another mode later reads.
        SelectFragmentsListener selectFragmentsItemListener = new SelectFragmentsListener() {
            @Override
            public void OnItemClick(String model, String key, String value, View v) {

                // The model string names which pick changed. Any other value leaves all picks as
                // they were, but the keyboard is still hidden below.
                switch (model) {
                    case "Zone":
                        mCurrentZoneKey = key;
                        mCurrentZoneValue = value;
                        break;
                    case "Product":
                        mProductKey = key;
                        mProductValue = value;
                        break;
                    case "Size":
                        mSizeKey = key;
                        mSizeValue = value;
                        break;
                    case "Company":
                        mCompanyKey = key;
                        mCompanyValue = value;
                        break;
                    case "User":
                        mUserKey = key;
                        mUserValue = value;
                        break;
                }

                ObjectSelectionListFragment.hideKeyboardFrom(mContext, v);
            }

            @Override
            public void OnItemScanned(String model, Object object) {

            }

            @Override
            public void OnConfirmClick() {
                // Confirm advances the active pager, and the page-change guard then turns it back
                // if the next page's prerequisite is missing. For example, confirming on the zone
                // page with no zone picked moves to page 1, whose guard returns the pager to page
                // 0.
                switch (mAssignMode) {
                    case ITEM:
                        goToNextPage(vpItemPager);
                        break;
                    case CONTAINER:
                        goToNextPage(vpContainerPager);
                        break;
                    case ZONE:
                        goToNextPage(vpZonePager);
                        break;
                }
            }

            @Override
            public void OnAlternateConfirmClick() {

            }
        };

        mScanFragmentListener = new ScanFragmentListener() {
            @Override
            public void OnExpressCheck(boolean isChecked) {

            }

            @Override
            public void OnButtonSendClick() {
                // The two checks are independent. A reachable but unauthenticated server opens the
                // login screen, and any reachable server also leads to sendPayload; only an
                // unreachable one gets the toast alone.
                if (StatusMonitor.isReachable == true && StatusMonitor.isUserAuthenticated == false) {
                    launchActivity(LogInActivity.class);
                }
                if (StatusMonitor.isReachable == false) {
                    runOnUiThread(() -> Toast.makeText(mContext, R.string.server_not_reachable, Toast.LENGTH_SHORT).show());
                } else {
                    sendPayload();
                }
            }

            @Override
            public void OnButtonClearClick() {
                // Each old map is emptied before it is replaced, so any holder of the old instance
                // also sees it empty. The pending map is only emptied, not replaced, so answers to
                // lookups already sent find their codes gone from the session and are dropped.
                mNordicReader.clearView();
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
                getScanFragment().updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                getScanFragment().updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                getScanFragment().updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnButtonAddContainerClick() {

            }

            @Override
            public void OnButtonEditContainerClick(Object container) {

            }

            @Override
            public void OnButtonClearItemsClick(String dataType, HashMap<String, Object> values) {

                // values are the entries shown in the detail list. Each code is removed from the
                // session and from the valid or anomaly map, and then only that side is regrouped.
                switch (dataType) {
                    case "GROUP_TYPE":

                        for (Object object : values.values()) {
                            mSessionValuesList.remove(((Item) object).getCode());
                            mSessionValuesValidList.remove(((Item) object).getCode());
                        }

                        // Regrouping from what remains in the valid map makes a group with all its
                        // codes removed disappear, and shrinks a group that lost only some of
                        // them.
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        getScanFragment().updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);

                        break;

                    case "ANOMALY_TYPE":

                        for (Object object : values.values()) {
                            mSessionValuesList.remove(((Item) object).getCode());
                            mSessionValuesAnomalyList.remove(((Item) object).getCode());
                        }

                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        getScanFragment().updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);

                        break;
                }

                // The detail list is emptied for both types afterwards, because every entry it
                // showed has just been removed.
                getScanFragment().updateDetailedAdapter(new HashMap<>(), dataType);
                getScanFragment().updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnButtonClearGroupItemsClick(String dataType) {

                switch (dataType) {
                    case "GROUP_TYPE":

                        // Removing by the valid map's keys drops exactly the valid codes from the
                        // session. Anomalies and unanswered placeholders stay counted.
                        for (String key : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(key);
                        }

                        mSessionValuesValidList.clear();
                        mSessionValuesValidList = new HashMap<>();
                        mSessionGroupValuesList.clear();
                        mSessionGroupValuesList = new HashMap<>();
                        getScanFragment().updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);

                        break;

                    case "ANOMALY_TYPE":

                        for (String key : mSessionValuesAnomalyList.keySet()) {
                            mSessionValuesList.remove(key);
                        }

                        mSessionValuesAnomalyList.clear();
                        mSessionValuesAnomalyList = new HashMap<>();
                        mSessionGroupValuesAnomalyList.clear();
                        mSessionGroupValuesAnomalyList = new HashMap<>();

                        // Regrouping the freshly emptied anomaly map yields an empty group map,
                        // the same result the valid branch gets by resetting directly.
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        getScanFragment().updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);

                        break;
                }

                getScanFragment().updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnItemSelected(GroupItem item) {

            }

            @Override
            public void OnLoadingMissingList() {

            }
        };

        mGroupedListAdapterListener = new GroupedCompanyListAdapterListener() {

            @Override
            public void OnClick(TripleKey key) {

            }

            @Override
            public void OnLongClick(TripleKey item) {
                // A long press opens the locate activity for the whole group. Codes it sends back
                // are handled by the GROUP_TYPE branch of onActivityResult.
                GroupItem groupValues = mSessionGroupValuesList.get(item);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, "GROUP_TYPE");
            }

            @Override
            public void OnRemoveIconClick(TripleKey key) {
                // Every code in the group leaves both the session and the valid map before the
                // groups are rebuilt. A group of four therefore lowers the counter by four.
                GroupItem groupToRemove = mSessionGroupValuesList.get(key);

                for (Object object : groupToRemove.getItemsList()) {
                    mSessionValuesList.remove(((Item) object).getCode());
                    mSessionValuesValidList.remove(((Item) object).getCode());
                }

                mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                getScanFragment().updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                getScanFragment().updateCounter(mSessionValuesList.size());

            }
        };

        mAnomalyListAdapterListener = new GroupedCompanyListAdapterListener() {

            @Override
            public void OnClick(TripleKey key) {

            }

            @Override
            public void OnLongClick(TripleKey item) {
                // Passing ANOMALY_TYPE routes the codes returned from the locate activity to the
                // anomaly branch of onActivityResult.
                GroupItem groupValues = mSessionGroupValuesAnomalyList.get(item);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, "ANOMALY_TYPE");
            }

            @Override
            public void OnRemoveIconClick(TripleKey key) {
                // This mirrors the valid-group removal, but against the anomaly maps, so valid
                // entries and their groups are untouched.
                GroupItem groupToRemove = mSessionGroupValuesAnomalyList.get(key);

                for (Object object : groupToRemove.getItemsList()) {
                    mSessionValuesList.remove(((Item) object).getCode());
                    mSessionValuesAnomalyList.remove(((Item) object).getCode());
                }

                mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                getScanFragment().updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                getScanFragment().updateCounter(mSessionValuesList.size());

            }
        };

        mDetailedListAdapterListener = new DetailedListAdapterListener() {
            @Override
            public void OnLongClick(Object item, String dataType) {
                // A single item is wrapped in a one-element GroupItem, carrying the item's own ids
                // and names, so the locate activity can take it the same way as a group. The -1 is
                // the same value the group builders pass in that position.
                Item castItem = (Item) item;
                ArrayList<Object> groupArray = new ArrayList<>();
                groupArray.add(item);
                GroupItem groupValues = new GroupItem(castItem.getProductId(), castItem.getSizeId(), castItem.getCompanyId(), castItem.getProductName(), castItem.getSizeName(), castItem.getCompanyName(), -1, groupArray);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, dataType);
            }

            @Override
            public void OnRemoveIconClick(String dataType, HashMap<String, Object> adapterList, String key) {

                // Case order does not affect matching in Java. default catches every type other
                // than the two named ones: it removes the code from the session only and regroups
                // the whole session into the main list.
                switch (dataType) {
                    case "GROUP_TYPE":

                        mSessionValuesList.remove(key);
                        mSessionValuesValidList.remove(key);

                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        getScanFragment().updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);

                        break;

                    default:

                        mSessionValuesList.remove(key);

                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesList);
                        getScanFragment().updateAdapter(mSessionValuesList, mSessionGroupValuesList);

                        break;

                    case "ANOMALY_TYPE":

                        mSessionValuesList.remove(key);
                        mSessionValuesAnomalyList.remove(key);

                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        getScanFragment().updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);

                        break;
                }

                // adapterList is the detail list's own map. Removing the key there and passing the
                // map back refreshes the list the user is looking at.
                adapterList.remove(key);
                getScanFragment().updateDetailedAdapter(adapterList, dataType);
                getScanFragment().updateCounter(mSessionValuesList.size());
            }
        };

        // This listener, like the container one below, only fills listener slots of the scan
        // fragments; none of its callbacks does anything.
        mOrderListAdapterListener = new GroupedCompanyListAdapterListener() {

            @Override
            public void OnClick(TripleKey key) {

            }

            @Override
            public void OnLongClick(TripleKey item) {

            }

            @Override
            public void OnRemoveIconClick(TripleKey key) {

            }
        };

        mContainerListAdapterListener = new ContainerListAdapterListener() {
            @Override
            public void OnClick(TripleKey tripleKey) {

            }

            @Override
            public void OnContainerLongClick(TripleKey key) {

            }

            @Override
            public void OnContentLongClick(TripleKey key) {

            }

            @Override
            public void OnRemoveContainerClick(String type, String key) {

            }

            @Override
            public void OnRemoveContentClick(String type, String parentKey, String childKey) {

            }
        };

        // Adding Fragments
        mButtonLayout = (LinearLayout) findViewById(R.id.assignation_type_layout);
        // The item and container pagers use the same adapter class. Its pages are the zone,
        // product, size, company and user lists at indices 0 to 4 and the scan page at 5, as the
        // prepare methods' fragment choices show. The casts below rely on that order.
        vpItemPager = (ViewPager) findViewById(R.id.pager);
        adapterViewPager = new AssignItemPagerAdapter(getSupportFragmentManager(), mContext);
        vpItemPager.setAdapter(adapterViewPager);

        selectCurrentZoneItemListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(0);
        selectProductItemListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(1);
        selectSizeItemListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(2);
        selectCompanyItemListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(3);
        selectUserItemListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(4);
        scanItemFragment = (ScanFragment) adapterViewPager.getItem(5);

        vpContainerPager = (ViewPager) findViewById(R.id.pager2);
        adapterViewPager2 = new AssignItemPagerAdapter(getSupportFragmentManager(), mContext);
        vpContainerPager.setAdapter(adapterViewPager2);

        selectCurrentZoneContainerListFragment = (ObjectSelectionListFragment) adapterViewPager2.getItem(0);
        selectProductContainerListFragment = (ObjectSelectionListFragment) adapterViewPager2.getItem(1);
        selectSizeContainerListFragment = (ObjectSelectionListFragment) adapterViewPager2.getItem(2);
        selectCompanyContainerListFragment = (ObjectSelectionListFragment) adapterViewPager2.getItem(3);
        selectUserContainerListFragment = (ObjectSelectionListFragment) adapterViewPager2.getItem(4);
        scanContainerFragment = (ScanFragment) adapterViewPager2.getItem(5);

        vpZonePager = (ViewPager) findViewById(R.id.pager3);
        // The zone pager has its zone list at index 0 and its scan page at index 1. onBackPressed
        // and sendPayload use these same indices.
        adapterViewPager3 = new AssignZonePagerAdapter(getSupportFragmentManager(), mContext);
        vpZonePager.setAdapter(adapterViewPager3);

        selectCurrentZoneListFragment = (ObjectSelectionListFragment) adapterViewPager3.getItem(0);
        scanZoneFragment = (ScanFragment) adapterViewPager3.getItem(1);

        // Every selection fragment gets the single pick listener built above, so picks from all
        // pagers update the same fields.
        selectCurrentZoneItemListFragment.setListeners(selectFragmentsItemListener);

        selectCurrentZoneContainerListFragment.setListeners(selectFragmentsItemListener);

        selectCurrentZoneListFragment.setListeners(selectFragmentsItemListener);

        selectProductItemListFragment.setListeners(selectFragmentsItemListener);

        selectProductContainerListFragment.setListeners(selectFragmentsItemListener);

        selectSizeItemListFragment.setListeners(selectFragmentsItemListener);

        selectSizeContainerListFragment.setListeners(selectFragmentsItemListener);

        selectCompanyItemListFragment.setListeners(selectFragmentsItemListener);

        selectCompanyContainerListFragment.setListeners(selectFragmentsItemListener);

        selectUserItemListFragment.setListeners(selectFragmentsItemListener);

        selectUserContainerListFragment.setListeners(selectFragmentsItemListener);

        // All three scan fragments share the same listeners. A button on any scan page acts on the
        // shared session maps and refreshes whichever fragment getScanFragment returns for the
        // current mode.
        scanItemFragment.setListeners(mScanFragmentListener, mGroupedListAdapterListener, mOrderListAdapterListener, mAnomalyListAdapterListener, mDetailedListAdapterListener, mContainerListAdapterListener);
        scanContainerFragment.setListeners(mScanFragmentListener, mGroupedListAdapterListener, mOrderListAdapterListener, mAnomalyListAdapterListener, mDetailedListAdapterListener, mContainerListAdapterListener);
        scanZoneFragment.setListeners(mScanFragmentListener, mGroupedListAdapterListener, mOrderListAdapterListener, mAnomalyListAdapterListener, mDetailedListAdapterListener, mContainerListAdapterListener);

        vpItemPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Guards run only on forward moves or reselection. Pages 1 to 3 send the pager
                // back to the page whose pick is missing, and a forward arrival with the pick
                // present loads the next list. For example, at page 1 with no product picked,
                // swiping to 2 calls setCurrentItem(1), so previousPos ends at 1 and the next
                // forward swipe is checked again.
                if (previousPos <= position) {
                    if (position == 0 && mCurrentZoneKey == null) {
                        vpItemPager.setCurrentItem(0);
                    }
                    // The product page needs a zone to be picked first.
                    if (position == 1) {
                        if (mCurrentZoneKey == null) {
                            vpItemPager.setCurrentItem(0);
                        }
                    }
                    if (position == 2) {
                        if (mProductKey == null) {
                            vpItemPager.setCurrentItem(1);
                        } else {
                            // Sizes load only on a strict forward move, so reselecting page 2 does
                            // not fetch them again. The request uses mProductKey, which the guard
                            // has just confirmed is set.
                            if (previousPos < position) {
                                prepareSizesListFragment();
                            }
                        }
                    }
                    if (position == 3) {
                        if (mSizeKey == null) {
                            vpItemPager.setCurrentItem(2);
                        } else {
                            if (previousPos < position) {
                                prepareCompaniesListFragment();
                            }
                        }
                    }
                    // Page 4 has no guard, so a missing company pick still allows moving on. The
                    // null company key is then handled when sendPayload builds each entry.
                    if (position == 4) {
                        if (previousPos < position) {
                            prepareUsersListFragment();
                        }
                    }
                    // Reaching the scan page switches the reader to streaming. Tags read from then
                    // on arrive through updateView.
                    if (position == 5) {
                        Reader.setReadType("READ_STREAM");
                    }
                }

                // Records the page shown (a guard above may have turned back to the page still
                // required) for the next direction test. This is the field shared with the
                // container pager.
                if (previousPos != position) {
                    previousPos = vpItemPager.getCurrentItem();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        vpContainerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Mirrors the item pager's guards without the page 0 check. It loads the same
                // lists, and the load handlers pick the container fragments through mAssignMode.
                if (previousPos <= position) {
                    if (position == 1) {
                        if (mCurrentZoneKey == null) {
                            vpContainerPager.setCurrentItem(0);
                        }
                    }
                    if (position == 2) {
                        if (mProductKey == null) {

                            vpContainerPager.setCurrentItem(1);
                        } else {
                            if (previousPos < position) {

                                prepareSizesListFragment();
                            }
                        }
                    }
                    if (position == 3) {
                        if (mSizeKey == null) {

                            vpContainerPager.setCurrentItem(2);
                        } else {
                            if (previousPos < position) {

                                prepareCompaniesListFragment();
                            }
                        }
                    }
                    if (position == 4) {
                        if (previousPos < position) {
                            prepareUsersListFragment();
                        }
                    }
                    if (position == 5) {
                        Reader.setReadType("READ_STREAM");
                    }
                }

                if (previousPos != position) {
                    previousPos = vpContainerPager.getCurrentItem();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Zone mode has no dependent lists; only the scan page turns on continuous reading.
        vpZonePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    Reader.setReadType("READ_STREAM");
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

    @Override
    protected void onResume() {
        // The activity registers itself as a reader listener while resumed and removes itself in
        // onPause. Reader events therefore reach it as a listener only between the two calls.
        super.onResume();
        getActivityReaderPreset(this);
        activityVisible = true;
        if (mNordicReader != null) {
            mNordicReader.addListener(this);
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
        // An open drawer gets the default back handling. Otherwise back steps through the active
        // mode's pages, on a scan page first returns from a sublist to the main list, leaves the
        // mode from the first page, and closes the activity when no mode is set.
        if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        } else {
            if (mAssignMode != "") {
                switch (mAssignMode) {
                    case ITEM:
                        if (vpItemPager.getCurrentItem() > 0) {

                            // Page 5 is this pager's scan page. Its fragment may be showing a
                            // detail list, which back closes before any page change.
                            if (vpItemPager.getCurrentItem() == 5) {
                                if (!scanItemFragment.isOnMainList()) {
                                    scanItemFragment.showMainList();
                                } else {
                                    vpItemPager.setCurrentItem(vpItemPager.getCurrentItem() - 1);
                                }
                            } else {
                                vpItemPager.setCurrentItem(vpItemPager.getCurrentItem() - 1);
                            }

                        } else {
                            // Leaving the mode shows the mode buttons again. The scanned session
                            // is kept; the mode's picks are dropped, so another mode starts with
                            // none.
                            for (int i = 0; i < 5; i++) {
                                ((ObjectSelectionListFragment) adapterViewPager.getItem(i)).resetList();
                            }
                            mAssignMode = "";
                            vpItemPager.setVisibility(View.GONE);
                            mButtonLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case CONTAINER:
                        if (vpContainerPager.getCurrentItem() > 0) {

                            if (vpContainerPager.getCurrentItem() == 5) {
                                if (!scanContainerFragment.isOnMainList()) {
                                    scanContainerFragment.showMainList();
                                } else {
                                    vpContainerPager.setCurrentItem(vpContainerPager.getCurrentItem() - 1);
                                }
                            } else {
                                vpContainerPager.setCurrentItem(vpContainerPager.getCurrentItem() - 1);
                            }
                        } else {
                            for (int i = 0; i < 5; i++) {
                                ((ObjectSelectionListFragment) adapterViewPager2.getItem(i)).resetList();
                            }
                            mAssignMode = "";
                            vpContainerPager.setVisibility(View.GONE);
                            mButtonLayout.setVisibility(View.VISIBLE);
                        }
                        break;

                    case ZONE:
                        if (vpZonePager.getCurrentItem() > 0) {

                            // In the zone pager the scan page is page 1, so the sublist check
                            // happens there instead of at page 5.
                            if (vpZonePager.getCurrentItem() == 1) {
                                if (!scanZoneFragment.isOnMainList()) {
                                    scanZoneFragment.showMainList();
                                } else {
                                    vpZonePager.setCurrentItem(vpZonePager.getCurrentItem() - 1);
                                }
                            } else {
                                vpZonePager.setCurrentItem(vpZonePager.getCurrentItem() - 1);
                            }
                        } else {
                            selectCurrentZoneListFragment.resetList();
                            mAssignMode = "";
                            vpZonePager.setVisibility(View.GONE);
                            mButtonLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The locate activity returns the codes to drop in result and the list they came from in
        // result_type. Any result code other than RESULT_OK changes nothing.
        if (requestCode == FILTER_TARGETS) {

            switch (resultCode) {
                case RESULT_OK: {

                    ArrayList<String> result = data.getStringArrayListExtra("result");
                    String type = data.getStringExtra("result_type");

                    HashMap<String, Object> removedValues = new HashMap<>();

                    switch (type) {
                        case "GROUP_TYPE":
                            // Each returned code leaves the session and the valid map, and the
                            // groups are then rebuilt from what is left. For example, with ten
                            // codes in the session and three of them returned, the counter shows
                            // seven.
                            for (String key : result) {
                                removedValues.put(key, mSessionValuesList.get(key));

                                mSessionValuesList.remove(key);
                                mSessionValuesValidList.remove(key);
                            }

                            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                            getScanFragment().updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);

                            break;

                        case "ANOMALY_TYPE":
                            for (String key : result) {
                                mSessionValuesAnomalyList.remove(key);
                                mSessionValuesList.remove(key);
                            }

                            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                            getScanFragment().updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);

                            break;

                    }

                    // The counter follows the session size, so it drops for both types of removal.
                    getScanFragment().updateCounter(mSessionValuesList.size());
                    break;
                }
            }
        }
    }

    /**
     * The group is passed as an extra, so GroupItem must be Serializable or Parcelable for
     * putExtra to accept it. TARGET_TYPE tells the other activity which list the group came from,
     * and its result_type answer routes the removals in onActivityResult.
     */
    protected void launchLocateActivityWithTargetsArray(Class activity, GroupItem groupItem, String extraType) {
        Intent i = new Intent(AddTagsExpActivity.this, activity);
        i.putExtra("TARGET_GROUP", groupItem);
        i.putExtra("TARGET_TYPE", extraType);
        startActivityForResult(i, FILTER_TARGETS);
    }

    @Override
    public void updateView(String eventType, Object eventData) {
        // All of this runs on the UI thread, so session maps change only there on this path. The
        // timer callback below also moves to the UI thread before it reads the pending map.
        this.runOnUiThread(() -> {
            // Tags read with no mode chosen (the reader may still stream after the user left the
            // scan page for the mode buttons) are dropped: there is no scan page to take them.
            if (getScanFragment() == null) {
                return;
            }
            switch (eventType) {
                case "RFID":
                    // Only events typed RFID are handled, and their data is a list of codes. A
                    // code already in the session is skipped, so repeated reads of one tag count
                    // once.
                    ArrayList<String> eventDataArray = (ArrayList<String>) eventData;
                    for (String tagCode : eventDataArray) {
                        if (!mSessionValuesList.containsKey(tagCode)) {
                            // The placeholder holds only the code. Its null product and size names
                            // keep it out of every group until the server answers.
                            Item newItemEntry = new Item(false, false, tagCode, null, null, null, null, null, null, -1, 0, null, null, null, null, null, null, null, null);
                            mSessionValuesList.put(tagCode, newItemEntry);
                            mSessionValuesListToIdentify.put(tagCode, newItemEntry);
                        }
                    }

                    // The counter rises as soon as a tag is read, before the server has said
                    // whether the tag is valid or an anomaly.
                    getScanFragment().updateCounter(mSessionValuesList.size());

                    if (mDoFetchServerData) {
                        // Each event gets its own Timer. An event that brings the pending count to
                        // 5 waits 3000 ms; one that brings it to 25 sends at once and cancels the
                        // unused timer, ending its thread.
                        Timer launchInterrogation = new Timer();

                        // Interrogate at once when enough tags are pending, otherwise after a delay
                        if (mSessionValuesListToIdentify.size() >= 20) {

                            // A shallow clone is sent, so codes added to the pending map later do
                            // not change this request. The pending entries themselves stay until
                            // an answer arrives.
                            HashMap<String, Item> clonedValues = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                            interrogate(clonedValues);
                            launchInterrogation.cancel();
                        } else {
                            launchInterrogation.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Cancelling from inside run lets this task finish and ends
                                    // the timer's thread, so each timer serves one lookup. The
                                    // lookup moves to the UI thread because the timer runs on its
                                    // own thread.
                                    launchInterrogation.cancel();
                                    runOnUiThread(() -> {
                                        HashMap<String, Item> clonedValues = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                                        interrogate(clonedValues);
                                    });
                                }

                            }, 3000);
                        }
                    }

                    break;
            }
        });


    }

    /**
     * Sends the given codes to items/content and supplies a new callback that turns the answer
     * into Items. The callback is stored in mAPIListener and also passed with the request, so each
     * request keeps the callback created for it.
     */
    public void interrogate(HashMap<String, Item> values) {

        HashMap<String, Item> responseValues = new HashMap<>();
        mAPIListener = (updatedList) -> {
            try {

                // Known items and known containers are parsed the same way. The first identifier's
                // code is the map key, product and size come from productSize, and cycles, zone
                // and times are read directly.
                if (updatedList.getJSONArray("items").length() > 0) {
                    for (int i = 0; i < updatedList.getJSONArray("items").length(); i++) {

                        JSONObject jsonItem = updatedList.getJSONArray("items").getJSONObject(i);


                        String code = jsonItem.getJSONArray("identifiers").getJSONObject(0).getString("code");
                        String id = jsonItem.getString("id");
                        String productId = jsonItem.getJSONObject("productSize").getJSONObject("product").getString("id");
                        String sizeId = jsonItem.getJSONObject("productSize").getJSONObject("size").getString("id");
                        // optString gives an empty string when companyId is absent. isNull below
                        // is true for an absent key as well as for JSON null, and either way the
                        // company name becomes Unknown without company being read.
                        String companyId = jsonItem.optString("companyId", "");
                        String companyName;
                        if (jsonItem.isNull("companyId")) {
                            companyName = "Unknown";
                        } else {
                            companyName = jsonItem.getJSONObject("company").getString("name");
                        }
                        String productName = jsonItem.getJSONObject("productSize").getJSONObject("product").getString("name");
                        String sizeName = jsonItem.getJSONObject("productSize").getJSONObject("size").getString("name");
                        int cycles = jsonItem.getInt("cycles");
                        String currentZone = jsonItem.getString("currentZoneId");
                        String createdAt = jsonItem.getString("createdAt");
                        String lastMoveTime = jsonItem.getString("lastMoveTime");
                        // Answered Items differ from placeholders in the second constructor flag,
                        // which is true here, and they carry real names. Real names send them to
                        // the anomaly map below.
                        Item item = new Item(false, true, code, id, productId, sizeId, companyId, productName, sizeName, cycles, 0, companyName, currentZone, null, null, null, createdAt, lastMoveTime, null);

                        responseValues.put(code, item);
                    }
                }

                if (updatedList.getJSONArray("containers").length() > 0) {
                    for (int i = 0; i < updatedList.getJSONArray("containers").length(); i++) {

                        JSONObject jsonItem = updatedList.getJSONArray("containers").getJSONObject(i);

                        String code = jsonItem.getJSONArray("identifiers").getJSONObject(0).getString("code");
                        String id = jsonItem.getString("id");
                        String productId = jsonItem.getJSONObject("productSize").getJSONObject("product").getString("id");
                        String sizeId = jsonItem.getJSONObject("productSize").getJSONObject("size").getString("id");
                        String companyId = jsonItem.optString("companyId", "");
                        String companyName;
                        if (jsonItem.isNull("companyId")) {
                            companyName = "Unknown";
                        } else {
                            companyName = jsonItem.getJSONObject("company").getString("name");
                        }
                        String productName = jsonItem.getJSONObject("productSize").getJSONObject("product").getString("name");
                        String sizeName = jsonItem.getJSONObject("productSize").getJSONObject("size").getString("name");
                        int cycles = jsonItem.getInt("cycles");
                        String currentZone = jsonItem.getString("currentZoneId");
                        String createdAt = jsonItem.getString("createdAt");
                        String lastMoveTime = jsonItem.getString("lastMoveTime");
                        Item item = new Item(false, true, code, id, productId, sizeId, companyId, productName, sizeName, cycles, 0, companyName, currentZone, null, null, null, createdAt, lastMoveTime, null);

                        responseValues.put(code, item);
                    }
                }

                // Codes the server does not know at all become Items whose product, size and
                // company are named Unknown. These are what the valid map accepts below.
                if (updatedList.getJSONArray("unknownCodes").length() > 0) {
                    for (int i = 0; i < updatedList.getJSONArray("unknownCodes").length(); i++) {
                        String code = updatedList.getJSONArray("unknownCodes").getString(i);
                        Item unknownCode = new Item(false, true, code, null, null, null, null, "Unknown", "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
                        responseValues.put(code, unknownCode);
                    }
                }

                // unknownObjects carry an id as well as a code, but they are named Unknown the
                // same way, so they also count as assignable.
                if (updatedList.getJSONArray("unknownObjects").length() > 0) {
                    for (int i = 0; i < updatedList.getJSONArray("unknownObjects").length(); i++) {
                        String id = updatedList.getJSONArray("unknownObjects").getJSONObject(i).getString("id");
                        String code = updatedList.getJSONArray("unknownObjects").getJSONObject(i).getString("code");
                        Item unknownObject = new Item(false, true, code, id, null, null, null, "Unknown", "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
                        responseValues.put(code, unknownObject);
                    }
                }


            } catch (JSONException e) {
                // A parse error stops parsing at that point. Entries already placed in
                // responseValues are still applied by the loop below.
                e.printStackTrace();
            }

            // Every answered code leaves the pending queue; one still in the session replaces its
            // placeholder.
            for (HashMap.Entry<String, Item> updatedEntry : responseValues.entrySet()) {

                mSessionValuesListToIdentify.remove(updatedEntry.getKey());
                if (!mSessionValuesList.containsKey(updatedEntry.getKey())) {
                    continue;
                }
                mSessionValuesList.put(updatedEntry.getKey(), updatedEntry.getValue());

                // Unknown tags can be assigned; already known ones are anomalies
                if ((updatedEntry.getValue().getProductName().equals("Unknown")) && (updatedEntry.getValue().getSizeName().equals("Unknown"))) {
                    mSessionValuesValidList.put(updatedEntry.getKey(), updatedEntry.getValue());
                } else {
                    mSessionValuesAnomalyList.put(updatedEntry.getKey(), updatedEntry.getValue());
                }

            }

            // Both group maps are rebuilt after every answer, even when only one side changed.
            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);

            // With no mode chosen (the user left it meanwhile) there is no scan page to refresh.
            if (getScanFragment() == null) {
                return;
            }
            getScanFragment().updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
            getScanFragment().updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
            getScanFragment().updateCounter(mSessionValuesList.size());
        };

        String sendString = new String();
        JSONObject sendJSON = new JSONObject();
        JSONArray identifiersJSONArray = new JSONArray();

        try {
            for (HashMap.Entry<String, Item> entry : values.entrySet()) {
                JSONObject identifierJSON = new JSONObject();
                identifierJSON.put("code", entry.getValue().getCode());
                identifiersJSONArray.put(identifierJSON);
            }

            // The request body has the form
            // {"details":"default","identifiers":[{"code":...},...]}, with one identifier per code
            // in values.
            sendJSON.put("details", "default");
            sendJSON.put("identifiers", identifiersJSONArray);

            sendString = sendJSON.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SimpleAPIRequestListener requestListener = new SimpleAPIRequestListener(this);

        API.getScanData(requestListener, sendString, mAPIListener, "items/content");
    }

    public void prepareProductsItemListFragment() {

        // The handler stores the raw response, then copies each id and name pair from
        // paginatedData into mProductsItemList. An entry missing id or name is skipped, and the
        // rest still load.
        mGetJsonItemResponseInterface = new GetJsonResponseInterface() {

            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading order list...", false);
            }

            @Override
            public void getResponseResult(JSONObject result) {
                StopWaitingDialog();
                mItemResponseContent = result;
                System.out.println("###############PREPARE PRODUCT VALUES : " + result);
                try {
                    mItemResponseArray = mItemResponseContent.getJSONArray("paginatedData");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (mItemResponseArray.length() > 0) {

                    for (int i = 0; mItemResponseArray.length() > i; i++) {
                        try {
                            String key = mItemResponseArray.getJSONObject(i).getString("id");
                            String value = mItemResponseArray.getJSONObject(i).getString("name");
                            mProductsItemList.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    selectProductItemListFragment.updateAdapter(mProductsItemList);
                    selectProductItemListFragment.applyFilter();

                } else {
                    // An empty product list moves the item pager on past the product page.
                    goToNextPage(vpItemPager);
                }

            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show());
            }

            @Override
            public void getArrayResponseResult(JSONArray result) {

            }

        };

        // The request asks only for non-container products, sorted in ascending order.
        new FetchServerDataTask(mGetJsonItemResponseInterface).execute("products/filter?isContainer=false&order=asc");
    }

    public void prepareProductsContainerListFragment() {

        mGetJsonContainerResponseInterface = new GetJsonResponseInterface() {

            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading order list...", false);
            }

            @Override
            public void getResponseResult(JSONObject result) {
                StopWaitingDialog();
                mContainerResponseContent = result;
                System.out.println("################SERVER RESPONSE CONTAINER : " + result);
                try {
                    mContainerResponseArray = mContainerResponseContent.getJSONArray("paginatedData");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Unlike the item variant, an empty container list leaves the page and the
                // fragment as they are.
                if (mContainerResponseArray.length() > 0) {

                    for (int i = 0; mContainerResponseArray.length() > i; i++) {
                        try {
                            String key = mContainerResponseArray.getJSONObject(i).getString("id");
                            String value = mContainerResponseArray.getJSONObject(i).getString("name");
                            mProductsContainerList.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    selectProductContainerListFragment.updateAdapter(mProductsContainerList);
                    selectProductContainerListFragment.applyFilter();

                }

            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void getArrayResponseResult(JSONArray result) {

            }

        };

        new FetchServerDataTask(mGetJsonContainerResponseInterface).execute("products/filter?isContainer=true&order=asc");
    }

    public void prepareSizesListFragment() {

        mGetJsonSizesResponseInterface = new GetJsonResponseInterface() {

            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading order list...", false);
            }

            @Override
            public void getResponseResult(JSONObject result) {

                // responseTest starts as an empty array, so a missing sizes field leaves the
                // length at zero.
                JSONArray responseTest = new JSONArray();
                System.out.println("-----SIZES RESPONSE : " + result);
                StopWaitingDialog();

                HashMap<String, String> resultMap = new HashMap<>();

                try {
                    responseTest = result.getJSONArray("sizes");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                System.out.println("------------- responseTest : " + responseTest);

                if (responseTest.length() > 0) {
                    for (int i = 0; responseTest.length() > i; i++) {
                        try {
                            // Each size's key is its productSize id, not a size id. That key
                            // becomes mSizeKey and is sent as productSizeId in sendPayload.
                            String key = responseTest.getJSONObject(i).getJSONObject("productSize").getString("id");
                            String value = responseTest.getJSONObject(i).getString("name");
                            System.out.println(value);
                            resultMap.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // resetList runs first so the previous product's sizes, and the size picked
                    // among them, are not kept. An empty "sizes" array skips this block and leaves
                    // the old list showing.
                    switch (mAssignMode) {
                        case ITEM:
                            selectSizeItemListFragment.resetList();
                            selectSizeItemListFragment.updateAdapter(resultMap);
                            selectSizeItemListFragment.applyFilter();
                            break;

                        case CONTAINER:
                            selectSizeContainerListFragment.resetList();
                            selectSizeContainerListFragment.updateAdapter(resultMap);
                            selectSizeContainerListFragment.applyFilter();
                            break;

                        case ZONE:


                            break;
                    }


                }
            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show());
            }

            @Override
            public void getArrayResponseResult(JSONArray result) {

            }

        };

        // The path holds the product picked on page 1; the page 2 guard confirms it is set before
        // this runs.
        new FetchServerDataTask(mGetJsonSizesResponseInterface).execute("products/" + mProductKey);
    }

    public void prepareCompaniesListFragment() {

        mGetResponseCompaniesInterface = new GetResponseInterface() {


            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading Company list...", false);

            }

            // Each id and name pair goes into a fresh map. An exception stops the loop but keeps
            // the pairs read before it.
            @Override
            public void getResponseResult(JSONArray result) {

                HashMap<String, String> resultMap = new HashMap<>();
                try {
                    for (int i = 0; i < result.length(); i++) {
                        resultMap.put(result.getJSONObject(i).getString("id"), result.getJSONObject(i).getString("name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mCompaniesList = resultMap;

                // The mode's company list is reset and then refilled, and zone mode ignores the
                // result. The waiting dialog closes only after the list is filled.
                switch (mAssignMode) {
                    case ITEM:
                        selectCompanyItemListFragment.resetList();
                        selectCompanyItemListFragment.updateAdapter(resultMap);
                        selectCompanyItemListFragment.applyFilter();
                        break;

                    case CONTAINER:
                        selectCompanyContainerListFragment.resetList();
                        selectCompanyContainerListFragment.updateAdapter(resultMap);
                        selectCompanyContainerListFragment.applyFilter();
                        break;

                    case ZONE:


                        break;
                }

                StopWaitingDialog();
            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show());
            }

        };

        new GetAllTask(mGetResponseCompaniesInterface).execute("companies");
    }

    public void prepareUsersListFragment() {

        mGetResponseUsersInterface = new GetResponseInterface() {


            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading user list...", false);

            }

            @Override
            public void getResponseResult(JSONArray result) {

                HashMap<String, String> resultMap = new HashMap<>();

                try {
                    for (int i = 0; i < result.length(); i++) {
                        // The display value joins first and last name with one space, so first A
                        // and last B show as A B.
                        resultMap.put(result.getJSONObject(i).getString("id"),
                                result.getJSONObject(i).getString("firstName") + " " +
                                        result.getJSONObject(i).getString("lastName"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mUsersList = resultMap;

                switch (mAssignMode) {
                    case ITEM:
                        selectUserItemListFragment.resetList();
                        selectUserItemListFragment.updateAdapter(resultMap);
                        selectUserItemListFragment.applyFilter();
                        break;

                    case CONTAINER:
                        selectUserContainerListFragment.resetList();
                        selectUserContainerListFragment.updateAdapter(resultMap);
                        selectUserContainerListFragment.applyFilter();
                        break;

                    case ZONE:

                        break;
                }

                StopWaitingDialog();

            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show());
            }

        };

        new GetAllTask(mGetResponseUsersInterface).execute("users");
    }

    /**
     * Zone lists are filled with no resetList beforehand, unlike the size, company and user lists.
     */
    public void prepareZonesListFragment() {

        mGetResponseUsersInterface = new GetResponseInterface() {


            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading zone list...", false);

            }

            @Override
            public void getResponseResult(JSONArray result) {

                HashMap<String, String> resultMap = new HashMap<>();

                try {
                    for (int i = 0; i < result.length(); i++) {
                        resultMap.put(result.getJSONObject(i).getString("id"), result.getJSONObject(i).getString("name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("*****************MZONELIST VALUES : " + String.valueOf(mZonesList));
                mZonesList = resultMap;

                // Each mode fills its own zone fragment, so the same request serves all three
                // pagers.
                switch (mAssignMode) {
                    case ITEM:
                        selectCurrentZoneItemListFragment.updateAdapter(mZonesList);
                        selectCurrentZoneItemListFragment.applyFilter();
                        break;

                    case CONTAINER:
                        selectCurrentZoneContainerListFragment.updateAdapter(mZonesList);
                        selectCurrentZoneContainerListFragment.applyFilter();
                        break;

                    case ZONE:
                        selectCurrentZoneListFragment.updateAdapter(mZonesList);
                        selectCurrentZoneListFragment.applyFilter();
                        break;
                }

                StopWaitingDialog();

            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show());
            }

        };

        new GetAllTask(mGetResponseUsersInterface).execute("zones");
    }

    /**
     * Groups are built from a shallow clone of the map, so the caller's map is not iterated while
     * groups are made. Entries with a null product or size name, which are placeholders still
     * awaiting an answer, are left out, and groups built here carry no ids.
     */
    public HashMap<TripleKey, GroupItem> formatSessionGroupValues(HashMap<String, Object> values) {

        HashMap<String, Item> clonedValues = (HashMap<String, Item>) values.clone();
        HashMap<TripleKey, GroupItem> newSessionGroupValuesList = new HashMap<>();

        for (HashMap.Entry<String, Item> entry : clonedValues.entrySet()) {
            if (!(entry.getValue().getProductName() == null) && !(entry.getValue().getSizeName() == null)) {
                if (newSessionGroupValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {
                    GroupItem unknownGroup = newSessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));
                    unknownGroup.add(entry.getValue());
                } else {
                    ArrayList<Object> newItemsList = new ArrayList<>();

                    newItemsList.add(entry.getValue());

                    GroupItem newGroup = new GroupItem(null, null, null, entry.getValue().getProductName(), entry.getValue().getSizeName(), entry.getValue().getCompanyName(), -1, newItemsList);

                    // The group key is the pair of product name and size name, so entries with
                    // equal names share one key.
                    newSessionGroupValuesList.put(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()), newGroup);
                }
            }
        }

        return newSessionGroupValuesList;
    }

    /**
     * Uses the same null-name filtering as formatSessionGroupValues. A group with names other than
     * Unknown keeps the product, size and company ids of whichever entry starts it, so a long
     * press can pass ids to the locate activity; later entries with the same names join that
     * group.
     */
    public HashMap<TripleKey, GroupItem> formatSessionGroupValuesAnomaly(HashMap<String, Object> values) {

        HashMap<String, Item> clonedValues = (HashMap<String, Item>) values.clone();
        HashMap<TripleKey, GroupItem> newSessionGroupValuesList = new HashMap<>();

        for (HashMap.Entry<String, Item> entry : clonedValues.entrySet()) {
            if (!(entry.getValue().getProductName() == null) && !(entry.getValue().getSizeName() == null)) {

                if (entry.getValue().getProductName() != "Unknown" || entry.getValue().getSizeName() != "Unknown") {

                    if (newSessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName())) != null) {
                        GroupItem groupToUpdate = newSessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));
                        groupToUpdate.add(entry.getValue());
                    } else {
                        ArrayList<Object> newItemsList = new ArrayList<>();

                        newItemsList.add(entry.getValue());

                        GroupItem newGroup = new GroupItem(entry.getValue().getProductId(), entry.getValue().getSizeId(), entry.getValue().getCompanyId(), entry.getValue().getProductName(), entry.getValue().getSizeName(), entry.getValue().getCompanyName(), -1, newItemsList);

                        newSessionGroupValuesList.put(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()), newGroup);
                    }

                } else {
                    if (newSessionGroupValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {
                        GroupItem unknownGroup = newSessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));
                        unknownGroup.add(entry.getValue());
                    } else {
                        ArrayList<Object> newItemsList = new ArrayList<>();

                        newItemsList.add(entry.getValue());

                        GroupItem newGroup = new GroupItem(null, null, null, entry.getValue().getProductName(), entry.getValue().getSizeName(), entry.getValue().getCompanyName(), -1, newItemsList);

                        newSessionGroupValuesList.put(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()), newGroup);
                    }

                }

            }
        }

        return newSessionGroupValuesList;
    }

    //Payload sending method
    public void sendPayload() {

        // The Handler is bound to the calling thread's looper, which is the UI thread when the
        // send button starts this, and it later runs the delayed reset there.
        Handler resultHandler = new Handler();

        // The confirm dialog builds the payload only when yes is pressed, so tags that become
        // valid while the dialog is open are included.
        AlertDialog.Builder confirmMessageBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        AlertDialog.Builder resultMessageBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

        resultMessageBuilder.setTitle(
                getResources().getString(R.string.response)
        ).setMessage(
                getResources().getString(R.string.response_ok)
        ).setCancelable(true);

        AlertDialog resultMessage = resultMessageBuilder.create();

        // One result listener serves all three modes, and the request-started callback does
        // nothing.
        mPostRequestListener = new PostRequestListener() {
            @Override
            public void onPostRequestStarted() {

            }

            @Override
            public void onPostRequestEnded(int responseCode) {

                // Only statuses from 200 to 299 count as success. For example, 204 shows the
                // success dialog, while 400 or 500 shows the toast and keeps the session.
                if (responseCode < 200 || responseCode >= 300) {

                    runOnUiThread(() -> Toast.makeText(mContext, "An unknown error has occurred", Toast.LENGTH_LONG).show());

                } else {

                    // resultMessage is created once per sendPayload call and shown here. The
                    // delayed reset closes this same dialog.
                    resultMessage.show();

                    final AlertDialog resultDialog = resultMessage;

                    // After 3000 ms, if the success dialog is still open, it is closed and the
                    // session is cleared as the clear button does. The pager then returns to the
                    // product page (item and container) or the zone page (zone), leaving the zone
                    // pick in place.
                    Runnable runnable = () -> {
                        if (resultDialog.isShowing()) {
                            resultDialog.dismiss();

                            mNordicReader.clearView();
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
                            getScanFragment().updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                            getScanFragment().updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                            getScanFragment().updateCounter(mSessionValuesList.size());

                            switch (mAssignMode) {
                                case ITEM:
                                    vpItemPager.setCurrentItem(1);
                                    break;

                                case CONTAINER:
                                    vpContainerPager.setCurrentItem(1);
                                    break;

                                case ZONE:
                                    vpZonePager.setCurrentItem(0);
                                    break;
                            }
                        }
                    };

                    // If the user closes the dialog first, the pending reset is removed and the
                    // session stays. The dismiss inside the runnable also fires this listener,
                    // which then has nothing left to remove.
                    resultDialog.setOnDismissListener(
                            dialog -> resultHandler.removeCallbacks(runnable)
                    );

                    resultHandler.postDelayed(runnable, 3000);
                }

            }
        };

        switch (mAssignMode) {
            case ITEM:

                confirmMessageBuilder.setTitle(
                        getResources().getString(R.string.confirmation)
                ).setMessage(
                        R.string.confirm_add_items
                ).setPositiveButton(R.string.yes, (dialog, which) -> {
                    // The payload is built from the valid map at the moment yes is pressed, and
                    // every code gets the same size, company, zone and user keys. With Android's
                    // org.json, putting null removes the key, so a missing company or user pick
                    // leaves that field out.
                    JSONObject payload = new JSONObject();
                    try {
                        JSONArray itemsList = new JSONArray();

                        for (HashMap.Entry<String, Object> entry : mSessionValuesValidList.entrySet()) {
                            JSONObject item = new JSONObject();
                            item.put("code", ((Item) entry.getValue()).getCode());
                            item.put("productSizeId", mSizeKey);
                            item.put("companyId", (mCompanyKey != null) ? mCompanyKey : null);
                            item.put("currentZoneId", mCurrentZoneKey);
                            item.put("assignedUserId", (mUserKey != null) ? mUserKey : null);
                            item.put("isContainer", false);

                            itemsList.put(item);
                        }

                        payload.put("items", itemsList);

                        System.out.println("AddTagsExpActivity//sendPayload, items payload : " + payload);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Items and containers go to the same endpoint. Their payloads differ only in
                    // the isContainer value.
                    API.sendPayload(payload, "items/All", mPostRequestListener);
                }).setNegativeButton(R.string.no, (dialog, which) -> {
                }).show();

                break;

            case CONTAINER:

                confirmMessageBuilder.setTitle(
                        getResources().getString(R.string.confirmation)
                ).setMessage(
                        R.string.confirm_add_items
                ).setPositiveButton(R.string.yes, (dialog, which) -> {
                    JSONObject payload = new JSONObject();
                    try {
                        JSONArray itemsList = new JSONArray();

                        for (HashMap.Entry<String, Object> entry : mSessionValuesValidList.entrySet()) {
                            JSONObject item = new JSONObject();
                            item.put("code", ((Item) entry.getValue()).getCode());
                            item.put("productSizeId", mSizeKey);
                            item.put("companyId", (mCompanyKey != null) ? mCompanyKey : null);
                            item.put("currentZoneId", mCurrentZoneKey);
                            item.put("assignedUserId", (mUserKey != null) ? mUserKey : null);
                            item.put("isContainer", true);

                            itemsList.put(item);
                        }

                        payload.put("items", itemsList);

                        System.out.println("AddTagsExpActivity//sendPayload, containers payload : " + payload);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    API.sendPayload(payload, "items/All", mPostRequestListener);
                }).setNegativeButton(R.string.no, (dialog, which) -> {
                }).show();
                break;

            case ZONE:

                confirmMessageBuilder.setTitle(
                        getResources().getString(R.string.confirmation)
                ).setMessage(
                        R.string.confirm_add_items
                ).setPositiveButton(R.string.yes, (dialog, which) -> {
                    JSONObject payload = new JSONObject();
                    try {
                        JSONArray itemsList = new JSONArray();

                        for (HashMap.Entry<String, Object> entry : mSessionValuesValidList.entrySet()) {
                            JSONObject item = new JSONObject();
                            item.put("code", ((Item) entry.getValue()).getCode());
                            // Zone mode sends only pairs of code and zoneId, under data instead of
                            // items, to a different endpoint.
                            item.put("zoneId", mCurrentZoneKey);

                            itemsList.put(item);
                        }

                        payload.put("data", itemsList);

                        System.out.println("AddTagsExpActivity//sendPayload, zones payload : " + payload);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    API.sendPayload(payload, "identifiers/patchAll", mPostRequestListener);
                }).setNegativeButton(R.string.no, (dialog, which) -> {
                }).show();
                break;
        }

    }

    /**
     * Returns the mode's scan fragment, or null for an empty or unmatched mode. Every session
     * refresh goes through this method, so the visible pager alone decides which fragment is
     * updated.
     */
    public ScanFragment getScanFragment() {
        switch (mAssignMode) {
            case ITEM:

                return scanItemFragment;

            case CONTAINER:

                return scanContainerFragment;

            case ZONE:

                return scanZoneFragment;
        }

        return null;
    }

    /**
     * The destination zone accessors read and write the zone pick itself: the same key the zone
     * page sets and the payload sends.
     */
    public String getDestinationZoneKey() {
        return mCurrentZoneKey;
    }

    public void setDestinationZoneKey(String destinationZoneKey) {
        this.mCurrentZoneKey = destinationZoneKey;
    }

    public String getDestinationZoneValue() {
        return mCurrentZoneValue;
    }

    public void setDestinationZoneValue(String destinationZoneValue) {
        this.mCurrentZoneValue = destinationZoneValue;
    }

    public String getProductKey() {
        return mProductKey;
    }

    public void setProductKey(String mProductKey) {
        this.mProductKey = mProductKey;
    }

    public String getProductValue() {
        return mProductValue;
    }

    public void setProductValue(String mProductValue) {
        this.mProductValue = mProductValue;
    }

    public String getSizeKey() {
        return mSizeKey;
    }

    public void setSizeKey(String mSizeKey) {
        this.mSizeKey = mSizeKey;
    }

    public String getSizeValue() {
        return mSizeValue;
    }

    public void setSizeValue(String mSizeValue) {
        this.mSizeValue = mSizeValue;
    }

    public String getCompanyKey() {
        return mCompanyKey;
    }

    public void setCompanyKey(String mCompanyKey) {
        this.mCompanyKey = mCompanyKey;
    }

    public String getCompanyValue() {
        return mCompanyValue;
    }

    public void setCompanyValue(String mCompanyValue) {
        this.mCompanyValue = mCompanyValue;
    }

    public String[] getCurrentZone() {
        return mCurrentZone;
    }

    public void setCurrentZone(String[] currentZone) {
        this.mCurrentZone = currentZone;
    }

    public String[] getProduct() {
        return mProduct;
    }

    public void setProduct(String[] mProduct) {
        this.mProduct = mProduct;
    }

    public String[] getCompany() {
        return mCompany;
    }

    public void setCompany(String[] mCompany) {
        this.mCompany = mCompany;
    }

    /**
     * ViewPager clamps the index to its pages, so advancing from the last page leaves it there.
     * When the page does change, the pager's listener runs its guards for the new page.
     */
    public void goToNextPage(ViewPager vp) {
        vp.setCurrentItem(vp.getCurrentItem() + 1);
    }

    /**
     * Moving back from page 0 likewise stays on page 0, and backward moves skip the guards.
     */
    public void goToPreviousPage(ViewPager vp) {
        vp.setCurrentItem(vp.getCurrentItem() - 1);
    }


}

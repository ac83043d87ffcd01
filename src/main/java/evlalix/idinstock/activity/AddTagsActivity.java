/*
 * Drives a six-page tagging flow. The first five pages pick a zone, product, size, company and
 * user from lists fetched from the server, and the sixth page collects RFID codes from the shared
 * reader and sends them. Picks from the list fragments land in key/value fields through one shared
 * listener. The page-change listener loads the next list only on forward moves, and it sends the
 * pager back to the page whose required choice is still missing. Read codes gather in
 * mSessionValuesList, are looked up on the server in batches, and are split into two maps with
 * grouped views for the ScanFragment. Sending either posts every valid code with the chosen ids
 * or, in alternate mode, patches a single code onto the current zone.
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
import evlalix.idinstock.fragment.ObjectSelectionListFragment;
import evlalix.idinstock.fragment.ScanFragment;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.StatusMonitor;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.adapters.AddTagsPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SuperEBActivity, which supplies mNordicReader, the drawer fields, the waiting dialog
 * helpers, launchActivity and the reader preset used here. The activity registers itself with the
 * reader between onResume and onPause.
 */
public class AddTagsActivity extends SuperEBActivity {
    private FragmentPagerAdapter adapterViewPager;
    private FragmentPagerAdapter adapterViewPager2;
    private FragmentPagerAdapter adapterViewPager3;
    private ViewPager vpPager;
    private ViewPager vpPager2;
    private ViewPager vpPager3;
    public static String TAG = "Add Tags Activity";

    /**
     * The picker pages 0 to 4 are taken from adapterViewPager by position in onCreate. Each one
     * reports picks through the shared SelectFragmentsListener.
     */
    private ObjectSelectionListFragment selectCurrentZoneListFragment;
    private ObjectSelectionListFragment selectProductInListFragment;
    private ObjectSelectionListFragment selectSizeInListFragment;
    private ObjectSelectionListFragment selectCompanyInListFragment;
    private ObjectSelectionListFragment selectUserInListFragment;
    /**
     * Page 5 shows the session maps and counter. Every change to the session maps below is
     * followed by the matching updateAdapter, updateAnomalyAdapter or updateCounter call on it.
     */
    private ScanFragment scanFragment;

    private ScanFragmentListener mScanFragmentListener;

    private GroupedCompanyListAdapterListener mGroupedListAdapterListener;
    private GroupedCompanyListAdapterListener mAnomalyListAdapterListener;
    private ContainerListAdapterListener mContainerListAdapterListener;
    private DetailedListAdapterListener mDetailedListAdapterListener;
    private ListAdapterListener mListAdapterListener;
    private GroupedCompanyListAdapterListener mOrderListAdapterListener;

    private APIListener mAPIListener;
    private PostRequestListener mPostRequestListener;

    /**
     * Every code read in this session, keyed by code. The valid and anomaly maps hold subsets of
     * these keys, so each removal has to touch both this map and the subset, or the counter (the
     * size of this map) drifts from what the lists show.
     */
    private HashMap<String, Object> mSessionValuesList;
    /**
     * Codes whose lookup came back with both product and size named "Unknown". sendPayload posts
     * only this map.
     */
    private HashMap<String, Object> mSessionValuesValidList;
    /**
     * Looked-up codes whose names are not both "Unknown", that is, codes the server matched to a
     * product.
     */
    private HashMap<String, Object> mSessionValuesAnomalyList;
    /**
     * Grouped views of the valid and anomaly maps. They are rebuilt by formatSessionGroupValues
     * and formatSessionGroupValuesAnomaly after each change rather than edited entry by entry.
     */
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesAnomalyList;
    private HashMap<String, String> mUsersList;
    private HashMap<String, String> mProductsList;
    private HashMap<String, String> mSizesList;
    private HashMap<String, String> mCompaniesList;
    private HashMap<String, String> mZonesList;

    private ArrayList<String> mNewTags;

    /**
     * Codes read but not yet answered by the server. updateView adds to it, and the response
     * handler in interrogate removes each code the server returns.
     */
    HashMap<String, Object> mSessionValuesListToIdentify;

    private StatusMonitor statusMonitor;

    private GetResponseInterface mGetResponseUsersInterface;
    private GetResponseInterface mGetResponseProductsInterface;
    private GetJsonResponseInterface mGetJsonSizesResponseInterface;
    private GetResponseInterface mGetResponseCompaniesInterface;
    private GetResponseInterface mGetResponseZonesInterface;

    private String mAssociationType = "";

    /**
     * Key/value pairs written by the pickers. A null zone, product or size key makes
     * onPageSelected send the pager back to that picker. The company and user keys have no such
     * guard.
     */
    private String mCurrentZoneKey = null;
    private String mCurrentZoneValue = null;

    private String mProductKey = null;
    private String mProductValue = null;

    private String mSizeKey = null;
    private String mSizeValue = null;

    private String mCompanyKey = null;
    private String mCompanyValue = null;

    private String mUserKey = null;
    private String mUserValue = null;

    private String[] mCurrentZone;
    private String[] mProduct;
    private String[] mCompany;

    private Context mContext;
    /**
     * Request code passed to startActivityForResult in launchLocateActivityWithTargetsArray and
     * matched in onActivityResult.
     */
    static final int FILTER_TARGETS = 1;

    /**
     * The page shown before the latest change. onPageSelected compares it with the new position to
     * tell forward moves from backward ones.
     */
    private int previousPos = 0;

    /**
     * Gates the server lookup of newly read codes in updateView.
     */
    private boolean mDoFetchServerData = true;
    /**
     * Set by the alternate confirm button, which jumps straight to the scan page. While set, a
     * backward move goes to page 0 and sendPayload patches one code onto the zone instead of
     * creating items.
     */
    private boolean mAlternateMode = false;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paged_activities);
        initToolbar();

        statusMonitor = new StatusMonitor();

        // All session maps start empty. The clear handlers later swap in new instances, so code
        // must not hold on to the old references.
        this.mSessionValuesList = new HashMap<String, Object>();
        this.mSessionValuesValidList = new HashMap<String, Object>();
        this.mSessionValuesAnomalyList = new HashMap<String, Object>();
        this.mSessionValuesListToIdentify = new HashMap<String, Object>();
        this.mSessionGroupValuesList = new HashMap<TripleKey, GroupItem>();
        this.mSessionGroupValuesAnomalyList = new HashMap<TripleKey, GroupItem>();
        this.mNewTags = new ArrayList<String>();

        // The application context, used for toasts and as the pager adapter's context.
        this.mContext = App.getContext();

        this.mNordicReader = ((App) App.getApplication()).getNordicReader();

        // Reading starts switched off. onPageSelected and onResume turn on streaming when page 5
        // is showing.
        Reader.setReadType("READ_NONE");

        /*****************************************************************************************************
         vpPager : loading the pager and generating the page fragments
         *****************************************************************************************************/
        // Load view pager
        vpPager = (ViewPager) findViewById(R.id.pager);
        // Three adapters are built, but only adapterViewPager is attached to the pager, and every
        // fragment below comes from it.
        adapterViewPager = new AddTagsPagerAdapter(getSupportFragmentManager(), this.mContext);
        adapterViewPager2 = new AddTagsPagerAdapter(getSupportFragmentManager(), this.mContext);
        adapterViewPager3 = new AddTagsPagerAdapter(getSupportFragmentManager(), this.mContext);
        vpPager.setAdapter(adapterViewPager);

        // Get view pager fragments
        selectCurrentZoneListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(0);
        selectProductInListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(1);
        selectSizeInListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(2);
        selectCompanyInListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(3);
        selectUserInListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(4);
        scanFragment = (ScanFragment) adapterViewPager.getItem(5);

        // Zones are requested at once because page 0 is shown first. The other lists are requested
        // from onPageSelected.
        prepareZonesListFragment();

        // Initialize listeners for the select object fragments that will be used by the Activity
        SelectFragmentsListener selectFragmentsListener = new SelectFragmentsListener() {
            public void OnItemClick(String model, String key, String value, View v) {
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

            public void OnItemScanned(String itemKey, Object itemValue) {
            }

            // Confirm moves one page forward and drops alternate mode.
            public void OnConfirmClick() {
                goToNextPage();
                mAlternateMode = false;
            }

            // The flag is set before the jump, so the page-5 branch of onPageSelected sees it and
            // skips its own setCurrentItem(5).
            public void OnAlternateConfirmClick() {
                mAlternateMode = true;
                vpPager.setCurrentItem(5);
            }
        };

        selectCurrentZoneListFragment.setListeners(selectFragmentsListener);
        selectCompanyInListFragment.setListeners(selectFragmentsListener);
        selectProductInListFragment.setListeners(selectFragmentsListener);
        selectUserInListFragment.setListeners(selectFragmentsListener);
        selectSizeInListFragment.setListeners(selectFragmentsListener);

        // Initialize listeners for the scan fragment that will be used by the Activity
        this.mScanFragmentListener = new ScanFragmentListener() {
            // Clears the reader's view and every session map, then hands fresh empty maps to the
            // fragment and a counter of 0. The pending lookup map is cleared but kept as the same
            // instance.
            public void OnButtonClearClick() {
                mNordicReader.clearView();
                mSessionValuesList.clear();
                mSessionValuesValidList.clear();
                mSessionValuesAnomalyList.clear();
                mSessionGroupValuesList.clear();
                mSessionGroupValuesAnomalyList.clear();
                mSessionValuesListToIdentify.clear();
                mSessionValuesList = new HashMap<String, Object>();
                mSessionValuesValidList = new HashMap<String, Object>();
                mSessionValuesAnomalyList = new HashMap<String, Object>();
                mSessionGroupValuesList = new HashMap<TripleKey, GroupItem>();
                mSessionGroupValuesAnomalyList = new HashMap<TripleKey, GroupItem>();
                scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            public void OnButtonAddContainerClick() {
            }

            public void OnButtonEditContainerClick(Object item) {
            }

            // When the server is reachable but no user is authenticated, the login activity is
            // launched, and sendPayload still runs in the same call. When the server is
            // unreachable, only a toast is shown.
            public void OnButtonSendClick() {
                if (StatusMonitor.isReachable && !StatusMonitor.isUserAuthenticated) {
                    launchActivity(LogInActivity.class);
                }

                if (!StatusMonitor.isReachable) {
                    runOnUiThread(() -> {
                        Toast.makeText(mContext, R.string.server_not_reachable, Toast.LENGTH_SHORT).show();
                    });
                } else {
                    sendPayload();
                }
            }

            @Override
            public void OnButtonClearItemsClick(String type, HashMap<String, Object> payload) {
                switch (type) {
                    case "GROUP_TYPE":
                        for (Object itemToDelete : payload.values()) {
                            mSessionValuesList.remove(((Item) itemToDelete).getCode());
                            mSessionValuesValidList.remove(((Item) itemToDelete).getCode());
                        }

                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;

                    case "ANOMALY_TYPE":
                        for (Object itemToDelete : payload.values()) {
                            mSessionValuesList.remove(((Item) itemToDelete).getCode());
                            mSessionValuesAnomalyList.remove(((Item) itemToDelete).getCode());
                        }

                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                }
                scanFragment.updateDetailedAdapter(new HashMap<String, Object>(), type);
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            // Takes every key of the chosen subset out of the full map, then replaces the subset
            // and its groups with new empty maps. Example: 3 valid and 2 anomaly codes, cleared as
            // GROUP_TYPE, leave a counter of 2.
            public void OnButtonClearGroupItemsClick(String type) {
                switch (type) {
                    case "GROUP_TYPE":
                        Set<String> itemsToDeleteKey = mSessionValuesValidList.keySet();
                        for (String deletedKey : itemsToDeleteKey) {
                            mSessionValuesList.remove(deletedKey);
                        }

                        mSessionValuesValidList.clear();
                        mSessionValuesValidList = new HashMap<>();
                        mSessionGroupValuesList.clear();
                        mSessionGroupValuesList = new HashMap<>();

                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;

                    case "ANOMALY_TYPE":
                        Set<String> itemsToDeleteKeyFromGroupTag = mSessionValuesAnomalyList.keySet();
                        for (String deletedKey : itemsToDeleteKeyFromGroupTag) {
                            mSessionValuesList.remove(deletedKey);
                        }

                        mSessionValuesAnomalyList.clear();
                        mSessionValuesAnomalyList = new HashMap<>();
                        mSessionGroupValuesAnomalyList.clear();
                        mSessionGroupValuesAnomalyList = new HashMap<>();

                        // Formatting the just-emptied anomaly map yields another empty group map.
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                }
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnItemSelected(GroupItem groupItem) {
            }

            public void OnLoadingMissingList() {
            }

            @Override
            public void OnExpressCheck(boolean isExpressCheck) {
            }

        };

        // Initialize listeners for lists that will be used by the fragment
        this.mGroupedListAdapterListener = new GroupedCompanyListAdapterListener() {
            // A long click opens the locate screen for the whole group. The answer comes back
            // through onActivityResult under FILTER_TARGETS.
            public void OnClick(TripleKey groupKey) {
            }

            public void OnLongClick(TripleKey groupKey) {
                GroupItem itemsToLocate = mSessionGroupValuesList.get(groupKey);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, itemsToLocate, "GROUP_TYPE");
            }

            @Override
            public void OnRemoveIconClick(TripleKey groupKey) {
                // groupKey must be present in the group map, because the looked-up group is used
                // without a null check. Members may be Item or Container and are removed by code,
                // and members of any other type are skipped. The groups are then rebuilt from what
                // remains in the valid map.
                GroupItem itemsGroupToDelete = mSessionGroupValuesList.get(groupKey);
                for (Object itemGroupToDelete : itemsGroupToDelete.getItemsList()) {
                    if (itemGroupToDelete instanceof Item) {
                        mSessionValuesList.remove(((Item)itemGroupToDelete).getCode());
                        mSessionValuesValidList.remove(((Item)itemGroupToDelete).getCode());
                    }
                    if (itemGroupToDelete instanceof Container) {
                        mSessionValuesList.remove(((Container)itemGroupToDelete).getCode());
                        mSessionValuesValidList.remove(((Container)itemGroupToDelete).getCode());
                    }
                }
                mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);

                scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        };

        // Mirrors the grouped listener, but works on the anomaly map and its groups.
        this.mAnomalyListAdapterListener = new GroupedCompanyListAdapterListener() {
            public void OnClick(TripleKey groupKey) {
            }

            public void OnLongClick(TripleKey groupKey) {
                GroupItem itemsToLocate = mSessionGroupValuesAnomalyList.get(groupKey);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, itemsToLocate, "ANOMALY_TYPE");
            }

            @Override
            public void OnRemoveIconClick(TripleKey groupKey) {
                GroupItem itemsGroupToDelete = mSessionGroupValuesAnomalyList.get(groupKey);
                for (Object itemGroupToDelete : itemsGroupToDelete.getItemsList()) {
                    if (itemGroupToDelete instanceof Item) {
                        mSessionValuesList.remove(((Item)itemGroupToDelete).getCode());
                        mSessionValuesAnomalyList.remove(((Item)itemGroupToDelete).getCode());
                    }
                    if (itemGroupToDelete instanceof Container) {
                        mSessionValuesList.remove(((Container)itemGroupToDelete).getCode());
                        mSessionValuesAnomalyList.remove(((Container)itemGroupToDelete).getCode());
                    }
                }
                mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        };

        this.mDetailedListAdapterListener = new DetailedListAdapterListener() {
            // Wraps one grid item in a single-member GroupItem built from that item's ids and
            // names, so the locate screen gets the same input as a group long click. gridItem must
            // be an Item.
            public void OnLongClick(Object gridItem, String type) {
                Item groupedItem = (Item) gridItem;
                ArrayList<Object> groupedItemsList = new ArrayList<Object>();
                groupedItemsList.add(gridItem);
                GroupItem gridGroup = new GroupItem(groupedItem.getProductId(),
                        groupedItem.getSizeId(),
                        groupedItem.getCompanyId(),
                        groupedItem.getProductName(),
                        groupedItem.getSizeName(),
                        groupedItem.getCompanyName(),
                        -1,
                        groupedItemsList);
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, gridGroup, type);
            }

            @Override
            public void OnRemoveIconClick(String type, HashMap<String, Object> newUpdatedList, String itemKeyToRemove) {
                switch (type) {
                    case "GROUP_TYPE":
                        mSessionValuesList.remove(itemKeyToRemove);
                        mSessionValuesValidList.remove(itemKeyToRemove);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;

                    case "ANOMALY_TYPE":
                        mSessionValuesList.remove(itemKeyToRemove);
                        mSessionValuesAnomalyList.remove(itemKeyToRemove);
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;

                    default:
                        mSessionValuesList.remove(itemKeyToRemove);
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesList);
                        scanFragment.updateAdapter(mSessionValuesList, mSessionGroupValuesList);
                        break;
                }

                // newUpdatedList is the caller's map. It is changed in place before being shown
                // again.
                newUpdatedList.remove(itemKeyToRemove);
                scanFragment.updateDetailedAdapter(newUpdatedList, type);
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        };

        // These handlers have empty bodies and are passed to setListeners together with the
        // working ones.
        this.mOrderListAdapterListener = new GroupedCompanyListAdapterListener() {
            public void OnClick(TripleKey groupKey) {
            }

            public void OnLongClick(TripleKey groupKey) {
            }

            @Override
            public void OnRemoveIconClick(TripleKey groupKey) {
            }
        };

        this.mContainerListAdapterListener = new ContainerListAdapterListener() {
            public void OnClick(TripleKey groupKey) {
            }

            public void OnContainerLongClick(TripleKey groupKey) {
            }

            public void OnContentLongClick(TripleKey groupKey) {
            }

            public void OnRemoveContainerClick(String type, String key) {
            }

            @Override
            public void OnRemoveContentClick(String type, String groupKey, String childKey) {

            }

        };

        // Load listeners to the fragment
        scanFragment.setListeners(
                mScanFragmentListener,
                mGroupedListAdapterListener,
                mOrderListAdapterListener,
                mAnomalyListAdapterListener,
                mDetailedListAdapterListener,
                mContainerListAdapterListener);

        /*****************************************************************************************************
         vpPager : defines the listener for the viewpager and prepares the list of the fragments to display
         *****************************************************************************************************/
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // The lists reload only on forward moves. Going from 1 to 2 fetches sizes again for
            // the current mProductKey, while coming back from 3 to 2 keeps the sizes already
            // shown. Moving directly between non-adjacent pages still passes the guard of the
            // target page.
            public void onPageSelected(int position) {
                // Reading stops on every page other than the scan page.
                if (position != 5) {
                    Reader.setReadType("READ_NONE");
                }
                // In alternate mode, any backward move goes straight to page 0 and skips the
                // pickers. Page 0 then clears the mode.
                if (mAlternateMode && previousPos > position) {
                    vpPager.setCurrentItem(0);
                } else {
                    if (position == 0) {
                        mAlternateMode = false;
                        if (mCurrentZoneKey == null) {
                            vpPager.setCurrentItem(0);
                        }
                    }
                    // Each picker after the first needs the key from the page before it. With that
                    // key null, the pager is sent back one page. Example: zone and product chosen
                    // but no size, a swipe from 2 to 3 lands back on 2.
                    if (position == 1) {
                        if (mCurrentZoneKey == null) {
                            vpPager.setCurrentItem(0);
                        }  else {
                            if (previousPos < position) {
                                prepareProductsListFragment();
                            }
                        }
                    }
                    if (position == 2) {
                        if (mProductKey == null) {
                            vpPager.setCurrentItem(1);
                        } else {
                            if (previousPos < position) {
                                prepareSizesListFragment();
                            }
                        }
                    }
                    if (position == 3) {
                        if (mSizeKey == null) {
                            vpPager.setCurrentItem(2);
                        } else {
                            if (previousPos < position) {
                                prepareCompaniesListFragment();
                            }
                        }
                    }
                    // The user page has no guard, so the company and user may still be unset when
                    // the scan page is reached.
                    if (position == 4) {
                        if (previousPos < position) {
                            prepareUsersListFragment();
                        }
                    }
                    // Outside alternate mode, page 5 is selected again. In both modes, streaming
                    // is switched on while this page is shown.
                    if (position == 5) {
                        if (!mAlternateMode) {
                            vpPager.setCurrentItem(5);
                        }
                        Reader.setReadType("READ_STREAM");
                    }
                }
                // previousPos is updated after the checks above, because they compare against the
                // page being left to tell forward from backward moves. It takes the page shown,
                // which a guard above may have turned back to the page still required.
                if (previousPos != position) {
                    previousPos = vpPager.getCurrentItem();
                }
            }
        });
        getActivityReaderPreset(this);
    }

    @Override
    protected void onResume() {
        // activityVisible is a static flag on SuperEBActivity. The reader listener is added here
        // and removed in onPause, so this activity is registered only while it is in the
        // foreground.
        super.onResume();
        SuperEBActivity.activityVisible = true;
        if (mNordicReader != null) {
            mNordicReader.addListener(this);
        }
        // Streaming is switched back on after a pause only if the scan page is the one showing.
        if (this.vpPager.getCurrentItem() == 5) {
            Reader.setReadType("READ_STREAM");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SuperEBActivity.activityVisible = false;
        if (mNordicReader != null) {
            mNordicReader.removeListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. On the scan page it returns the fragment to its main
        // list when another list is showing. Otherwise it steps back one page, and from page 0 it
        // finishes the activity.
        if (this.mDrawer != null && this.mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        } else if (this.vpPager.getCurrentItem() == 5 && !this.scanFragment.isOnMainList()) {
            this.scanFragment.showMainList();
        } else {
            goToPreviousPage();
        }
    }

    /*****************************************************************************************************
     onActivityResult : updates the dataset of the group item grid list and the composite objects
     *****************************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For FILTER_TARGETS with RESULT_OK, the returned keys are codes to take out of the
        // session. GROUP_TYPE removes them from the full and valid maps, ANOMALY_TYPE removes them
        // from the anomaly and full maps, and the matching groups are rebuilt. data must carry
        // both extras, because a switch on a null string throws.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_TARGETS) {
            if (resultCode == RESULT_OK) {
                // Update items list after filter
                ArrayList<String> filterResultItemsKeysList = data.getStringArrayListExtra("result");
                String filterTypeToApply = data.getStringExtra("result_type");
                HashMap<String, Object> mFilterResultItemsList = new HashMap<String, Object>();
                switch (filterTypeToApply) {
                    case "GROUP_TYPE":
                        for (String foundItem : filterResultItemsKeysList) {
                            mFilterResultItemsList.put(foundItem, mSessionValuesList.get(foundItem));
                            mSessionValuesList.remove(foundItem);
                            mSessionValuesValidList.remove(foundItem);
                        }
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;

                    case "ANOMALY_TYPE":
                        for (String foundItem : filterResultItemsKeysList) {
                            mSessionValuesAnomalyList.remove(foundItem);
                            mSessionValuesList.remove(foundItem);
                        }
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                }
                scanFragment.updateCounter(mSessionValuesList.size());
            }
        }
    }

    /*****************************************************************************************************
     launchLocateActivityWithTargetsArray, launches the activity with two arguments
     *****************************************************************************************************/
    protected void launchLocateActivityWithTargetsArray(Class activity, GroupItem goupProducts, String tagType) {
        // putExtra with a GroupItem compiles only if GroupItem is Serializable or Parcelable. The
        // locate screen gets the group and its type, and its result is matched by FILTER_TARGETS.
        Intent intent = new Intent(this, activity);
        intent.putExtra("TARGET_GROUP", goupProducts);
        intent.putExtra("TARGET_TYPE", tagType);
        this.startActivityForResult(intent, FILTER_TARGETS);
    }

    /*****************************************************************************************************
     updateView on the parent(SuperEBActivity)
     *****************************************************************************************************/
    /* Update the Reader's view with the scanned types*/
    @Override
    public void updateView(final String type, final Object value) {
        // Handles reader output on the UI thread, where the other handlers also change the session
        // maps. Only the "RFID" type is handled, and its value must be an ArrayList of code
        // strings.
        runOnUiThread(() -> {
            switch (type) {
                case "RFID":
                    @SuppressWarnings("unchecked")
                    ArrayList<String> mGenericStack = (ArrayList<String>) value;

                    // Each new code enters both the full map and the pending map as a placeholder
                    // Item with null names. A code already in the session is ignored, so a tag
                    // read many times counts once.
                    for (String entry : mGenericStack) {
                        if (!mSessionValuesList.containsKey(entry)) {
                            Item newItemEntry = new Item(false, false, entry, null, null, null, null,
                                    null, null, -1, 0, null, null, null, null, null, null, null, null);
                            mSessionValuesList.put(entry, newItemEntry);
                            mSessionValuesListToIdentify.put(entry, newItemEntry);
                        }
                    }

                    scanFragment.updateCounter(mSessionValuesList.size());

                    // Example: 25 pending codes trigger an immediate lookup of all 25. 5 pending
                    // codes wait 3000 ms, and then whatever is pending at that moment, possibly
                    // more than 5, is sent.
                    if (mDoFetchServerData) {
                        final Timer launchInterrogation = new Timer();

                        if (mSessionValuesListToIdentify.size() >= 20) {
                            // A clone is sent, so codes added to the pending map while the request
                            // is out do not change this batch.
                            HashMap<String, Item> payloadList = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                            interrogate(payloadList);
                            launchInterrogation.cancel();
                        } else {
                            // The TimerTask runs on the Timer's own thread and posts the lookup to
                            // the UI thread.
                            // Each batch under 20 schedules its own timer, so several lookups can
                            // overlap and resend the same pending codes.
                            launchInterrogation.schedule(new TimerTask() {
                                public void run() {
                                    runOnUiThread(() -> {
                                        HashMap<String, Item> payloadList = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                                        interrogate(payloadList);
                                    });
                                    // Cancelling from inside run ends the Timer's thread after
                                    // this one task. The lookup already posted to the UI thread
                                    // still goes ahead.
                                    launchInterrogation.cancel();
                                }
                            }, 3000);
                        }
                    }
            }
        });


    }

    /**
     * Builds a body of the form {"details":"default","identifiers":[{"code":...}]} from the batch
     * and posts it to "items/content" through API.getScanData. Each call replaces mAPIListener,
     * but every lambda captures its own newUpdatedValuesList, so overlapping calls fill separate
     * maps.
     */
    public void interrogate(HashMap<String, Item> mPayloadToSend) {
        final HashMap<String, Item> newUpdatedValuesList = new HashMap<String, Item>();

        // A null response changes no entries but still rebuilds and redraws the groups. The
        // response must hold the arrays "items", "unknownCodes" and "unknownObjects". A missing
        // array throws JSONException, which stops parsing, and the entries read before it are
        // still applied below.
        mAPIListener = updatedList -> {
            // Listener to the http API call response
            if (updatedList != null) {
                try {
                    if (updatedList.getJSONArray("items").length() > 0) {
                        for (int i = 0; i < updatedList.getJSONArray("items").length(); i++) {
                            JSONObject itemJSONObject = updatedList.getJSONArray("items").getJSONObject(i);
                            String itemCode = itemJSONObject.getJSONObject("identifier").getString("code");
                            String itemId = itemJSONObject.getString("id");
                            String itemProductId = itemJSONObject.getJSONObject("productSize").getJSONObject("product").getString("id");
                            String itemProductSizeId = itemJSONObject.getJSONObject("productSize").getJSONObject("size").getString("id");
                            // When companyId is JSON null or absent, the company name becomes
                            // "Unknown" and "company" is not read.
                            String itemCompanyId = itemJSONObject.optString("companyId", "");
                            String itemCompanyName;
                            if (itemJSONObject.isNull("companyId")) {
                                itemCompanyName = "Unknown";
                            } else {
                                itemCompanyName = itemJSONObject.getJSONObject("company").getString("name");
                            }
                            String itemProductName = itemJSONObject.getJSONObject("productSize").getJSONObject("product").getString("name");
                            String itemProductSizeName = itemJSONObject.getJSONObject("productSize").getJSONObject("size").getString("name");
                            int itemWashCyclesCount = itemJSONObject.getInt("cycles");
                            String itemCurrentZone = itemJSONObject.getString("currentZoneId");
                            String itemCreatedAt = itemJSONObject.getString("createdAt");
                            String itemLastMoveTime = itemJSONObject.getString("lastMoveTime");
                            // Uses the same 19-argument Item constructor as the placeholder in
                            // updateView, here filled with the server's id, product and size ids
                            // and names, company, cycle count, zone and times.
                            Item serverItem = new Item(false, true, itemCode, itemId, itemProductId, itemProductSizeId,
                                    itemCompanyId, itemProductName, itemProductSizeName, itemWashCyclesCount, 0, itemCompanyName,
                                    itemCurrentZone, null, null, null, itemCreatedAt, itemLastMoveTime, null);
                            newUpdatedValuesList.put(itemCode, serverItem);
                        }
                    }

                    // Codes the server does not know become Items with no id and "Unknown" as
                    // product, size and company name.
                    if (updatedList.getJSONArray("unknownCodes").length() > 0) { // Add new items
                        for (int i = 0; i < updatedList.getJSONArray("unknownCodes").length(); i++) {
                            String unknownCode = updatedList.getJSONArray("unknownCodes").getString(i);
                            Item unknownItem = new Item(false, true, unknownCode, null, null, null,
                                    null, "Unknown", "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
                            newUpdatedValuesList.put(unknownCode, unknownItem);
                        }
                    }

                    // Entries in unknownObjects carry an id as well as a code. They are kept with
                    // that id and "Unknown" names.
                    if (updatedList.getJSONArray("unknownObjects").length() > 0) { // Add new items
                        for (int i = 0; i < updatedList.getJSONArray("unknownObjects").length(); i++) {
                            String unknownId = updatedList.getJSONArray("unknownObjects").getJSONObject(i).getString("id");
                            String unknownCode = updatedList.getJSONArray("unknownObjects").getJSONObject(i).getString("code");
                            Item unknownItem = new Item(false, true, unknownCode, unknownId, null, null,
                                    null, "Unknown", "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
                            newUpdatedValuesList.put(unknownCode, unknownItem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Only codes present in the response leave the pending map. Codes the server did not
            // return stay pending and are resent with the next lookup. Codes cleared from the
            // session meanwhile are not added back.
            for (Map.Entry<String, Item> itemToAdd : newUpdatedValuesList.entrySet()) {
                mSessionValuesListToIdentify.remove(itemToAdd.getKey());
                if (!mSessionValuesList.containsKey(itemToAdd.getKey())) {
                    continue;
                }

                mSessionValuesList.put(itemToAdd.getKey(), itemToAdd.getValue());

                // Both names equal "Unknown" for every code from unknownCodes or unknownObjects,
                // and those codes go to the valid map. Items matched to a product go to the
                // anomaly map. Example: one known item and two unknown codes add 2 entries to the
                // valid map and 1 to the anomaly map.
                if (itemToAdd.getValue().getProductName().equals("Unknown") && itemToAdd.getValue().getSizeName().equals("Unknown")) {
                    mSessionValuesValidList.put(itemToAdd.getKey(), itemToAdd.getValue());
                } else {
                    mSessionValuesAnomalyList.put(itemToAdd.getKey(), itemToAdd.getValue());
                }
            }

            // Both group maps are rebuilt in full after every response instead of being patched.
            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);

            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);

            scanFragment.updateCounter(mSessionValuesList.size());

        };
        // Initialize the payload string
        String mPayload = new String();

        // Initialize the JSONObject
        JSONObject mPayloadJSON = new JSONObject();
        JSONArray identifierArray = new JSONArray();

        try {
            for (Map.Entry<String, Item> item : mPayloadToSend.entrySet()) {
                JSONObject mIdentifier = new JSONObject();
                mIdentifier.put("code", item.getValue().getCode());
                identifierArray.put(mIdentifier);
            }

            mPayloadJSON.put("details", "default");
            mPayloadJSON.put("identifiers", identifierArray);

            // Transform it into string format
            mPayload = mPayloadJSON.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request is sent even when the batch is empty, in which case the identifiers array is
        // [].
        API.getScanData(new SimpleAPIRequestListener(this), mPayload, mAPIListener, "items/content");

    }

    /**
     * Each prepare method follows one pattern: a new handler stored in a field, a waiting dialog
     * before the request, a toast on failure, and on success an id-to-label map pushed into the
     * picker and then applyFilter. A malformed entry stops the loop, but the entries read before
     * it are still shown.
     */
    public void prepareZonesListFragment() {
        mGetResponseZonesInterface = new GetResponseInterface() {
            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading zone list...", false);
            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> {
                    Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void getResponseResult(JSONArray responseTest) {
                HashMap<String, String> results = new HashMap<String, String>();
                try {
                    for (int i = 0; i < responseTest.length(); i++) {
                        results.put(responseTest.getJSONObject(i).getString("id"), responseTest.getJSONObject(i).getString("name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The field and the picker both receive a new map, which replaces the previous
                // list instead of merging with it.
                mZonesList = results;
                selectCurrentZoneListFragment.updateAdapter(mZonesList);
                selectCurrentZoneListFragment.applyFilter();
                StopWaitingDialog();
            }
        };
        new GetAllTask(mGetResponseZonesInterface).execute("zones");
    }

    public void prepareProductsListFragment() {
        mGetResponseProductsInterface = new GetResponseInterface() {
            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading Product list...", false);
            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> {
                    Toast.makeText(mContext, getString(R.string.error_connection) + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void getResponseResult(JSONArray responseTest) {
                HashMap<String, String> results = new HashMap<String, String>();
                try {
                    for (int i = 0; i < responseTest.length(); i++) {
                        // Product labels join name and desc with the platform line separator, so
                        // each label spans two lines.
                        results.put(responseTest.getJSONObject(i).getString("id"), responseTest.getJSONObject(i).getString("name") + System.lineSeparator() + responseTest.getJSONObject(i).getString("desc"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mProductsList = results;
                selectProductInListFragment.updateAdapter(mProductsList);
                selectProductInListFragment.applyFilter();
                StopWaitingDialog();
            }
        };
        new GetAllTask(mGetResponseProductsInterface).execute("products");
    }

    /**
     * Sizes come from the product endpoint for mProductKey, so this must run after a product is
     * picked. Each map key is the size's productSize id, which becomes mSizeKey and is later sent
     * as productSizeId.
     */
    public void prepareSizesListFragment() {
        mGetJsonSizesResponseInterface = new GetJsonResponseInterface() {
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading order list...", false);
            }

            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> {
                    Toast.makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void getArrayResponseResult(JSONArray responseTest) {
            }

            public void getResponseResult(JSONObject responseTest) {
                JSONArray sizesList = new JSONArray();
                System.out.println("-----SIZES RESPONSE : " + responseTest);
                // The dialog closes before parsing. An empty or missing "sizes" array leaves the
                // previous list untouched, since reset and update run only when sizes arrived.
                StopWaitingDialog();
                HashMap<String, String> results = new HashMap<String, String>();
                try {
                    sizesList = responseTest.getJSONArray("sizes");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                System.out.println("------------- responseTest : " + sizesList);
                if (sizesList.length() > 0) {
                    for (int i = 0; sizesList.length() > i; i++) {
                        try {
                            String id = sizesList.getJSONObject(i).getJSONObject("productSize").getString("id");
                            String sizeName = sizesList.getJSONObject(i).getString("name");
                            System.out.println(sizeName);
                            results.put(id, sizeName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    selectSizeInListFragment.resetList();
                    selectSizeInListFragment.updateAdapter(results);
                    selectSizeInListFragment.applyFilter();
                }
            }
        };
        new FetchServerDataTask(mGetJsonSizesResponseInterface).execute("products/" + mProductKey);
    }

    public void prepareCompaniesListFragment() {
        // Same pattern as the zone list, with id-to-name labels from "companies".
        mGetResponseCompaniesInterface = new GetResponseInterface() {
            @Override
            public void getResponsePreExecute() {
                StartWaitingDialog("Loading", "Loading Company list...", false);
            }

            @Override
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> {
                    Toast.makeText(mContext, getString(R.string.error_connection) + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void getResponseResult(JSONArray responseTest) {
                HashMap<String, String> results = new HashMap<String, String>();
                try {
                    for (int i = 0; i < responseTest.length(); i++) {
                        results.put(responseTest.getJSONObject(i).getString("id"), responseTest.getJSONObject(i).getString("name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCompaniesList = results;
                selectCompanyInListFragment.updateAdapter(mCompaniesList);
                selectCompanyInListFragment.applyFilter();
                StopWaitingDialog();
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
            public void getResponseFailed(int responseCode, String responseMessage) {
                StopWaitingDialog();
                runOnUiThread(() -> {
                    Toast.makeText(mContext, getString(R.string.error_connection) + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void getResponseResult(JSONArray responseTest) {
                HashMap<String, String> results = new HashMap<String, String>();
                try {
                    for (int i = 0; i < responseTest.length(); i++) {
                        // User labels are the first and last name joined by a space.
                        results.put(responseTest.getJSONObject(i).getString("id"), responseTest.getJSONObject(i).getString("firstName") + " " + responseTest.getJSONObject(i).getString("lastName"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mUsersList = results;
                selectUserInListFragment.updateAdapter(mUsersList);
                selectUserInListFragment.applyFilter();
                StopWaitingDialog();
            }
        };
        new GetAllTask(mGetResponseUsersInterface).execute("users");
    }

    /**
     * Groups a copy of the given map by (product name, size name). Entries with a null product or
     * size name, such as placeholders still awaiting lookup, are left out. Every value is read as
     * an Item, and the groups here carry null ids.
     */
    public HashMap<TripleKey, GroupItem> formatSessionGroupValues(HashMap<String, Object> newGroupOrderValues) {
        HashMap<String, Item> newItemsList = (HashMap<String, Item>) newGroupOrderValues.clone();
        HashMap<TripleKey, GroupItem> newsessionGroupValuesList = new HashMap<TripleKey, GroupItem>();

        for (Map.Entry<String, Item> entry : newItemsList.entrySet()) {

            if (entry.getValue().getProductName() != null && entry.getValue().getSizeName() != null) {
                // New groups are created while no ("Unknown","Unknown") group exists, and once one
                // exists, each entry is appended to the group under its own key. Example: valid
                // codes A and B, both "Unknown"/"Unknown": the first creates that group and the
                // second is appended to it, giving one group of two.
                if (newsessionGroupValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {
                    GroupItem updatedGroup = newsessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));
                    updatedGroup.add(entry.getValue());
                } else {
                    ArrayList<Object> groupedItemsList = new ArrayList<Object>();
                    groupedItemsList.add(entry.getValue());
                    GroupItem newGroup = new GroupItem(null,
                            null,
                            null,
                            entry.getValue().getProductName(),
                            entry.getValue().getSizeName(),
                            entry.getValue().getCompanyName(),
                            -1,
                            groupedItemsList);
                    newsessionGroupValuesList.put(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()), newGroup);
                }
            }
        }
        return newsessionGroupValuesList;
    }

    /**
     * Groups like formatSessionGroupValues, but groups of named products keep ids so they can be
     * located by id. Entries whose names are "Unknown" share one group with null ids.
     */
    public HashMap<TripleKey, GroupItem> formatSessionGroupValuesAnomaly(HashMap<String, Object> newGroupOrderValues) {
        HashMap<String, Item> newItemsList = (HashMap<String, Item>) newGroupOrderValues.clone();
        HashMap<TripleKey, GroupItem> newsessionGroupValuesList = new HashMap<TripleKey, GroupItem>();

        for (Map.Entry<String, Item> entry : newItemsList.entrySet()) {
            if (entry.getValue().getProductName() != null && entry.getValue().getSizeName() != null) {
                // == compares references. This branch therefore takes names that are the same
                // String object as this literal, as the "Unknown" values set in interrogate are,
                // and other entries fall to the id-carrying branch.
                if (entry.getValue().getProductName() == "Unknown" && entry.getValue().getSizeName() == "Unknown") {
                    if (newsessionGroupValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {
                        GroupItem updatedGroup = newsessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));

                        updatedGroup.add(entry.getValue());
                    } else {
                        ArrayList<Object> groupedItemsList = new ArrayList<Object>();
                        groupedItemsList.add(entry.getValue());
                        GroupItem newGroup = new GroupItem(null,
                                null,
                                null,
                                entry.getValue().getProductName(),
                                entry.getValue().getSizeName(),
                                entry.getValue().getCompanyName(),
                                -1,
                                groupedItemsList);
                        newsessionGroupValuesList.put(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()), newGroup);
                    }
                } else {
                    // Entries with the same (product, size) names share one group. Its product,
                    // size and company ids come from whichever entry the map's iteration order
                    // meets first.
                    if (newsessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName())) != null) {
                        GroupItem updatedGroup = newsessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));

                        updatedGroup.add(entry.getValue());
                    } else {
                        ArrayList<Object> groupedItemsList = new ArrayList<Object>();
                        groupedItemsList.add(entry.getValue());
                        GroupItem newGroup = new GroupItem(entry.getValue().getProductId(),
                                entry.getValue().getSizeId(),
                                entry.getValue().getCompanyId(),
                                entry.getValue().getProductName(),
                                entry.getValue().getSizeName(),
                                entry.getValue().getCompanyName(),
                                -1,
                                groupedItemsList);
                        newsessionGroupValuesList.put(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()), newGroup);
                    }
                }
            }

        }
        return newsessionGroupValuesList;
    }

    /**
     * Asks for confirmation and then posts the session. Both paths report through
     * mPostRequestListener, which on success shows a result dialog. If that dialog is still open
     * 3000 ms later, the listener closes it, clears the whole session and returns the pager to
     * page 1.
     */
    public void sendPayload() {
        // new Handler() binds to the calling thread's Looper, so sendPayload must run on a thread
        // that has one, such as the UI thread.
        final Handler resultHandler = new Handler();
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        final AlertDialog.Builder finalResultBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        finalResultBuilder
                .setTitle(getResources().getString(R.string.response))
                .setMessage(getResources().getString(R.string.response_ok))
                .setCancelable(true);
        final AlertDialog resultMessage = finalResultBuilder.create();

        mPostRequestListener = new PostRequestListener() {
            @Override
            public void onPostRequestStarted() {
            }

            @Override
            public void onPostRequestEnded(int statusCode) {
                // Any status from 200 to 299 counts as success. Any other status shows a generic
                // toast and keeps the session.
                if (statusCode >= 200 && statusCode < 300) {
                    resultMessage.show();

                    final AlertDialog alertDialog = resultMessage;
                    // If the user dismisses the dialog first, the dismiss listener removes this
                    // runnable, so the session is kept.
                    final Runnable resultRunnable = () -> {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                            mNordicReader.clearView();
                            mSessionValuesList.clear();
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
                            scanFragment.updateCounter(mSessionValuesList.size());
                            // Page 1 is reached by a backward move, so the chosen zone stays and
                            // the product list is not fetched again.
                            vpPager.setCurrentItem(1);
                        }
                    };
                    // Set the dismiss listener
                    alertDialog.setOnDismissListener(dialogInterface -> resultHandler.removeCallbacks(resultRunnable));
                    // Delay the dismissal
                    resultHandler.postDelayed(resultRunnable, 3000);
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(mContext, "An unknown error has occurred", Toast.LENGTH_LONG).show();
                    });
                }
            }
        };

        // Alternate mode needs exactly one valid code. The patch body holds that code and, when
        // set, its server id, and is sent to "zones/<zone key>/tag".
        if (mAlternateMode) {
            if (mSessionValuesValidList.size() == 1) {
                confirmBuilder
                        .setTitle(getResources().getString(R.string.confirmation))
                        .setMessage(getResources().getString(R.string.confirm_add_zone))
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            JSONObject mTagPayload = new JSONObject();
                            try {
                                for (Map.Entry<String, Object> entry : mSessionValuesValidList.entrySet()) {
                                    if (((Item)entry.getValue()).getId() != null) {
                                        mTagPayload.put("id", ((Item) entry.getValue()).getId());
                                    }
                                    mTagPayload.put("code", ((Item) entry.getValue()).getCode());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            API.patchPayload(mTagPayload, "zones/" + this.mCurrentZoneKey + "/tag", mPostRequestListener);
                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                        }).show();
            } else {
                runOnUiThread(() -> {
                    Toast.makeText(mContext, R.string.error_add_zone, Toast.LENGTH_LONG).show();
                });
            }
        } else {
            // Normal mode sends each valid code as one item, carrying mSizeKey as productSizeId
            // together with the zone, company and user keys. Codes in the anomaly map are not
            // sent.
            confirmBuilder
                    .setTitle(getResources().getString(R.string.confirmation))
                    .setMessage(R.string.confirm_add_items)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        JSONObject mTagPayload = new JSONObject();
                        try {
                            JSONArray mItemsArray = new JSONArray();
                            for (Map.Entry<String, Object> entry : mSessionValuesValidList.entrySet()) {
                                JSONObject mItem = new JSONObject();
                                mItem.put("code", ((Item) entry.getValue()).getCode());
                                mItem.put("productSizeId", this.mSizeKey);
                                // JSONObject.put with a null value removes the name, so an unset
                                // company or user leaves that field out of the item.
                                mItem.put("companyId", this.mCompanyKey != null ? this.mCompanyKey : null);
                                mItem.put("currentZoneId", this.mCurrentZoneKey);
                                mItem.put("assignedUserId", this.mUserKey != null ? this.mUserKey : null);
                                mItemsArray.put(mItem);
                            }
                            mTagPayload.put("items", mItemsArray);
                            System.out.println("AddTagsActivity//sendPayload, payload : "+mTagPayload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        API.sendPayload(mTagPayload, "items/All", mPostRequestListener);
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                    }).show();
        }
    }

    /**
     * The destination zone accessors read and write the same fields that the zone picker sets.
     */
    public String getDestinationZoneKey() {
        return this.mCurrentZoneKey;
    }
    public void setDestinationZoneKey(String destination) {
        this.mCurrentZoneKey = destination;
    }
    public String getDestinationZoneValue() {
        return this.mCurrentZoneValue; }
    public void setDestinationZoneValue(String destination) {
        this.mCurrentZoneValue = destination;
    }

    public String getProductKey() {
        return this.mProductKey;
    }
    public void setProductKey(String productKey) {
        this.mProductKey = productKey;
    }
    public String getProductValue() {
        return this.mProductValue;
    }
    public void setProductValue(String productValue) {
        this.mProductValue = productValue;
    }

    public String getSizeKey() {
        return this.mSizeKey;
    }
    public void setSizeKey(String sizeKey) {
        this.mSizeKey = sizeKey;
    }
    public String getSizeValue() {
        return this.mSizeValue;
    }
    public void setSizeValue(String sizeValue) {
        this.mSizeValue = sizeValue;
    }

    public String getCompanyKey() {
        return this.mCompanyKey;
    }
    public void setCompanyKey(String companyKey) {
        this.mCompanyKey = companyKey;
    }
    public String getCompanyValue() {
        return this.mCompanyValue;
    }
    public void setCompanyValue(String companyValue) {
        this.mCompanyValue = companyValue;
    }

    /**
     * These arrays are read and written through these accessors and are not used elsewhere in the
     * activity.
     */
    public String[] getCurrentZone() {
        return this.mCurrentZone;
    }
    public void setCurrentZone(String[] currentZone) {
        this.mCurrentZone = currentZone;
    }

    public String[] getProduct() {
        return this.mProduct;
    }
    public void setProduct(String[] product) {
        this.mProduct = product;
    }

    public String[] getCompany() {
        return this.mCompany;
    }
    public void setCompany(String[] company) {
        this.mCompany = company;
    }

    /**
     * No bounds check is done here. ViewPager clamps the index to its last page, and
     * onPageSelected then applies its guards.
     */
    public void goToNextPage() {
        vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
    }

    /**
     * Called by onBackPressed. From page 0 it finishes the activity instead of moving.
     */
    public void goToPreviousPage() {
        if (vpPager.getCurrentItem() != 0) {
            vpPager.setCurrentItem(vpPager.getCurrentItem() - 1);
        } else {
            finish();
        }
    }
}

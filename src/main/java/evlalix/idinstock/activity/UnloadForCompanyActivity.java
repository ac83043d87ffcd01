/*
 * Guides an operator through unloading tagged goods from one zone for a destination company,
 * across four pager pages: pick or scan a departure zone, pick a pending order or skip, pick or
 * scan a destination zone, then stream RFID reads. Zones and pending orders are fetched from the
 * server first. Reads on the last page are sent in batches for identification, and each answer
 * sorts codes into a company list, an anomaly list and a missing list, all held in maps shared by
 * the listeners. Every edit rebuilds grouped views from those maps and pushes both to the scan
 * fragment. Sending posts the company list as an unload from the departure zone, with the order id
 * when an order was chosen.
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
import evlalix.idinstock.fragment.ObjectSelectionListFragment;
import evlalix.idinstock.fragment.ScanFragment;
import evlalix.idinstock.fragment.ScanZoneTagFragment;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.TraceAntennaSelector;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.Zone;
import evlalix.idinstock.utility.adapters.UnloadForCompanyPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unchecked casts are silenced for the whole class because the value maps are declared as
 * HashMap<String, Object> but are cloned and read back through casts to HashMap<String, Item> in
 * the format methods and listeners.
 */
@SuppressWarnings("unchecked")
public class UnloadForCompanyActivity extends SuperEBActivity {
  /**
   * Also used as the title of the progress dialog shown while orders load.
   */
  private static String TAG = "Unload Activity for Company";

  /**
   * Application context, used for every toast and for building the pager adapter, so no toast here
   * depends on this activity's own context.
   */
  private Context mContext;

  private GetJsonResponseInterface mGetJsonResponseInterface;
  private GetResponseInterface mGetResponseInterface;
  private GetJsonResponseInterface mGetJSONZonesResponseInterface;
  private GetJsonResponseInterface mGetJsonMissingItemsResponseInterface;
  private GetJsonResponseInterface mGetJsonZoneItemsResponseInterface;
  private GetJsonResponseInterface mGetJsonOrderResponseInterface;
  private APIListener mAPIListener;

  /**
   * Codes read by the reader that no identification answer has covered yet. updateView adds each
   * new code, the interrogate callback removes each answered code, and its size decides when a
   * batch is sent at once (30 or more).
   */
  HashMap<String, Object> mSessionValuesListToIdentify;
  /**
   * Every code scanned in this session, mapped to its Item. A code first gets a placeholder Item
   * with null names, which the server's Item replaces once identified. Zone tags are removed
   * again. Its size is the counter shown on the scan page.
   */
  private HashMap<String, Object> mSessionValuesList;
  /**
   * Codes accepted for this unload. sendPayload and sendOrderPayload post exactly the codes in
   * this map, so anything removed here is left out of the request.
   */
  private HashMap<String, Object> mSessionValuesForCompanyList;
  /**
   * Identified codes that do not fit the destination company, or in order mode do not match an
   * order line; they are shown apart and are not sent.
   */
  private HashMap<String, Object> mSessionValuesAnomalyList;
  /**
   * Items the server reports in the departure zone for the destination company that have not been
   * scanned yet; interrogate removes each identified code from it.
   */
  private HashMap<String, Object> mSessionValuesMissingList;
  /**
   * Grouped views of the value maps, rebuilt by the format methods after each change and handed to
   * the scan fragment together with the value map they come from.
   */
  private HashMap<TripleKey, GroupItem> mSessionGroupValuesForCompanyList;
  private HashMap<TripleKey, GroupItem> mSessionGroupValuesAnomalyList;
  private HashMap<TripleKey, GroupItem> mSessionGroupValuesMissingList;
  /**
   * Size id to size name; sendOrderPayload walks it to map a group's size name back to an id.
   */
  private HashMap<String, String> mSizesListValues;
  private ArrayList<String> mNewTags;
  /**
   * Copy of the missing list as first fetched. Removal handlers check it to decide whether a
   * removed code goes back to the missing list, and prepareMissingList resets the missing list
   * from it.
   */
  private HashMap<String, Object> mSessionInitialValuesMissingList;
  /**
   * Grouped copy of the missing snapshot, taken at the same moment as the value snapshot.
   */
  private HashMap<TripleKey, GroupItem> mSessionGroupInitialValuesMissingList;
  /**
   * Grouped values merged with the anomaly groups in sendOrderPayload when order records are
   * matched by product and size name.
   */
  private HashMap<TripleKey, GroupItem> mSessionGroupValuesList;


  /**
   * Departure zone as a {id, name} pair, set when a zone tag is resolved on page 0; requests use
   * mDepartureZoneKey instead.
   */
  private String[] mDepartureZone;
  private String mDepartureZoneKey = null;
  private String mDepartureZoneValue = null;

  /**
   * Destination zone as a {id, name} pair, set when a zone tag is resolved on page 2; requests use
   * the key fields below.
   */
  private String[] mDestinationZone;
  private String  mDestinationZoneKey = null;
  private String  mDestinationZoneValue = null;
  /**
   * Destination company name. It is the third part of order-table and company group keys, so
   * classification and grouping change if it is null or changes during a session.
   */
  private String mDestinationCompanyValue = null;
  private String mDestinationCompanyKey = null;
  private String mDestinationSiteKey = null;

  /**
   * Whole answer of the pending-orders request and its paginatedData array; order clicks and the
   * send button look orders up in the array by id.
   */
  private JSONObject mOrderResponseContent;
  private JSONArray mOrderResponseArray;
  private String[] mOrder;
  /**
   * Id of the chosen order, or null when the operator skipped orders. A non-null value puts
   * scanning, clearing, redrawing and sending into order mode.
   */
  private String mOrderKey = null;
  private String mOrderValue = null;

  private String mSizeId;


  /**
   * Checked in updateView before reads are batched for identification; while false, new reads are
   * only counted.
   */
  private boolean mDoFetchServerData = true;
  
  /**
   * Raw item list of the destination zone, as returned for the chosen order.
   */
  private JSONArray mJSONZoneItems;

  /**
   * Product id to number of items found in the destination zone, filled when an order is prepared
   * for scanning.
   */
  private HashMap<String, Integer> mZoneItemsList;
  private HashMap<String, Boolean> mZoneProductPresenceList;
  /**
   * Order object picked on page 1, or null; confirming on page 1 branches on it.
   */
  private JSONObject mJSONOrder = null;


  private boolean mSingleTagDoTask;
  /**
   * Set by the express checkbox; when true both send methods add "express": true to the body.
   */
  private boolean mExpressDelivery = false;
  private boolean mTriggerIsDown = false;

  /**
   * Request code for the locate screen; onActivityResult only acts on this code.
   */
  static final int FILTER_TARGETS = 1;

  /**
   * Units still owed per order line, keyed by product name, size name and destination company
   * name; interrogate treats a scanned item as wanted only when its key is found here.
   */
  private HashMap<TripleKey, Integer> mSessionOrderValuesList;
  private HashMap<TripleKey, Integer> mSessionOrderValuesForCompanyList;
  private HashMap<TripleKey, Integer> mSessionOrderValuesAnomalyList;
  /**
   * Order id to order reference, the content of the order selection list.
   */
  private HashMap<String, String> mOrdersList;
  /**
   * Zone id to Zone for every zone fetched at start; the departure and destination lists and order
   * clicks all read it.
   */
  private HashMap<String, Zone> mZonesListValues;
  private HashMap<String, String> mZonesList;
  /**
   * Product id to units still owed, filled alongside the order table.
   */
  private HashMap<String, Integer> mSessionOrderKeysList;

  private TraceAntennaSelector mTraceAntennaSelector;

  private ViewPager vpPager;
  private FragmentPagerAdapter adapterViewPager;

  private ScanFragment scanFragment;
  private ScanZoneTagFragment scanDepartureZone;
  private ScanZoneTagFragment scanDestinationZone;
  private ObjectSelectionListFragment ObjectSelectionListFragment;

  private SelectFragmentsListener mScanZoneTagFragmentListener;
  private SelectFragmentsListener mSelectDepartureZoneInListListener;
  private SelectFragmentsListener mSelectDestinationZoneInListListener;
  private ScanFragmentListener mScanFragmentListener;
  private DetailedListAdapterListener mDetailedListAdapterListener;
  private GroupedCompanyListAdapterListener mGroupedListAdapterListener;
  private GroupedCompanyListAdapterListener mOrderListAdapterListener;
  private GroupedCompanyListAdapterListener mMissingListAdapterListener;
  private GroupedCompanyListAdapterListener mAnomalyListAdapterListener;
  private PostRequestListener mPostRequestListener;
  private PostRequestListener mPostOrderRequestListener;
  private ContainerListAdapterListener mContainerListAdapterListener;

  private SelectFragmentsListener mSelectOrderInListListener;


  private Object locker = new Object();


  /**
   * Creates every session map before any listener can run, binds the reader, starts the zone
   * download and wires listeners into the four pages. The pager listener is added last, so page
   * changes only take effect after all fragments have their listeners.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_paged_activities);

    initToolbar();
    
    mContext = App.getContext();


    mSessionValuesList = new HashMap<>();
    mSessionValuesForCompanyList = new HashMap<>();
    mSessionValuesAnomalyList = new HashMap<>();
    mSessionValuesListToIdentify = new HashMap<>();

    mSessionGroupValuesList = new HashMap<>();
    mSessionGroupValuesForCompanyList = new HashMap<>();
    mSessionGroupValuesAnomalyList = new HashMap<>();
    mSessionValuesMissingList = new HashMap<>();
    mSessionInitialValuesMissingList = new HashMap<>();
    mSessionGroupValuesMissingList = new HashMap<>();
    mSessionGroupInitialValuesMissingList = new HashMap<>();
    mOrderResponseContent = new JSONObject();
    mOrderResponseArray = new JSONArray();
    mOrdersList = new HashMap<>();
    mZonesList = new HashMap<>();
    mZonesListValues = new HashMap<>();
    mSessionOrderKeysList = new HashMap<>();
    mSessionOrderValuesList = new HashMap<>();
    mSessionOrderValuesForCompanyList = new HashMap<>();
    mSessionOrderValuesAnomalyList = new HashMap<>();
    mSizesListValues = new HashMap<>();

    mZoneItemsList = new HashMap<>();
    mZoneProductPresenceList = new HashMap<>();
    mNewTags = new ArrayList<>();


    // Reader held by the application; onResume and onPause attach and detach this activity as its
    // listener.
    mNordicReader = ((App) App.getApplication()).getNordicReader();

    // Page 0 starts in single-read mode, the same mode onPageSelected sets for it, because
    // onPageSelected is not called for the page shown first.
    Reader.setReadType("READ_ONCE");

    vpPager = (ViewPager) findViewById(R.id.pager);
    adapterViewPager = new UnloadForCompanyPagerAdapter(getSupportFragmentManager(), mContext);
    vpPager.setAdapter(adapterViewPager);

    // Asynchronous: the answer fills mZonesListValues and then the departure list, possibly after
    // the fragments below are already wired.
    fetchZonesList();

    // Fragments are taken by fixed position from the adapter: 0 departure zone, 1 order list, 2
    // destination zone, 3 scan. Every page number tested in this class relies on this order.
    scanDepartureZone = (ScanZoneTagFragment) adapterViewPager.getItem(0);
    ObjectSelectionListFragment = (ObjectSelectionListFragment) adapterViewPager.getItem(1);
    scanDestinationZone = (ScanZoneTagFragment) adapterViewPager.getItem(2);
    scanFragment = (ScanFragment) adapterViewPager.getItem(3);


    mSelectOrderInListListener = new SelectFragmentsListener() {
      @Override
      public void OnItemScanned(String key, Object object) {
      }

      @Override
      public void OnItemClick(String value, String key, String object, View v) {
        // A click records the order id and label. A null key clears the chosen order, so
        // confirming then leads to the destination page.
        mOrderKey = key;
        mOrderValue = object;

       

        // Finds the clicked order among the fetched orders by id. The destination company is taken
        // from the zone in mZonesListValues that matches the order's currentZoneId, so order mode
        // needs the zone list to be loaded.
        if (mOrderKey != null) {
          for (int i = 0; i < mOrderResponseArray.length(); i++) {
            try {
              if (mOrderResponseArray.getJSONObject(i).getString("id").equals(key)) {
                mJSONOrder = mOrderResponseArray.getJSONObject(i);
                setJSONOrder(mOrderResponseArray.getJSONObject(i));
                Zone mDestinationZone = mZonesListValues.get(mJSONOrder.getString("currentZoneId"));
                mDestinationCompanyKey = mDestinationZone.getCompanyId();
                mDestinationCompanyValue = mDestinationZone.getCompanyName();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
        else{
          setJSONOrder(null);
          
        }
      }


      @Override
      public void OnConfirmClick() {
        
        // With an order chosen, the destination page is skipped: the order's zone becomes the
        // destination and page 3 opens directly. Without one, the pager moves on to page 2 to pick
        // a destination.
        if(getJSONOrder()!=null){
          prepareOrderScanFragment(getJSONOrder()); 
          vpPager.setCurrentItem(3);
        }
        else{
        goToNextPage();
        }
     

      }

      @Override
      public void OnAlternateConfirmClick() {

      }
    };

    ObjectSelectionListFragment.setListeners(mSelectOrderInListListener);

    mSelectDepartureZoneInListListener = new SelectFragmentsListener() {
      @Override
      public void OnItemScanned(String key, Object object) {
        // Choosing a departure zone from the list records it, shows its name, starts the order
        // fetch and moves to page 1 without waiting for the orders to arrive.
        Zone currentZone = (Zone) object;
        mDepartureZoneKey = key;
        mDepartureZoneValue = currentZone.getName();

        runOnUiThread(() -> Toast.makeText(mContext, mDepartureZoneValue, Toast.LENGTH_LONG).show());
        prepareOrderListFragment();
        goToNextPage();
      }

      @Override
      public void OnItemClick(String value, String key, String object, View v) {

      }

      @Override
      public void OnConfirmClick() {

      }

      @Override
      public void OnAlternateConfirmClick() {

      }
    };

    scanDepartureZone.setListeners(mSelectDepartureZoneInListListener);

    mSelectDestinationZoneInListListener = new SelectFragmentsListener() {
      @Override
      public void OnItemScanned(String key, Object object) {
        // Choosing a destination records zone and company and opens the scan page. The company
        // name chosen here decides later which scanned items count for the company and which are
        // anomalies.
        Zone currentZone = (Zone) object;
        mDestinationZoneKey = key;
        mDestinationZoneValue = currentZone.getName();
        mDestinationCompanyValue = currentZone.getCompanyName();
        mDestinationCompanyKey = currentZone.getCompanyId();

        goToNextPage();

      }

      @Override
      public void OnItemClick(String value, String key, String object, View v) {

      }

      @Override
      public void OnConfirmClick() {

      }

      @Override
      public void OnAlternateConfirmClick() {

      }
    };

    scanDestinationZone.setListeners(mSelectDestinationZoneInListListener);


    mScanFragmentListener = new ScanFragmentListener() {
      @Override
      public void OnButtonAddContainerClick() {
      }

      @Override
      public void OnButtonEditContainerClick(Object containerToUpdate) {
      }

      @Override
      public void OnButtonClearClick() {
        // Empties every scan-derived map, then gives each one a fresh instance before redrawing.
        // The missing snapshot is kept, so prepareMissingList can still restore the missing list
        // from it.
        mNordicReader.clearView();
        mSessionValuesListToIdentify.clear();
        mSessionValuesList.clear();
        mSessionValuesForCompanyList.clear();
        mSessionValuesMissingList.clear();
        mSessionValuesAnomalyList.clear();
        mSessionGroupValuesList.clear();
        mSessionGroupValuesForCompanyList.clear();
        mSessionGroupValuesMissingList.clear();
        mSessionGroupValuesAnomalyList.clear();
        mSessionValuesList = new HashMap<>();
        mSessionValuesForCompanyList = new HashMap<>();
        mSessionValuesMissingList = new HashMap<>();
        mSessionValuesAnomalyList = new HashMap<>();
        mSessionGroupValuesList = new HashMap<>();
        mSessionGroupValuesForCompanyList = new HashMap<>();
        mSessionGroupValuesMissingList = new HashMap<>();
        mSessionGroupValuesAnomalyList = new HashMap<>();

        scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);
        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
        scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
        // In order mode, order lines whose remaining quantity is zero are dropped before the order
        // table is redrawn; otherwise only the counter is refreshed.
        if (mOrderKey != null) {
          mSessionOrderValuesList = clearSessionOrderCompanyValues(mSessionOrderValuesList);
          scanFragment.updateOrderAdapter(mSessionOrderValuesList);
        }
        else{
          scanFragment.updateCounter(mSessionValuesList.size());
        }

      }


      @Override
      public void OnButtonClearItemsClick(String groupType, HashMap<String, Object> valuesToRemove) {
        // Maps the group type name to a branch. An unmatched name stays -1 and falls into the
        // default branch, which is handled like GROUP_TYPE.
        int switchCase = -1;
        switch (groupType) {
          case "GROUP_TYPE":
            switchCase = 0;
            break;
          case "ORDER_TYPE":
            switchCase = 1;
            break;
          case "ANOMALY_TYPE":
            switchCase = 2;
            break;
          case "MISSING_TYPE":
            switchCase = 3;
            break;
        }

        switch (switchCase) {
          case 0:
          default:
            // Takes the chosen codes out of the scanned and company lists, then regroups with
            // formatSessionGroupValues, which keys by product and size only and skips entries
            // without names.
            for (Object value : valuesToRemove.values()) {
              mSessionValuesList.remove(((Item) value).getCode());
              mSessionValuesForCompanyList.remove(((Item) value).getCode());
            }
            mSessionGroupValuesForCompanyList = formatSessionGroupValues(mSessionValuesForCompanyList);

            scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);

            break;

          case 1:
            for (Object value : valuesToRemove.values()) {
              mSessionValuesList.remove(((Item) value).getCode());
              mSessionValuesForCompanyList.remove(((Item) value).getCode());
            }
            mSessionGroupValuesForCompanyList = formatSessionGroupValues(mSessionValuesForCompanyList);
            scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);
            scanFragment.updateOrderAdapter(mSessionOrderValuesList);
            break;

          case 2:
            for (Object value : valuesToRemove.values()) {
              mSessionValuesList.remove(((Item) value).getCode());
              mSessionValuesAnomalyList.remove(((Item) value).getCode());
            }
            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
            break;

          // Only the missing list changes here, so the scanned list and the counter value stay the
          // same.
          case 3:
            for (Object value : valuesToRemove.values()) {
              mSessionValuesMissingList.remove(((Item) value).getCode());
            }
            mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
            scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
            break;
        }
        // After a bulk removal the detailed sub-list is emptied, and the counter follows the size
        // of the scanned list.
        scanFragment.updateDetailedAdapter(new HashMap<>(), groupType);
        scanFragment.updateCounter(mSessionValuesList.size());

      }


      @Override
      public void OnButtonClearGroupItemsClick(String groupType) {
        // Same mapping of names to branches as above. Unmatched names fall into the GROUP_TYPE
        // branch, and MISSING_TYPE does nothing.
        int switchCase = -1;
        switch (groupType) {
          case "GROUP_TYPE":
            switchCase = 0;
            break;
          case "ORDER_TYPE":
            switchCase = 1;
            break;
          case "ANOMALY_TYPE":
            switchCase = 2;
            break;
          case "MISSING_TYPE":
            switchCase = 3;
            break;
        }

        switch (switchCase) {
          case 0:
          default:
            // Each company code is first taken out of the scanned list, so the counter drops by
            // the size of the company list. Only then are the company maps replaced with empty
            // ones.
            for (String key : mSessionValuesForCompanyList.keySet()) {
              mSessionValuesList.remove(key);
            }
            mSessionValuesForCompanyList.clear();
            mSessionValuesForCompanyList = new HashMap<String, Object>();
            mSessionGroupValuesForCompanyList.clear();
            mSessionGroupValuesForCompanyList = new HashMap<TripleKey, GroupItem>();


            scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);
            break;

          case 1:
            for (String key : mSessionValuesForCompanyList.keySet()) {
              mSessionValuesList.remove(key);
            }
            mSessionValuesForCompanyList.clear();
            mSessionValuesForCompanyList = new HashMap<String, Object>();
            mSessionGroupValuesForCompanyList.clear();
            mSessionGroupValuesForCompanyList = new HashMap<TripleKey, GroupItem>();

            scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);
            scanFragment.updateOrderAdapter(mSessionOrderValuesList);
            break;

          case 2:
            // Anomaly codes leave the scanned list too, but nothing goes back to the missing list
            // here, unlike the single-item removals.
            for (String key : mSessionValuesAnomalyList.keySet()) {
              mSessionValuesList.remove(key);
            }
            mSessionValuesAnomalyList.clear();
            mSessionValuesAnomalyList = new HashMap<String, Object>();
            mSessionGroupValuesAnomalyList.clear();
            mSessionGroupValuesAnomalyList = new HashMap<TripleKey, GroupItem>();

            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);

            break;

          case 3:
            break;
        }
        scanFragment.updateCounter(mSessionValuesList.size());
      }

      @Override
      public void OnItemSelected(GroupItem item) {
      }

      @SuppressWarnings("unchecked")
      @Override
      public void OnButtonSendClick() {
        // Without an order, the plain unload is sent. With one, the order with the chosen id is
        // looked up in the fetched orders and passed to sendOrderPayload. If no order matches,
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
      public void OnLoadingMissingList() {
        // The missing list is scoped by the departure zone key and the destination company key,
        // both set on earlier pages.
        prepareMissingList(mDepartureZoneKey, mDestinationCompanyKey);
        
      }

      @Override
      public void OnExpressCheck(boolean isChecked) {
        // Ticking express relabels the send button to show that unload and load both happen, and
        // sets the flag both send methods read.
        if(isChecked)
        {       
          scanFragment.setBtnSendTitle(getResources().getString(R.string.nav_unload) + " + " + getResources().getString(R.string.nav_load), true);
          mExpressDelivery = true;
        } else{
          scanFragment.setBtnSendTitle(getResources().getString(R.string.nav_unload), true);
          mExpressDelivery = false;
        }
      }


    };

    mDetailedListAdapterListener = new DetailedListAdapterListener() {
      @Override
      public void OnRemoveIconClick(String groupType, HashMap<String, Object> values, String key) {
        int switchCase = -1;
        switch (groupType) {
          case "GROUP_TYPE":
            switchCase = 0;
            break;
          case "ORDER_TYPE":
            switchCase = 1;
            break;
          case "MISSING_TYPE":
            switchCase = 2;
            break;
          case "ANOMALY_TYPE":
            switchCase = 3;
            break;
        }

        switch (switchCase) {
          case 0:
            mSessionValuesList.remove(key);
            mSessionValuesForCompanyList.remove(key);

            // A code of the initial missing snapshot goes back to the missing list.
            if (mSessionInitialValuesMissingList.containsKey(key)) {
              mSessionValuesMissingList.put(key, mSessionInitialValuesMissingList.get(key));
            }
            mSessionGroupValuesForCompanyList = formatSessionGroupValuesForCompany(mSessionValuesForCompanyList);
            mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
            scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);
            scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
            break;

          // Order items are removed and regrouped like company items, and the order table is
          // redrawn as well.
          case 1:
            mSessionValuesList.remove(key);
            mSessionValuesForCompanyList.remove(key);

            if (mSessionInitialValuesMissingList.containsKey(key)) {
              mSessionValuesMissingList.put(key, mSessionInitialValuesMissingList.get(key));
            }
            mSessionGroupValuesForCompanyList = formatSessionGroupValuesForCompany(mSessionValuesForCompanyList);
            mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
            scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);
            scanFragment.updateOrderAdapter(mSessionOrderValuesList);
            scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
            break;

          case 2:

            // A missing entry removed by hand only leaves the missing list; it is not added
            // anywhere else.
            mSessionValuesMissingList.remove(key);

            mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
            scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
            break;

          case 3:

            // The code is also removed from the company list, whichever list held it. A code from
            // the initial missing snapshot goes back to the missing list.
            mSessionValuesList.remove(key);
            mSessionValuesAnomalyList.remove(key);
            mSessionValuesForCompanyList.remove(key);
        
            if (mSessionInitialValuesMissingList.containsKey(key)) {
              mSessionValuesMissingList.put(key, mSessionInitialValuesMissingList.get(key));
            }

            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomalyForCompany(mSessionValuesAnomalyList);
            mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);

            
          
            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
            scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
            break;
        }

        // values is the sub-list the detailed adapter passed in. It is edited in place and sent
        // back so the open sub-list loses that row.
        values.remove(key);
        scanFragment.updateDetailedAdapter(values, groupType);
        scanFragment.updateCounter(mSessionValuesList.size());
      }

      @Override
      public void OnLongClick(Object value, String groupType) {
      }


    };


    mGroupedListAdapterListener = new GroupedCompanyListAdapterListener() {
      @Override
      public void OnRemoveIconClick(TripleKey key) {
        // Removing a group removes each of its items from the scanned and company lists. Items
        // found in the missing snapshot are put back into the missing list, keeping the Item that
        // was scanned.
        GroupItem groupValuesToRemove = mSessionGroupValuesForCompanyList.get(key);
        ArrayList<Object> valuesToRemove = groupValuesToRemove.getItemsList();

          for (Object value : valuesToRemove) {
            mSessionValuesList.remove(((Item) value).getCode());
            mSessionValuesForCompanyList.remove(((Item) value).getCode());
            if (mSessionInitialValuesMissingList.containsKey(((Item) value).getCode())) {
              mSessionValuesMissingList.put(((Item) value).getCode(), value);
              if (mSessionInitialValuesMissingList.containsKey(((Item) value).getCode())) {
                mSessionValuesMissingList.put(((Item) value).getCode(), value);

              }
            }

          }

          mSessionGroupValuesForCompanyList = formatSessionGroupValuesForCompany(mSessionValuesForCompanyList);
          mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
          scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);
          scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
          scanFragment.updateCounter(mSessionValuesList.size());
      }

      @Override
      public void OnClick(TripleKey key) {
      }

      @Override
      public void OnLongClick(TripleKey key) {
        GroupItem groupValues = mSessionGroupValuesForCompanyList.get(key);
        // A long press opens the locate screen for the group. The codes it returns are handled in
        // onActivityResult under GROUP_TYPE.
        launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, "GROUP_TYPE");
      }
    };

    mOrderListAdapterListener = new GroupedCompanyListAdapterListener() {
      @Override
      public void OnRemoveIconClick(TripleKey key) {
          // Returns at once when the key has no company group, leaving every list untouched.
          GroupItem groupValuesToRemove = mSessionGroupValuesForCompanyList.get(key);
          if (groupValuesToRemove == null) {
            return;
          }
          ArrayList<Object> valuesToRemove = groupValuesToRemove.getItemsList();
        
              for (Object value : valuesToRemove) {
                mSessionValuesList.remove(((Item) value).getCode());
                mSessionValuesForCompanyList.remove(((Item) value).getCode());
                if (mSessionInitialValuesMissingList.containsKey(((Item) value).getCode())) {
                  mSessionValuesMissingList.put(((Item) value).getCode(), value);

                }
              

          }

          mSessionGroupValuesForCompanyList = formatSessionGroupValuesForCompany(mSessionValuesForCompanyList);
          mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
          scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);
          scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
          scanFragment.updateOrderAdapter(mSessionOrderValuesList);
          scanFragment.updateCounter(mSessionValuesList.size());
      }

      @Override
      public void OnClick(TripleKey key) {
      }

      @Override
      public void OnLongClick(TripleKey key) {
        GroupItem groupValues = mSessionGroupValuesForCompanyList.get(key);
        launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, "ORDER_TYPE");
      }
    };

    mMissingListAdapterListener = new GroupedCompanyListAdapterListener() {
      @Override
      public void OnRemoveIconClick(TripleKey key) {
        // Only the missing list shrinks; the counter is redrawn but its value, the size of the
        // scanned list, is unchanged.
        GroupItem groupValuesToRemove = mSessionGroupValuesMissingList.get(key);
        ArrayList<Object> valuesToRemove = groupValuesToRemove.getItemsList();
        for (Object value : valuesToRemove) {
          mSessionValuesMissingList.remove(((Item) value).getCode());
        }
        mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
        scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
        scanFragment.updateCounter(mSessionValuesList.size());
      }

      @Override
      public void OnClick(TripleKey key) {
      }

      @Override
      public void OnLongClick(TripleKey key) {
        GroupItem groupValues = mSessionGroupValuesMissingList.get(key);
        launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, "MISSING_TYPE");
      }
    };

    mAnomalyListAdapterListener = new GroupedCompanyListAdapterListener() {
      @Override
      public void OnRemoveIconClick(TripleKey key) {
        GroupItem groupValuesToRemove = mSessionGroupValuesAnomalyList.get(key);
        ArrayList<Object> valuesToRemove = groupValuesToRemove.getItemsList();
    
        // Group members may be Item or Container. Both branches remove by code from the scanned
        // and anomaly lists and return snapshot codes to the missing list.
        for (Object value : valuesToRemove) {
          if(value  instanceof  Item ) {
            mSessionValuesList.remove(((Item) value).getCode());
            mSessionGroupValuesList.remove(((Item) value).getCode());
            mSessionValuesAnomalyList.remove(((Item) value).getCode());
            if (mSessionInitialValuesMissingList.containsKey(((Item) value).getCode())) {
              mSessionValuesMissingList.put(((Item) value).getCode(), value);
            }
          }
          if(value  instanceof  Container ) {
            mSessionValuesList.remove(((Container) value).getCode());
            mSessionGroupValuesList.remove(((Container) value).getCode());
            mSessionValuesAnomalyList.remove(((Container) value).getCode());
            if (mSessionInitialValuesMissingList.containsKey(((Container) value).getCode())) {
              mSessionValuesMissingList.put(((Container) value).getCode(), value);
            }
          }
        }

        // Anomalies are regrouped with the three-part key, so the same product and size from two
        // companies stay in separate groups.
        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomalyForCompany(mSessionValuesAnomalyList);
        mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
        scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
        // The order table is only redrawn in order mode, where it is shown.
        if(mOrderKey != null){
          scanFragment.updateOrderAdapter(mSessionOrderValuesList);
        }

        scanFragment.updateCounter(mSessionValuesList.size());
      }

      @Override
      public void OnClick(TripleKey key) {
      }

      @Override
      public void OnLongClick(TripleKey key) {
        // The locate screen's result for this group returns under ANOMALY_TYPE and drops those
        // codes from the anomaly and scanned lists.
        GroupItem groupValues = mSessionGroupValuesAnomalyList.get(key);
        launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, "ANOMALY_TYPE");
      }
    };

    mContainerListAdapterListener = new ContainerListAdapterListener() {
      @Override
      public void OnRemoveContainerClick(String groupType, String key) {

      }

      @Override
      public void OnRemoveContentClick(String groupType, String groupKey, String childKey) {

      }

      @Override
      public void OnContainerLongClick(TripleKey groupKey) {

      }

      @Override
      public void OnContentLongClick(TripleKey childKey) {

      }

      @Override
      public void OnClick(TripleKey key) {
      }

 
    };

    scanFragment.setListeners(mScanFragmentListener, mDetailedListAdapterListener, mGroupedListAdapterListener,
        mOrderListAdapterListener, mMissingListAdapterListener, mAnomalyListAdapterListener,
        mContainerListAdapterListener);

    vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // This method will be invoked when a new page becomes selected.
      @Override
      public void onPageSelected(int position) {
        // Sets the reader mode each page needs: single reads for zone tags on pages 0 and 2, no
        // reads on the order list, continuous reads on the scan page. Page 0 also resends the zone
        // map to the departure list.
        if (position == 0) {
          Reader.setReadType("READ_ONCE");
          prepareDepartureValues();
          mSingleTagDoTask = true;
        }

        if (position == 1) {
          Reader.setReadType("NONE");
        }

        if (position == 2) {
          // The destination list is rebuilt each time page 2 is shown, so it leaves out the
          // departure zone picked most recently.
          prepareDestinationValues();
          Reader.setReadType("READ_ONCE");
        }
        if (position == 3) {
          Reader.setReadType("READ_STREAM");

          // Entering the scan page resets the send button label to plain unload, and in order mode
          // passes the order id to the fragment.
          scanFragment.setBtnSendTitle(getResources().getString(R.string.nav_unload), true);
          if (mOrderKey != null) {
            scanFragment.setOrderKey(mOrderKey);
          }
        }
      }

      // This method will be invoked when the current page is scrolled
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

      // Called when the scroll state changes:  SCROLL_STATE_IDLE,
      // SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
      @Override
      public void onPageScrollStateChanged(int state) {}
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
    // onPageSelected does not run when the activity only resumes, so after the reader preset is
    // applied the stream mode is set again when the scan page is showing.
    getActivityReaderPreset(this);
    if (vpPager.getCurrentItem() == 3) {
      Reader.setReadType("READ_STREAM");
    }
    activityVisible = true;
    // The activity listens to the reader only while visible; onPause removes it, so reads do not
    // reach a paused screen.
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
    // Back closes an open drawer first. On the scan page it leaves a sub-list for the main list.
    // Otherwise it steps back one page, and on page 0 it finishes the activity.
    if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
      super.onBackPressed();
    } else if (vpPager.getCurrentItem() == 3 && !scanFragment.isOnMainList()) {
      scanFragment.showMainList();
    } else {
      goToPreviousPage();
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {

      case FILTER_TARGETS:

        if (resultCode == RESULT_OK) {
          // result holds the codes the locate screen returned, and result_type names the list they
          // came from. ORDER_TYPE and any other name match no branch, so only the counter is
          // refreshed.
          ArrayList<String> result = data.getStringArrayListExtra("result");
          String resultType = data.getStringExtra("result_type");
          HashMap<String, Object> valuesToRemove = new HashMap<String, Object>();

          int switchCase = -1;
          switch (resultType) {
            case "GROUP_TYPE":
              switchCase = 0;
              break;
            case "MISSING_TYPE":
              switchCase = 1;
              break;
            case "ANOMALY_TYPE":
              switchCase = 2;
              break;
          }

          switch (switchCase) {
            case 0:
              // Chosen codes leave the scanned and company lists and are added to the missing list
              // with the Item they had in the scanned list.
              for (String value : result) {
                valuesToRemove.put(value, mSessionValuesList.get(value));
                mSessionValuesList.remove(value);
                mSessionValuesForCompanyList.remove(value);
              }
              mSessionValuesMissingList.putAll(valuesToRemove);

              mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
              scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);

              mSessionGroupValuesForCompanyList = formatSessionGroupValuesForCompany(mSessionValuesForCompanyList);
              scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);
              break;

            case 1:
              // Chosen codes move the other way: out of the missing list and into both the scanned
              // and company lists, which raises the counter by their number.
              for (String value : result) {
                valuesToRemove.put(value, mSessionValuesMissingList.get(value));
                mSessionValuesMissingList.remove(value);

              }

              mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
              scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
              mSessionValuesList.putAll(valuesToRemove);
              mSessionValuesForCompanyList.putAll(valuesToRemove);
              mSessionGroupValuesForCompanyList = formatSessionGroupValuesForCompany(mSessionValuesForCompanyList);
              scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);

              break;

            case 2:
              // Chosen anomaly codes are dropped from the anomaly and scanned lists and are not
              // returned to the missing list.
              for (String value : result) {
                mSessionValuesAnomalyList.remove(value);
                mSessionValuesList.remove(value);

              }
              mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomalyForCompany(mSessionValuesAnomalyList);
              scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
              break;
          }

          scanFragment.updateCounter(mSessionValuesList.size());

        }
        break;
    }
  }


  /**
   * Requests at most 50 pending orders sorted by ascending priority, with a spinner. A non-empty
   * answer fills the order list; an empty answer moves the pager on by one page.
   */
  public void prepareOrderListFragment() {
    final ProgressDialog fetchingOrdersDialog = ProgressDialog.show(this, TAG, "Loading orders...", true);
    final Timer ordersAutoDismiss = new Timer();

    mGetJsonOrderResponseInterface = new GetJsonResponseInterface() {
      @Override
      public void getResponsePreExecute() {
        // The timeout is armed when the request starts. A result or a failure cancels the Timer,
        // so the timeout toast appears only if neither arrives within 3000 ms.
        ordersAutoDismiss.schedule(new TimerTask() {
          @Override
          public void run() {
            fetchingOrdersDialog.dismiss();
            ordersAutoDismiss.cancel();
            if (UnloadForCompanyActivity.this != null) {
              runOnUiThread(() -> Toast.makeText(mContext, "The server failed to respond in time", Toast.LENGTH_LONG).show());
            }
          }
        }, 3000);
      }

      @Override
      public void getResponseResult(JSONObject result) {
        fetchingOrdersDialog.dismiss();
        ordersAutoDismiss.cancel();

        
        mOrderResponseContent = result;
        try {
          // If paginatedData cannot be read, the previously held array is used below.
          mOrderResponseArray = mOrderResponseContent.getJSONArray("paginatedData");
        } catch (JSONException e) {

          e.printStackTrace();
        }
        // An empty order list skips selection. The pager advances from the page it is on, which is
        // normally page 1 after the departure step's own move, so the destination page opens.
        if (mOrderResponseArray.length() > 0) {
          for (int i = 0; mOrderResponseArray.length() > i; i++) {
            try {
              String key = mOrderResponseArray.getJSONObject(i).getString("id");
              String value = mOrderResponseArray.getJSONObject(i).getString("reference");
              // Entries build up across fetches; a repeated id overwrites its reference.
              mOrdersList.put(key, value);

            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          ObjectSelectionListFragment.updateAdapter(mOrdersList);
        }
        else{
          goToNextPage();
        }
      }

      @Override
      public void getResponseFailed(int responseCode, String responseMessage) {
        fetchingOrdersDialog.dismiss();
        ordersAutoDismiss.cancel();
        runOnUiThread(() -> Toast
            .makeText(mContext, getString(R.string.error_connection) + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG)
            .show());
      }

      @Override
      public void getArrayResponseResult(JSONArray result) {

      }

    };


    new FetchServerDataTask(mGetJsonOrderResponseInterface).execute("orders/filter?status=PENDING&sort_key=priority&order=asc&limit=50&offset=0");
  }

  protected void prepareDepartureValues() {
    // Hands the full zone map to the departure list; it is called when zones arrive and each time
    // page 0 is shown.
    scanDepartureZone.updateZonesListAdapter(mZonesListValues);
  }

  protected void prepareDestinationValues() {
    // Works on a shallow clone so removing the departure zone leaves mZonesListValues intact.
    // Example: zones {1, 2, 3} with departure 2 show {1, 3}; with no departure chosen all three
    // show.
    HashMap<String, Zone> mDestinationZonesListValues = (HashMap<String, Zone>) mZonesListValues.clone();
    if (mDepartureZoneKey != null) {
      mDestinationZonesListValues.remove(mDepartureZoneKey);
    }
    scanDestinationZone.updateZonesListAdapter(mDestinationZonesListValues);
  }

  public void fetchZonesList() {
    mGetJSONZonesResponseInterface = new GetJsonResponseInterface() {

      @Override
      public void getResponsePreExecute() {
        StartWaitingDialog("Loading", "Loading zone list...", false);
      }

      @Override
      public void getResponseResult(JSONObject result) {

      }

      @Override
      public void getResponseFailed(int responseCode, String responseMessage) {
        StopWaitingDialog();
        runOnUiThread(() -> Toast
            .makeText(mContext, "Connection failed : Code " + responseCode + " / Message : " + responseMessage, Toast.LENGTH_LONG)
            .show());
      }

      @Override
      public void getArrayResponseResult(JSONArray result) {
        StopWaitingDialog();
        // Each zone becomes a Zone keyed by its id. A zone whose site is null gets Unknown for
        // company and site ids and names. An entry that fails to parse is skipped while the rest
        // still load.
        for (int i = 0; i < result.length(); i++) {

          try {
            JSONObject zoneCode = result.getJSONObject(i);
            String mZoneKey = zoneCode.getString("id");
            String mZoneValue = zoneCode.getString("name");
            String mCompanyKey = zoneCode.isNull("site") ? "Unknown" :zoneCode.getJSONObject("site").getJSONObject("company").getString("id");
            String mCompanyValue= zoneCode.isNull("site") ? "Unknown" : zoneCode.getJSONObject("site").getJSONObject("company").getString("name");
            String mSiteKey = zoneCode.isNull("site") ? "Unknown" : zoneCode.getJSONObject("site").getString("id");
            String mSiteValue = zoneCode.isNull("site") ? "Unknown" : zoneCode.getJSONObject("site").getString("name");

            HashMap<String, String> mZoneItemCodes = new HashMap<>();

            // Collects the zone's identifiers as id to code.
            for(int y=0;  y<zoneCode.getJSONArray("identifiers").length(); y++){
              mZoneItemCodes.put(zoneCode.getJSONArray("identifiers").getJSONObject(y).getString("id"), zoneCode.getJSONArray("identifiers").getJSONObject(y).getString("code"));
            }
    
            Zone currentZoneValue = new Zone(mZoneKey, mZoneValue, mCompanyKey, mCompanyValue, mSiteKey, mSiteValue, mZoneItemCodes);
            mZonesListValues.put(mZoneKey, currentZoneValue);

          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        // The departure list is filled only after the zones have arrived.
        prepareDepartureValues();
      }
    };
    new FetchServerArrayDataTask(mGetJSONZonesResponseInterface).execute("zones");

  }




  /**
   * Turns the chosen order into the remaining-quantity table and makes the order's current zone
   * the destination, then asks for that zone's items to count them by product.
   */
  public void prepareOrderScanFragment(JSONObject order){
    System.out.print("UnloadForCompanyActivity//loadOrderList order : " + order);
    try {
      String mDestinationZoneKey = order.getString("currentZoneId");
      setDestinationZoneKey(mDestinationZoneKey);
  
      JSONArray orderRecords = order.getJSONArray("orderRecords");
      // Lines of a previously chosen order are dropped from the order table; mSessionOrderKeysList
      // is not cleared here.
      mSessionOrderValuesList.clear();
      for ( int i = 0; orderRecords.length() > i;  i++){
        // Example: ordered 10, prepared 3, delivered 2 gives 5 here, and 10 > 5 stores 5 still
        // owed. Ordered 5 with 3 prepared and 2 delivered also gives 5, which is not lower, so
        // that record is skipped.
        Integer quantityPrepared = orderRecords.getJSONObject(i).getInt("quantityPrepared") + orderRecords.getJSONObject(i).getInt("quantityDelivered");
        // Only records still owing something (ordered - prepared - delivered) are added below.
        Integer quantityOrdered = orderRecords.getJSONObject(i).getInt("quantityOrdered");
  
        if(quantityOrdered > quantityPrepared) {
          String productKey = orderRecords.getJSONObject(i).getJSONObject("product").getString("id");
          String productValue = orderRecords.getJSONObject(i).getJSONObject("product").getString("name");
          String sizeKey = String.valueOf(orderRecords.getJSONObject(i).getJSONObject("size").getInt("id"));
          String sizeValue = orderRecords.getJSONObject(i).getJSONObject("size").getString("name");
  
          // The key's company is mDestinationCompanyValue, set from the order's zone when the
          // order was clicked; interrogate looks scanned items up with the same three names, so
          // they must match exactly.
          mSessionOrderValuesList.put(new TripleKey<>(productValue, sizeValue, mDestinationCompanyValue), quantityOrdered - quantityPrepared);
          mSessionOrderKeysList.put(productKey, quantityOrdered - quantityPrepared);
        }

    }

      mGetJsonZoneItemsResponseInterface  = new GetJsonResponseInterface() {

        @Override
        public void getResponsePreExecute() {

        }

        @Override
        public void getResponseFailed(int responseCode, String responseMessage) {

        }

        @Override
        public void getResponseResult(JSONObject result) {

        }

        @Override
        public void getArrayResponseResult(JSONArray result) {
          // Counts zone items per product id: the first item of a product stores 1 and each
          // further one adds 1. An item whose product id cannot be read is counted under a null
          // key. The order table is redrawn once counting ends.
          mJSONZoneItems = result;
          if(mJSONZoneItems !=  null){
            for(int i = 0; i < mJSONZoneItems.length(); i++) {
              String key = null;
              try {
                key = mJSONZoneItems.getJSONObject(i).getJSONObject("productSize").getJSONObject("product").getString("id");
              } catch (JSONException e) {
                e.printStackTrace();
              }

              if ((mZoneItemsList.containsKey(key))) {

                Integer value = mZoneItemsList.get(key) + 1;
                mZoneItemsList.put(key, value);
              } else {
                mZoneItemsList.put(key, 1);

              }

            }
            scanFragment.updateOrderAdapter(mSessionOrderValuesList);
          }
        }
      };

      // Reads the destination key set at the top of this method, that is the order's current zone.
      new FetchServerArrayDataTask(mGetJsonZoneItemsResponseInterface).execute("zones/" + getDestinationZoneKey() + "/items");


    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Asks the server for the missing list only while neither a snapshot nor any scan exists. Later
   * calls reset the missing list to a copy of the snapshot, dropping changes made since. An empty
   * answer leaves the snapshot empty, so a later call with no scans asks again.
   */
  public void prepareMissingList(String currentZone, String company){
    System.out.println("#################PREPARING MISSING");
    if(mSessionInitialValuesMissingList.size() == 0  && mSessionValuesList.size() == 0) {
      mGetJsonMissingItemsResponseInterface = new GetJsonResponseInterface() {
        @Override
        public void getResponsePreExecute() {

        }

        @Override
        public void getResponseResult(JSONObject result) {
          System.out.println("###################MISSING VALUES : " + result);

          try {
            for (int i = 0; i < result.getJSONArray("paginatedData").length(); i++) {

              JSONObject resultHolder = result.getJSONArray("paginatedData").getJSONObject(i);
              String code = resultHolder.getJSONObject("identifier").getString("code");
              String storeId = resultHolder.getString("id");
              String productKey = resultHolder.getJSONObject("productSize").getJSONObject("product").getString("id");
              String sizeKey = resultHolder.getJSONObject("productSize").getJSONObject("size").getString("id");
              // companyId is optional in the answer and defaults to an empty string.
              String companyKey = resultHolder.optString("companyId", "");
              String productValue = resultHolder.getJSONObject("productSize").getJSONObject("product").getString("name");
              String sizeValue = resultHolder.getJSONObject("productSize").getJSONObject("size").getString("name");
              int cycles = resultHolder.getInt("cycles");
              String companyValue = resultHolder.getJSONObject("company").getString("name");
              String createdAt = resultHolder.getString("createdAt");
              String lastMove = resultHolder.getString("lastMoveTime");

              Item missingItem = new Item(false, true, code, storeId, productKey, sizeKey, companyKey, productValue, sizeValue, cycles,
                  0, companyValue, null, null, null, null, createdAt, lastMove, null);


              mSessionValuesMissingList.put(code, missingItem);

            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The snapshots are taken only after the whole answer is stored, so they hold every item
          // the answer yielded.
          mSessionInitialValuesMissingList = (HashMap<String, Object>) mSessionValuesMissingList.clone();
          mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
          mSessionGroupInitialValuesMissingList = (HashMap<TripleKey, GroupItem>) mSessionGroupValuesMissingList.clone();

          scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
        }

        @Override
        public void getResponseFailed(int responseCode, String responseMessage) {

        }

        @Override
        public void getArrayResponseResult(JSONArray result) {

        }
      };

      new FetchServerDataTask(mGetJsonMissingItemsResponseInterface)
          .execute("items/filter?currentZone.id=" + currentZone + "&company.id="+ company + "&order=asc");
    }
    else{
      mSessionValuesMissingList = (HashMap<String, Object>) mSessionInitialValuesMissingList.clone();
      mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);
      scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
    }
  }

  /**
   * Opens the target screen for one item. The product and size names come from the first two key
   * parts, and no result is expected.
   */
  protected void launchLocateActivityWithTargetItem(Class targetClass, String id, TripleKey keys) {
    Intent intent = new Intent(this, targetClass);
    intent.putExtra("TARGET_KEY", id);
    intent.putExtra("TARGET_PRODUCT_VALUE", keys.getKey1().toString());
    intent.putExtra("TARGET_SIZE_VALUE", keys.getKey2().toString());
    startActivity(intent);

  }

  /**
   * Opens the target screen for a product and size group by ids and names, with no result
   * expected.
   */
  protected void launchLocateActivityWithTargetGroup(Class targetClass, TripleKey groupKeys, String productId, int sizeId) {
    Intent intent = new Intent(this, targetClass);
    intent.putExtra("TARGET_PRODUCT_ID", productId);
    intent.putExtra("TARGET_SIZE_ID", sizeId);
    intent.putExtra("TARGET_PRODUCT_VALUE", groupKeys.getKey1().toString());
    intent.putExtra("TARGET_SIZE_VALUE", groupKeys.getKey2().toString());
    startActivity(intent);

  }

  /**
   * Only this launcher expects a result, which onActivityResult receives under FILTER_TARGETS
   * together with the type given here.
   */
  protected void launchLocateActivityWithTargetsArray(Class targetClass, GroupItem itemToTrack, String groupType) {
    Intent intent = new Intent(this, targetClass);
    intent.putExtra("TARGET_GROUP", itemToTrack);
    intent.putExtra("TARGET_TYPE", groupType);
    startActivityForResult(intent, FILTER_TARGETS);
  }


  @Override
  public void updateView(String inputType, Object inputValues) {
    // Reader input is handled on the UI thread. Each RFID code not yet scanned gets a placeholder
    // Item in both the scanned and pending maps, and repeated codes are ignored.
    runOnUiThread(() -> {
      switch (inputType) {
        case "RFID":
          ArrayList<String> entries = (ArrayList<String>) inputValues;
          for (String value : entries) {
            if (!mSessionValuesList.containsKey(value)) {
              Item tempItem = new Item(false, false, value, null, null, null, null, null, null, -1,
                  0, null, null, null, null, null, null, null, null);
              mSessionValuesList.put(value, tempItem);
              mSessionValuesListToIdentify.put(value, tempItem);
            }

          }
          scanFragment.updateCounter(mSessionValuesList.size());
          if (mOrderKey != null) {
            scanFragment.updateOrderAdapter(mSessionOrderValuesList);
          }
          // Batching: 30 or more pending codes are sent at once; fewer wait 2000 ms, after which
          // whatever is still pending is sent. Example: 12 new codes start a timer, then 25 more
          // bring the count to 37 and are sent at once, and the first timer later sends any codes
          // still pending.
          if (mDoFetchServerData) {
            final Timer launchInterrogation = new Timer();
            if (mSessionValuesListToIdentify.size() >= 30) {
              // A clone is sent so codes arriving during the request do not change what was sent.
              HashMap<String, Item> scannedValuesToIdentify = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
              interrogate(scannedValuesToIdentify);
              launchInterrogation.cancel();
            } else {
              // This task runs on the Timer's own thread and hands the query to the UI thread.
              launchInterrogation.schedule(new TimerTask() {
                @Override
                public void run() {
                  // The delayed send is moved back to the UI thread, where the pending map is also
                  // filled.
                  runOnUiThread(() -> {
                    HashMap<String, Item> scannedValuesToIdentify = (HashMap<String, Item>) mSessionValuesListToIdentify.clone();
                    interrogate(scannedValuesToIdentify);
                  });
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
   * Posts the given codes for identification. The callback turns each section of the answer into
   * Items keyed by code: items and containers with product, size and company data, unknownCodes
   * and unknownObjects as Unknown entries, and zone tags with size name Zone. It then sorts them
   * and redraws every list.
   */
  public void interrogate(HashMap<String, Item> payloadValues) {
    HashMap<String, Item> responseValues = new HashMap<>();
    mAPIListener = updatedList -> {

      try {
        if (updatedList.getJSONArray("items").length() > 0) {
          for (int i = 0; i < updatedList.getJSONArray("items").length(); i++) {
            JSONObject resultHolder = updatedList.getJSONArray("items").getJSONObject(i);
            String key = resultHolder.getJSONObject("identifier").getString("code");
            String storeId = resultHolder.getString("id");
            String productKey = resultHolder.getJSONObject("productSize").getJSONObject("product").getString("id");
            String sizeKey = resultHolder.getJSONObject("productSize").getJSONObject("size").getString("id");
            String companyKey = resultHolder.optString("companyId", "");
            // The company name is Unknown when companyId is null; otherwise it is read from the
            // nested company object.
            String companyValue = resultHolder.isNull("companyId") ? "Unknown" : resultHolder.getJSONObject("company").getString("name");
            String productValue = resultHolder.getJSONObject("productSize").getJSONObject("product").getString("name");
            String sizeValue = resultHolder.getJSONObject("productSize").getJSONObject("size").getString("name");
            int cycles = resultHolder.getInt("cycles");
            String zone = resultHolder.getString("currentZoneId");
            String createdAt = resultHolder.getString("createdAt");
            String lastMove = resultHolder.getString("lastMoveTime");


            Item identifiedItem = new Item(false, true, key, storeId, productKey, sizeKey, companyKey, productValue, sizeValue, cycles,
                0, companyValue, zone, null, null, null, createdAt, lastMove, null);
            responseValues.put(key, identifiedItem);
          }
        }

        // Containers are turned into Items exactly like items, so they are sorted and sent the
        // same way.
        if (updatedList.getJSONArray("containers").length() > 0) {
          for (int i = 0; i < updatedList.getJSONArray("containers").length(); i++) {
            JSONObject resultHolder = updatedList.getJSONArray("containers").getJSONObject(i);
            String key = resultHolder.getJSONObject("identifier").getString("code");
            String storeId = resultHolder.getString("id");
            String productKey = resultHolder.getJSONObject("productSize").getJSONObject("product").getString("id");
            String sizeKey = resultHolder.getJSONObject("productSize").getJSONObject("size").getString("id");
            String companyKey = resultHolder.optString("companyId", "");
            String companyValue = resultHolder.isNull("companyId") ? "Unknown" : resultHolder.getJSONObject("company").getString("name");
            String productValue = resultHolder.getJSONObject("productSize").getJSONObject("product").getString("name");
            String sizeValue = resultHolder.getJSONObject("productSize").getJSONObject("size").getString("name");
            int cycles = resultHolder.getInt("cycles");
            String zone = resultHolder.getString("currentZoneId");
            String createdAt = resultHolder.getString("createdAt");
            String lastMove = resultHolder.getString("lastMoveTime");

            Item identifiedItem = new Item(false, true, key, storeId, productKey, sizeKey, companyKey, productValue, sizeValue, cycles,
                0, companyValue, zone, null, null, null, createdAt, lastMove, null);
            responseValues.put(key, identifiedItem);
          }
        }

        // unknownCodes are bare code strings; unknownObjects also carry a store id. Both get
        // Unknown product, size and company names.
        if (updatedList.getJSONArray("unknownCodes").length() > 0) {
          for (int i = 0; i < updatedList.getJSONArray("unknownCodes").length(); i++) {
            String key = updatedList.getJSONArray("unknownCodes").getString(i);
            Item unknownItem = new Item(false, true, key, null, null, null, null, "Unknown",
                "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
            responseValues.put(key, unknownItem);
          }
        }

        if (updatedList.getJSONArray("unknownObjects").length() > 0) {
          for (int i = 0; i < updatedList.getJSONArray("unknownObjects").length(); i++) {
            String storeId = updatedList.getJSONArray("unknownObjects").getJSONObject(i).getString("id");
            String key = updatedList.getJSONArray("unknownObjects").getJSONObject(i).getString("code");
            Item unknownItem = new Item(false, true, key, storeId, null, null, null, "Unknown",
                "Unknown", -1, 0, "Unknown", null, null, null, null, null, null, null);
            responseValues.put(key, unknownItem);
          }
        }

        // The zones section is read only when present. The zone name goes in the product field,
        // the site name in the zone field, and size name Zone marks the entry as a zone tag.
        if (updatedList.has("zones")) {
          if (updatedList.getJSONArray("zones").length() > 0) {
            for (int i = 0; i < updatedList.getJSONArray("zones").length(); i++) {
              JSONObject resultHolder = updatedList.getJSONArray("zones").getJSONObject(i);
              String key = resultHolder.getJSONObject("identifier").getString("code");
              String productValue = resultHolder.getString("name");
              String storeId = Integer.toString(resultHolder.getInt("id"));
              String companyValue = resultHolder.getJSONObject("site").getJSONObject("company").getString("name");
              String sizeValue = resultHolder.getJSONObject("site").getString("name");
              Item identifiedItem = new Item(false, true, key, storeId, null, null, null, productValue, "Zone", -1,
                  0, companyValue, sizeValue, null, null, null, null, null, null);
              responseValues.put(key, identifiedItem);
            }
          }
        }
      } catch (JSONException e) {
        // A parse error stops reading the remaining sections, but the codes parsed so far are
        // still sorted below.
        e.printStackTrace();
      }



      // Every code the server answered for leaves the pending set, whatever its kind. Zone tags
      // come back with size name "Zone". They are taken out of the scanned list and never
      // classified. Every other code is stored in the scanned list, over its placeholder, then
      // sorted into either the company list or the anomaly list. A code no longer pending is skipped.
      for (Map.Entry<String, Item> entrySet : responseValues.entrySet()) {
        if (mSessionValuesListToIdentify.remove(entrySet.getKey()) == null) {
          continue;
        }

       if(!entrySet.getValue().getSizeName().equals("Zone"))
        {
          mSessionValuesList.put(entrySet.getKey(), entrySet.getValue());
            // Example in order mode with line (Shirt, M, company A) and destination A: a Shirt M
            // with Unknown company is looked up under the destination company and goes to the
            // company list; a Shirt M of company B goes to anomalies, as does any product the
            // order lacks.
            if (mOrderKey != null) {
              if (entrySet.getValue().getCompanyName().equals("Unknown")) {
                if (mSessionOrderValuesList.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue().getSizeName(),
                    mDestinationCompanyValue)) == null) {
                  mSessionValuesAnomalyList.put(entrySet.getKey(), entrySet.getValue());
                } else {
                  mSessionValuesForCompanyList.put(entrySet.getKey(), entrySet.getValue());
                }
              } else if (mSessionOrderValuesList.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue().getSizeName(),
                  entrySet.getValue().getCompanyName())) == null) {
                mSessionValuesAnomalyList.put(entrySet.getKey(), entrySet.getValue());
              } else {
                mSessionValuesForCompanyList.put(entrySet.getKey(), entrySet.getValue());
              }
            }
            else{
              // Without an order, a named product goes to the company list when its company is the
              // destination or Unknown. A null company or an Unknown product makes it an anomaly.
              if(entrySet.getValue().getCompanyName() != null && !entrySet.getValue().getProductName().equals("Unknown")){
                if (entrySet.getValue().getCompanyName().equals(mDestinationCompanyValue) || entrySet.getValue().getCompanyName()
                    .equals("Unknown")) {
                  mSessionValuesForCompanyList.put(entrySet.getKey(), entrySet.getValue());
                } else {
                  mSessionValuesAnomalyList.put(entrySet.getKey(), entrySet.getValue());
                }
              }
              else{
                mSessionValuesAnomalyList.put(entrySet.getKey(), entrySet.getValue());
              }

            }
          // An identified code is no longer missing, whichever list it went to.
          mSessionValuesMissingList.remove(entrySet.getKey());

        }
       else if(entrySet.getValue().getSizeName().equals("Zone")){
         // Zone tags are taken out of the scanned list so they do not count toward the counter or
         // the unload.
         mSessionValuesList.remove(entrySet.getKey());
       }
      }

      // All three groupings are rebuilt from their maps after each answer, before any adapter is
      // redrawn.
      mSessionGroupValuesForCompanyList = formatSessionGroupValuesForCompany(mSessionValuesForCompanyList);
      mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomalyForCompany(mSessionValuesAnomalyList);
      mSessionGroupValuesMissingList = formatSessionGroupValuesMissing(mSessionValuesMissingList);

      scanFragment.updateAdapter(mSessionValuesForCompanyList, mSessionGroupValuesForCompanyList);
      scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
      scanFragment.updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);


      if (mOrderKey != null) {
        scanFragment.updateOrderAdapter(mSessionOrderValuesList);
      }
      scanFragment.updateCounter(mSessionValuesList.size());
    };


    // The body is {"details":"default","identifiers":[{"code":...}]}. On a JSON error the body
    // stays an empty string and is still passed on.
    String payload = new String();

    JSONObject payloadToPass = new JSONObject();
    JSONArray itemsList = new JSONArray();
    try {
      for (Map.Entry<String, Item> entry : payloadValues.entrySet()) {
        JSONObject entryCode = new JSONObject();
        entryCode.put("code", entry.getValue().getCode());
        itemsList.put(entryCode);
      }

      payloadToPass.put("details", "default");
      payloadToPass.put("identifiers", itemsList);

      payload = payloadToPass.toString();

    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    // The callback above receives the parsed answer for this request; mAPIListener is replaced on
    // each call.
    API.getScanData(new SimpleAPIRequestListener(this), payload, mAPIListener, "items/content");
  }

  @Override
  public void updateViewWithRssi(HashMap<String, Integer> eventValues) {
  }

  @Override
  public void updateMapView(HashMap<String, Item> eventValues) {

  }

  @Override
  public void updateSingleView(String singleEvent) {
    // Resolves a single zone tag by its code. On page 0 the answer becomes the departure zone and
    // starts the order fetch; on page 2 it sets the destination zone, company and site. The pager
    // then moves on one page after either branch.
    mGetJsonResponseInterface = new GetJsonResponseInterface() {
      @Override
      public void getResponsePreExecute() {

      }

      @Override
      public void getResponseResult(JSONObject result) {
        try {
          String[] currentZone = {Integer.toString(result.getInt("id")), result.getString("name")};
          // The page is checked when the answer arrives, not when the tag was read.
          if(vpPager.getCurrentItem() ==  0){
            setDepartureZone(currentZone);
            mDepartureZoneKey = Integer.toString(result.getInt("id"));
            mDepartureZoneValue = result.getString("name");

         

          runOnUiThread(() -> Toast.makeText(mContext, mDepartureZoneValue, Toast.LENGTH_LONG).show());
          
        
          prepareOrderListFragment();
        }

        if(vpPager.getCurrentItem() ==  2) {
          mDestinationZoneKey = Integer.toString(result.getInt("id"));
          mDestinationZoneValue = result.getString("name");
          mDestinationCompanyKey =  Integer.toString(result.getJSONObject("site").getJSONObject("company").getInt("id"));
          mDestinationSiteKey = Integer.toString(result.getJSONObject("site").getInt("id"));

          mDestinationCompanyValue = result.getJSONObject("site").getJSONObject("company").getString("name");
          

          runOnUiThread(() -> Toast.makeText(mContext, mDestinationZoneValue, Toast.LENGTH_LONG).show());
          setDestinationZone(currentZone);

        }

        goToNextPage(); 
        }  
      catch ( JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void getResponseFailed(int responseCode, String responseMessage) {

      }

      @Override
      public void getArrayResponseResult(JSONArray result) {

      }

    };


    API.fetchServerData(mGetJsonResponseInterface, "zones/" + singleEvent + "/byCode");
  }

  /**
   * Groups by product and size name only, skipping entries that lack either name, such as
   * placeholders not yet identified. Example: codes a and b both Shirt/M and c Pants/L give two
   * groups, with 2 items and 1 item.
   */
  protected HashMap<TripleKey, GroupItem> formatSessionGroupValues(HashMap<String, Object> valuesToFormat) {
    HashMap<String, Item> formattedValues = (HashMap<String, Item>) valuesToFormat.clone();
    HashMap<TripleKey, GroupItem> sessionGroupValues = new HashMap<>();

    for (Map.Entry<String, Item> entrySet : formattedValues.entrySet()) {
      if (entrySet.getValue().getProductName() != null && entrySet.getValue().getSizeName() != null) {
        if (entrySet.getValue().getProductName() == "Unknown" && entrySet.getValue().getSizeName() == "Unknown") {
          if (sessionGroupValues.get(new TripleKey<>("Unknown", "Unknown")) != null) {
            GroupItem groupToUpdate = sessionGroupValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
                .getSizeName()));
            groupToUpdate.add(entrySet.getValue());
          } else {
            ArrayList<Object> mItemsList = new ArrayList<>();
            mItemsList.add(entrySet.getValue());
            GroupItem newGroupValue = new GroupItem(null, null, null, entrySet.getValue()
                .getProductName(), entrySet.getValue().getSizeName(), entrySet.getValue().getCompanyName(), -1, mItemsList);
            sessionGroupValues.put(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
                .getSizeName()), newGroupValue);
          }
        } else {
          if (sessionGroupValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
              .getSizeName())) != null) {
            GroupItem groupToUpdate = sessionGroupValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
                .getSizeName()));

            groupToUpdate.add(entrySet.getValue());

          } else {
            ArrayList<Object> mItemsList = new ArrayList<>();
            mItemsList.add(entrySet.getValue());
            GroupItem newGroupValue = new GroupItem(entrySet.getValue().getProductId(), entrySet.getValue()
                .getSizeId(), entrySet.getValue().getCompanyId(), entrySet.getValue().getProductName(), entrySet.getValue()
                .getSizeName(), entrySet.getValue().getCompanyName(), -1, mItemsList);
            sessionGroupValues.put(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
                .getSizeName()), newGroupValue);
          }
        }
      }
    }
    return sessionGroupValues;
  }

  /**
   * Groups anomalies by product and size name only, so the same product and size from different
   * companies fall into one group whose ids and company come from its first item.
   */
  protected HashMap<TripleKey, GroupItem> formatSessionGroupValuesAnomaly(HashMap<String, Object> valuesToFormat) {
    HashMap<String, Item> formattedValues = (HashMap<String, Item>) valuesToFormat.clone();
    HashMap<TripleKey, GroupItem> sessionGroupAnomalyValues = new HashMap<>();

    for (Map.Entry<String, Item> entrySet : formattedValues.entrySet()) {

      if (sessionGroupAnomalyValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
          .getSizeName())) != null) {
        GroupItem groupToUpdate = sessionGroupAnomalyValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
            .getSizeName()));
        groupToUpdate.add(entrySet.getValue());

      } else {
        ArrayList<Object> mItemsList = new ArrayList<>();
        mItemsList.add(entrySet.getValue());
        GroupItem newGroupValue = new GroupItem(entrySet.getValue().getProductId(), entrySet.getValue().getSizeId(),
            entrySet.getValue().getCompanyId(), entrySet.getValue().getProductName(), entrySet.getValue().getSizeName(),
            entrySet.getValue().getCompanyName(), -1, mItemsList);
        sessionGroupAnomalyValues.put(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
            .getSizeName()), newGroupValue);
      }
    }

    return sessionGroupAnomalyValues;
  }

  /**
   * Keeps only items whose company is the destination or Unknown, and keys every group with the
   * destination company. Example: Shirt/M of the destination company plus Shirt/M of Unknown
   * company form one group of 2; Shirt/M of another company is left out.
   */
  public HashMap<TripleKey, GroupItem> formatSessionGroupValuesForCompany(HashMap<String, Object> valuesToFormat) {
    HashMap<String, Item> formattedValues = (HashMap<String, Item>) valuesToFormat.clone();
    HashMap<TripleKey, GroupItem> sessionGroupForCompanyValues = new HashMap<>();

    for (Map.Entry<String, Item> entrySet : formattedValues.entrySet()) {
      {
        if (entrySet.getValue().getCompanyName() != null && (entrySet.getValue().getCompanyName().equals(mDestinationCompanyValue)
            || entrySet.getValue().getCompanyName().equals("Unknown"))) {
          if (sessionGroupForCompanyValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
              .getSizeName(), mDestinationCompanyValue)) != null) {
            GroupItem groupToUpdate = sessionGroupForCompanyValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet
                .getValue().getSizeName(), mDestinationCompanyValue));
            groupToUpdate.add(entrySet.getValue());

          } else {
            ArrayList<Object> mItemsList = new ArrayList<>();
            mItemsList.add(entrySet.getValue());
            GroupItem newGroupValue = new GroupItem(entrySet.getValue().getProductId(), entrySet.getValue()
                .getSizeId(), entrySet.getValue().getCompanyId(), entrySet.getValue().getProductName(), entrySet.getValue()
                .getSizeName(), mDestinationCompanyValue, -1, mItemsList);
            sessionGroupForCompanyValues.put(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
                .getSizeName(), mDestinationCompanyValue), newGroupValue);
          }
        }
      }
    }
    return sessionGroupForCompanyValues;
  }

  /**
   * Keys by product, size and the item's own company. Example: Shirt/M from company A and Shirt/M
   * from company B give two groups of 1.
   */
  protected HashMap<TripleKey, GroupItem> formatSessionGroupValuesAnomalyForCompany(HashMap<String, Object> valuesToFormat) {
    HashMap<String, Item> formattedValues = (HashMap<String, Item>) valuesToFormat.clone();
    HashMap<TripleKey, GroupItem> sessionGroupAnomalyValues = new HashMap<>();

    for (Map.Entry<String, Item> entrySet : formattedValues.entrySet()) {

      if (sessionGroupAnomalyValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
          .getSizeName(), entrySet.getValue().getCompanyName())) != null) {
        GroupItem groupToUpdate = sessionGroupAnomalyValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
            .getSizeName(), entrySet.getValue().getCompanyName()));
        groupToUpdate.add(entrySet.getValue());

      } else {
        ArrayList<Object> mItemsList = new ArrayList<>();
        mItemsList.add(entrySet.getValue());
        GroupItem newGroupValue = new GroupItem(entrySet.getValue().getProductId(), entrySet.getValue().getSizeId(),
            entrySet.getValue().getCompanyId(), entrySet.getValue().getProductName(), entrySet.getValue().getSizeName(),
            entrySet.getValue().getCompanyName(), -1, mItemsList);
        sessionGroupAnomalyValues.put(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
            .getSizeName(), entrySet.getValue().getCompanyName()), newGroupValue);
      }
    }

    return sessionGroupAnomalyValues;
  }

  /**
   * Groups missing items with the same three-part key as anomalies; each group keeps the ids of
   * its first item.
   */
  public HashMap<TripleKey, GroupItem> formatSessionGroupValuesMissing(HashMap<String, Object> valuesToFormat) {
    HashMap<String, Item> formattedValues = (HashMap<String, Item>) valuesToFormat.clone();
    HashMap<TripleKey, GroupItem> sessionGroupMissingValues = new HashMap<>();

    for (Map.Entry<String, Item> entrySet : formattedValues.entrySet()) {

      if (sessionGroupMissingValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
          .getSizeName(), entrySet.getValue().getCompanyName())) != null) {
        GroupItem groupToUpdate = sessionGroupMissingValues.get(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
            .getSizeName(), entrySet.getValue().getCompanyName()));
        groupToUpdate.add(entrySet.getValue());

      } else {
        ArrayList<Object> mItemsList = new ArrayList<>();
        mItemsList.add(entrySet.getValue());
        GroupItem newGroupValue = new GroupItem(entrySet.getValue().getProductId(), entrySet.getValue().getSizeId(),
            entrySet.getValue().getCompanyId(), entrySet.getValue().getProductName(), entrySet.getValue().getSizeName(),
            entrySet.getValue().getCompanyName(), -1, mItemsList);
        sessionGroupMissingValues.put(new TripleKey<>(entrySet.getValue().getProductName(), entrySet.getValue()
            .getSizeName(), entrySet.getValue().getCompanyName()), newGroupValue);
      }
    }

    return sessionGroupMissingValues;
  }

  /**
   * Returns a new map without lines whose value is zero; negative values are kept. Example: {A: 3,
   * B: 0} gives {A: 3}.
   */
  public HashMap<TripleKey, Integer> clearSessionOrderCompanyValues(HashMap<TripleKey, Integer> valuesToFormat) {
    HashMap<TripleKey, Integer> formattedValues = (HashMap<TripleKey, Integer>) valuesToFormat.clone();
    HashMap<TripleKey, Integer> sessionOrderValues = new HashMap<>();

    for (Map.Entry<TripleKey, Integer> entrySet : formattedValues.entrySet()) {
      if(entrySet.getValue() != 0) {
        sessionOrderValues.put(entrySet.getKey(), entrySet.getValue());
      }
    }

    return sessionOrderValues;
  }

  public void sendPayload() {
    // The Handler is bound to the calling thread and later closes the result dialog after 3000 ms.
    final Handler resultHandler = new Handler();
    AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    AlertDialog.Builder builderResult = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    builderResult.setTitle(R.string.response).setMessage(R.string.unload_ok).setCancelable(true);
    AlertDialog choiceResult = builderResult.create();

    mPostRequestListener = new PostRequestListener() {

      @Override
      public void onPostRequestStarted() {

      }

      @Override
      public void onPostRequestEnded(int respondResultCode) {
        // On a 2xx code the result dialog shows and, unless closed earlier, is dismissed after
        // 3000 ms and the activity finishes. Other codes show nothing here.
        if (respondResultCode >= 200 && respondResultCode < 300) {
          choiceResult.show();
          final Runnable r = () -> {
            if (choiceResult.isShowing()) {
              choiceResult.dismiss();
              finish();
            }
          };
          // Closing the dialog by hand removes the pending close, so the activity stays open in
          // that case.
          choiceResult.setOnDismissListener((dialogInterface) -> resultHandler.removeCallbacks(r));
          resultHandler.postDelayed(r, 3000);
        }
      }
    };

    builder.setTitle(R.string.confirmation)
        .setMessage(R.string.confirm_unload).setPositiveButton(R.string.yes, (arg0, arg1) -> {
          JSONObject payloadToPass = new JSONObject();
          try {
            JSONArray itemsList = new JSONArray();
            // Body: {"items":[{"code":...}],"destinationZoneId":...}, plus "express": true when
            // ticked; it is posted to the unload path of the departure zone only after the
            // operator confirms.
            for (Map.Entry<String, Object> entry : mSessionValuesForCompanyList.entrySet()) {
              JSONObject entryCode = new JSONObject();
              entryCode.put("code", ((Item) entry.getValue()).getCode());
              itemsList.put(entryCode);
            }
            payloadToPass.put("items", itemsList);
            payloadToPass.put("destinationZoneId", mDestinationZoneKey);
            if (mExpressDelivery) {
              payloadToPass.put("express", true);
            }

          } catch (JSONException e1) {
            e1.printStackTrace();
          }
          API.sendPayload(payloadToPass, "zones/" + mDepartureZoneKey + "/unloads", mPostRequestListener);

        }).setNegativeButton(R.string.no, (dialogInterface, i) -> {

        }).show();

  }

  /**
   * Sends the company's items only. The destination is the order's current zone, and the order id
   * is sent with it. A non-2xx answer shows a toast.
   */
  public void sendOrderPayload(JSONObject orderValues) {
    final Handler resultHandler = new Handler();
    HashMap<String, JSONObject> orderRecordsList = new HashMap<>();


    AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    AlertDialog.Builder builderResult = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    builderResult.setTitle(R.string.response).setMessage(R.string.unload_order_ok).setCancelable(true);
    AlertDialog choiceResult = builderResult.create();


         
              // For each order record, counts the scanned items of the group whose product and
              // size names match it, and stores the record's quantities with prepared raised by
              // that count. Example: prepared 2 and a matching group of 3 give 5.
              try {
                JSONArray orderRecords = orderValues.getJSONArray("orderRecords");
                for (int i = 0; i < orderRecords.length(); i++) {
                  int orderRecordTotalItems = 0;
                  final HashMap<TripleKey, GroupItem> sessionGroup = new HashMap<>();
                  // Anomaly groups are added last, so for an equal key they replace the plain
                  // group.
                  sessionGroup.putAll(mSessionGroupValuesList);
                  sessionGroup.putAll(mSessionGroupValuesAnomalyList);
                  for (Map.Entry<TripleKey,GroupItem> entry : sessionGroup.entrySet()){

                    // mSizeId ends up as the id of the last size whose name matches this group's
                    // size.
                    for(Map.Entry<String,String> entrySize : mSizesListValues.entrySet()){
                      if(entry.getKey().getKey2().equals(entrySize.getValue())){
                        mSizeId = entrySize.getKey();
                      }
                    }
                    if (entry.getKey().getKey1().equals(orderRecords.getJSONObject(i).getJSONObject("product").getString("name")) && entry.getKey().getKey2().equals(orderRecords.getJSONObject(i).getJSONObject("size").getString("name"))) {

                      orderRecordTotalItems = entry.getValue().getItemsList().size();
                    }
                  }
                  if (orderRecordTotalItems > 0) {
                    JSONObject entry = new JSONObject();

                    String key =  orderRecords.getJSONObject(i).getString("id");
                    int quantityOrdered = orderRecords.getJSONObject(i).getInt("quantityOrdered");
                    int quantityPrepared = orderRecords.getJSONObject(i).getInt("quantityPrepared") + orderRecordTotalItems;
                    int quantityDelivered = orderRecords.getJSONObject(i).getInt("quantityDelivered");

                    entry.put("quantityOrdered", quantityOrdered);
                    entry.put("quantityPrepared", quantityPrepared);
                    entry.put("quantityDelivered", quantityDelivered);
                    orderRecordsList.put(key, entry);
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
      public void onPostRequestEnded(int respondResultCode) {
       
      }
    };


    mPostRequestListener = new PostRequestListener() {

      @Override
      public void onPostRequestStarted() {

      }

      @Override
      public void onPostRequestEnded(int respondResultCode) {

        // On a 2xx code the result dialog closes itself after 3000 ms and finishes the activity,
        // unless the operator closes it first.
        if (respondResultCode >= 200 && respondResultCode < 300) {
          choiceResult.show();
          final Runnable r = () -> {
            if (choiceResult.isShowing()) {
              choiceResult.dismiss();
              finish();
            }
          };
          choiceResult.setOnDismissListener((dialogInterface) -> resultHandler.removeCallbacks(r));

          resultHandler.postDelayed(r, 3000);
        }
                else{
          runOnUiThread(() -> Toast.makeText(mContext, "An unknown error has occurred", Toast.LENGTH_LONG).show());
                  }
      }
    };

    

    builder.setTitle(R.string.confirmation)
        .setMessage(R.string.confirm_unload_order).setPositiveButton(R.string.yes, (arg0, arg1) -> {
          JSONObject payloadToPass = new JSONObject();
          try {
                  JSONArray itemsList = new JSONArray();
                  // Same item list as the plain unload, but the destination is the order's
                  // currentZoneId and the order id is added.
                  for (Map.Entry<String, Object> entry : mSessionValuesForCompanyList.entrySet()) {
                    JSONObject entryCode = new JSONObject();
                    entryCode.put("code", ((Item) entry.getValue()).getCode());
                    itemsList.put(entryCode);
                  }
                  payloadToPass.put("items", itemsList);
                  payloadToPass.put("destinationZoneId", orderValues.get("currentZoneId"));
                  payloadToPass.put("orderId", orderValues.get("id"));
                  if(mExpressDelivery){
                    payloadToPass.put("express", true);
                  }

              } catch (JSONException e1) {
                  e1.printStackTrace();
              }

          API.sendPayload(payloadToPass, "zones/" + mDepartureZoneKey + "/unloads", mPostRequestListener);

        }).setNegativeButton(R.string.no, (dialogInterface, i) -> {

        }).show();

  }


  /**
   * {id, name} pair of the departure zone.
   */
  public String[] getDepartureZone() {
    return mDepartureZone;
  }

  public void setDepartureZone(String[] currentZone) {
    this.mDepartureZone = currentZone;
  }

  public String getDepartureZoneKey() {
    return mDepartureZoneKey;
  }

  public void setDepartureZoneKey(String currentZoneKey) {
    this.mDepartureZoneKey = currentZoneKey;
  }

  public String getDepartureZoneValue() {
    return mDepartureZoneValue;
  }

  public void setDepartureZoneValue(String currentZoneValue) {
    this.mDepartureZoneValue = currentZoneValue;
  }

  public String[] getDestinationZone() {
    return mDestinationZone;
  }

  public void setDestinationZone(String[] destinationZone) {
    this.mDestinationZone = destinationZone;
  }

  /**
   * Set from the order's current zone in order mode, or from a scanned or picked zone on page 2.
   */
  public String getDestinationZoneKey() {
    return mDestinationZoneKey;
  }

  public void setDestinationZoneKey(String destinationZoneKey) {
    this.mDestinationZoneKey = destinationZoneKey;
  }

  public String getDestinationZoneValue() {
    return mDestinationZoneValue;
  }

  public void setDestinationZoneValue(String currentZoneValue) {
    this.mDestinationZoneValue = currentZoneValue;
  }


  public String[] getOrder() {
    return mOrder;
  }

  public void setOrder(String[] order) {
    this.mOrder = order;
  }

  /**
   * The order chosen on page 1, or null when the operator skipped orders.
   */
  public JSONObject getJSONOrder() {
    return mJSONOrder;
  }

  public void setJSONOrder(JSONObject order) {
    this.mJSONOrder = order;
  }


  public JSONArray getJSONZoneItems() {
    return mJSONZoneItems;
  }

  public void setJSONZoneItems(JSONArray zoneItems) {
    this.mJSONZoneItems = zoneItems;
  }


  /**
   * Moves one page forward from the current page; callers rely on the fixed page order 0 to 3.
   */
  public void goToNextPage() {
    vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
  }

  /**
   * Steps back one page; on the first page it finishes the activity instead.
   */
  public void goToPreviousPage() {
    if (vpPager.getCurrentItem() != 0) {
      vpPager.setCurrentItem(vpPager.getCurrentItem() - 1);
    } else {
      finish();
    }
  }

  /**
   * Jumps straight to the scan page, skipping any pages in between.
   */
  public void goToOrderPage() {
    vpPager.setCurrentItem(3);
  }


}

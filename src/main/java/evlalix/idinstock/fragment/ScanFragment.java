/*
 * Shows the tags of a scan session on one screen that switches between stacked layouts: a grouped
 * product list, an order list, an anomaly list, a missing list and a detailed per-item list. The
 * hosting code pushes data in through updateAdapter, updateOrderAdapter, updateAnomalyAdapter,
 * updateMissingAdapter and updateCounter, and each of these stores the maps and rebuilds the
 * matching adapter. User actions go back out through the listeners given to setListeners, so those
 * must be set before any click or long press. Selected rows are kept as positions, where -1 means
 * none, and the Clear button and the list switch read them to decide whose items to act on.
 * Reading is started and stopped through mNordicReader, on which the fragment registers itself as
 * an event listener while resumed.
 */
package evlalix.idinstock.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valrinor.RFIDLibrary.CAENRFIDReader;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.ContainerListAdapterListener;
import evlalix.idinstock.Listeners.DetailedListAdapterListener;
import evlalix.idinstock.Listeners.EBRfidEventListener;
import evlalix.idinstock.Listeners.GroupedCompanyListAdapterListener;
import evlalix.idinstock.Listeners.ScanFragmentListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.adapters.DetailedListAdapter;
import evlalix.idinstock.utility.adapters.GroupedCompanyListAdapter;
import evlalix.idinstock.utility.adapters.OrderCompanyListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements EBRfidEventListener so reader events reach this screen. Only the progress dialog,
 * connect, disconnect and control-ability callbacks change the view; the other callbacks have
 * empty bodies.
 */
public class ScanFragment extends Fragment implements EBRfidEventListener {

    /**
     * isOnMainList is false while the anomaly or missing list is shown, and isInDetailedListMode
     * is true while the list switch is checked. isOnMainList() combines both, so a detailed view
     * of the main list does not count as the main list.
     */
    private boolean isOnMainList = true;
    private boolean isInDetailedListMode = false;
    /**
     * When true, the send button is enabled from the start and updateAdapter never disables it.
     * When false, updateAdapter enables it only while the scanned-values map has at least one
     * entry.
     */
    private boolean mAllowEmptyPayload = false;
    private static final String TAG = "ScanFragment";
    /**
     * Used only as the initial capacity of the session maps in onCreate. It does not limit how
     * many entries those maps can hold.
     */
    public static final short MAX_TAGS_PER_LIST = 700;

    /**
     * mTotalFoundValue holds the number shown in total_found and is set only through
     * updateCounter. mTotalIdentifiedValue is recounted as the sum of the item-list sizes of all
     * groups in the grouped map.
     */
    private int mTotalFoundValue;
    private int mTotalScanned;
    private int mTotalIdentifiedValue;
    private int mPage;
    private String mTitle;
    private boolean mDoFetchServerData;
    private boolean mWithMissingList;
    private boolean mWithAddContainer;

    /**
     * Position of the selected row in each list, or -1 when none is selected. Tapping a selected
     * row again resets its field to -1, and the Clear button resets all five.
     */
    private int mGroupPosition = -1;
    private int mAnomalyPosition = -1;
    private int mDetailedPosition = -1;
    private int mOrderPosition = -1;
    private int mMissingPosition = -1;


    protected TextView mViewTitle;
    protected TextView mTotalFound;
    protected TextView mTotalIdentified;
    protected TextView mTotalOrdered;
    protected ListView mInventoryList;
    protected ListView mGroupedList;
    protected ListView mDetailedList;
    protected ListView mOrderList;
    protected ListView mAnomalyList;
    protected ListView mMissingList;
    protected LinearLayout mButtonContainerLayout;
    protected LinearLayout mGroupedLayout;
    protected LinearLayout mDetailedLayout;
    protected LinearLayout mOrderLayout;
    protected LinearLayout mAnomalyLayout;
    protected LinearLayout mMissingLayout;
    protected LinearLayout mExpressLayout;
    protected LinearLayout mTotalOrderLayout;
    protected ImageView mTruckIcon;
    protected ImageView mScanMore;


    private GroupedCompanyListAdapter mGroupedListAdapter;
    private OrderCompanyListAdapter mOrderListAdapter;
    private GroupedCompanyListAdapter mAnomalyListAdapter;
    private GroupedCompanyListAdapter mMissingListAdapter;
    private DetailedListAdapter mDetailedListAdapter;
    private ProgressDialog mConnectingDialog;
    private ProgressDialog mDisconnectingDialog;
    private ProgressDialog mStartingDialog;



    private CheckBox mExpressCheckBox;

    private Button mBtnClear;
    private Button mBtnAddContainer;
    private Button mBtnAnomalyList;
    private Button mBtnMissingList;
    private Button mBtnSendPayload;

    private Switch mBtnSwitchListView;

    private ProgressBar mProgressBar;


    /**
     * The field's starting value is replaced by "NONE" in onCreate. enableReading saves the
     * current type in mPreviousReadType before setting "NONE".
     */
    private String mReadType = "READ_STREAM";
    private String mPreviousReadType = "";

    private CAENRFIDReader mReader;
    private Reader mNordicReader;

    private SharedPreferences mPrefs;
    private SharedPreferences loginPrefs;

    /**
     * Flat maps are keyed by item code, as the Clear handler shows when it rebuilds them with
     * getCode. Group maps go from a TripleKey to the GroupItem holding that group's objects. The
     * order map goes from a TripleKey to an ordered quantity. The update methods store the
     * caller's maps by reference, so later changes made by the caller show up the next time an
     * adapter is built from them.
     */
    private HashMap<String, Object> mSessionValuesList;
    private HashMap<String, Object> mSessionValuesAnomalyList;
    private HashMap<String, Object> mSessionContainersList;
    private HashMap<String, Object> mSessionValuesMissingList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesMissingList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesAnomalyList;
    private HashMap<TripleKey, Integer> mSessionValuesOrderList;
    /**
     * These fields are public so the host can reach them. The code shown here only creates them
     * empty in onCreate.
     */
    public HashMap<String, Integer> mSessionOrderKeysList;
    public HashMap<String, Boolean> mZoneProductPresenceList;
    public HashMap<String, Integer> mZoneItemsList;
    public ArrayList<String> mNewTags;
    public ArrayList<String> mMissingTags;
    /**
     * A null key means no order is loaded, and the screen shows the grouped list. With a key set,
     * onCreateView, showMainList and setOrderKey show the order list and its total.
     */
    private String mOrderKey = null;


    HashMap<String, List<String>> listDataChild;
    List<String> listDataHeader;
    /**
     * Static flags are shared by every instance of this class. onCreate resets sDetailedList, and
     * onCreateView reads it to choose the first layout.
     */
    public static boolean sDetailedList = false;
    public static boolean sAnomalyList = false;
    public static boolean sMissingList = false;
    /**
     * Also static. It is set by the connect and disconnect callbacks and by startScan and
     * stopScanAction, and onPause reads it to decide whether to stop reading.
     */
    public static boolean mIsConnected = false;
    private ScanFragmentListener mScanFragmentListener;
    private GroupedCompanyListAdapterListener mGroupedListAdapterListener;
    private GroupedCompanyListAdapterListener mOrderListAdapterListener;
    private GroupedCompanyListAdapterListener mAnomalyListAdapterListener;
    private GroupedCompanyListAdapterListener mMissingListAdapterListener;
    private DetailedListAdapterListener mDetailedListAdapterListener;
    private ContainerListAdapterListener mContainerListAdapterListener;

    private Context mContext;


    private ToneGenerator mTg;


    /**
     * Packs the settings into the arguments Bundle under fixed keys, which onCreate reads back
     * with the same strings. Renaming a key on one side only makes onCreate fall back to false, or
     * 0 and null. Arguments set this way are kept by the framework when it re-creates the
     * fragment.
     */
    public static ScanFragment newInstance(int page, String title, boolean getServerData, boolean withMissingList, boolean withAddContainer, boolean allowEmptyPayload) {
        ScanFragment scanFragment = new ScanFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        args.putBoolean("getServerData", getServerData);
        args.putBoolean("withMissingList", withMissingList);
        args.putBoolean("withAddContainer", withAddContainer);
        args.putBoolean("allowEmptyPayload", allowEmptyPayload);
        scanFragment.setArguments(args);
        return scanFragment;
    }

    /**
     * Returns true only when neither the anomaly nor the missing list replaced the main list and
     * the list switch is off. For example, a grouped list opened in detailed mode returns false.
     */
    public boolean isOnMainList() {
        return this.isOnMainList && !this.isInDetailedListMode;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    public ScanFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was built through newInstance. Without arguments, getArguments()
        // returns null and these reads throw.
        mPage = getArguments().getInt("someInt", 0);
        mTitle = getArguments().getString("someTitle");
        mDoFetchServerData = getArguments().getBoolean("getServerData");
        mWithMissingList = getArguments().getBoolean("withMissingList");
        mWithAddContainer = getArguments().getBoolean("withAddContainer");
        mAllowEmptyPayload = getArguments().getBoolean("allowEmptyPayload");
        // The application context outlives any activity. It is used to build the adapters and the
        // popup menu.
        mContext = App.getContext();
        // Reading starts disabled; the field's "READ_STREAM" initial value is overwritten here.
        mReadType = "NONE";
        mPreviousReadType = "";
        setHasOptionsMenu(false);


        mPrefs = ((App) App.getApplication()).getPrefs();
        loginPrefs = ((App) App.getApplication()).getReaderPrefs();


        if (mNordicReader != null) {
            mNordicReader = ((App) App.getApplication()).getNordicReader();
            mNordicReader.addListener(this);
            Reader.setReadType("READ_STREAM");
        }

        sDetailedList = false;
        //We initialize here hash list to avoid null;
        mSessionValuesList = new HashMap<>(MAX_TAGS_PER_LIST);
        mSessionValuesAnomalyList = new HashMap<>(MAX_TAGS_PER_LIST);
        mSessionGroupValuesList = new HashMap<>(MAX_TAGS_PER_LIST);
        mSessionGroupValuesAnomalyList = new HashMap<>(MAX_TAGS_PER_LIST);
        mSessionValuesOrderList = new HashMap<>(MAX_TAGS_PER_LIST);
        mSessionOrderKeysList = new HashMap<>(MAX_TAGS_PER_LIST);
        mSessionValuesMissingList = new HashMap<>(MAX_TAGS_PER_LIST);
        mSessionGroupValuesMissingList = new HashMap<>(MAX_TAGS_PER_LIST);
        mSessionContainersList = new HashMap<>(MAX_TAGS_PER_LIST);
        mZoneItemsList = new HashMap<>(MAX_TAGS_PER_LIST);
        mZoneProductPresenceList = new HashMap<>(MAX_TAGS_PER_LIST);
        mNewTags = new ArrayList<>();
        mMissingTags = new ArrayList<>();
        // The counters start at zero. onCreateView then pushes these empty maps into the adapters,
        // so every list has an adapter before any data arrives.
        mTotalFoundValue = 0;
        mTotalScanned = 0;
        mTotalIdentifiedValue = 0;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_scan, container, false);

        System.out.println("#######################CREATING VIEW");
        mTotalIdentified = ((TextView) rootView.findViewById(R.id.total_identified));
        mTotalFound = (TextView) rootView.findViewById(R.id.total_found);
        mViewTitle = (TextView) rootView.findViewById(R.id.view_title);
        mGroupedList = (ListView) rootView.findViewById(R.id.grouped_list);
        mDetailedList = (ListView) rootView.findViewById(R.id.detailed_list);
        mOrderList = (ListView) rootView.findViewById(R.id.order_list);
        mAnomalyList = (ListView) rootView.findViewById(R.id.anomaly_list);
        mMissingList = (ListView) rootView.findViewById(R.id.missing_list);
        mButtonContainerLayout = (LinearLayout) rootView.findViewById(R.id.container_functions);
        mGroupedLayout = (LinearLayout) rootView.findViewById(R.id.grouped_list_layout);
        mDetailedLayout = (LinearLayout) rootView.findViewById(R.id.detailed_list_layout);
        mOrderLayout = (LinearLayout) rootView.findViewById(R.id.order_list_layout);
        mAnomalyLayout = (LinearLayout) rootView.findViewById(R.id.anomaly_list_layout);
        mMissingLayout = (LinearLayout) rootView.findViewById(R.id.missing_list_layout);
        mExpressLayout = (LinearLayout) rootView.findViewById(R.id.express_layout);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.simple_progress_bar);
        mBtnAddContainer = (Button) rootView.findViewById(R.id.btn_add_container);
        mBtnClear = (Button) rootView.findViewById(R.id.btn_clear_list);
        mBtnSwitchListView = (Switch) rootView.findViewById(R.id.scan_switch_button);
        mBtnMissingList = (Button) rootView.findViewById(R.id.btn_missing_list);
        mBtnSendPayload = (Button) rootView.findViewById(R.id.btn_send_payload);
        mBtnAnomalyList = (Button) rootView.findViewById(R.id.btn_anomaly_list);
        mTruckIcon = (ImageView) rootView.findViewById(R.id.truck_icon);
        mScanMore = (ImageView) rootView.findViewById(R.id.icon_scan_more);
        mExpressCheckBox = (CheckBox) rootView.findViewById(R.id.check_express_delivery);
        mTotalOrderLayout = (LinearLayout) rootView.findViewById(R.id.total_order_layout);
        mTotalOrdered = (TextView) rootView.findViewById(R.id.total_order);

        // The scan-more icon is shown only when at least one of its popup entries (add container,
        // load missing) can be visible.
        if (!mWithMissingList && !mWithAddContainer) {
            mScanMore.setVisibility(View.GONE);
        } else {
            mScanMore.setVisibility(View.VISIBLE);
        }

        mScanMore.setOnClickListener(view -> {
            showPopup();
        });

        mTotalFound.setText(getString(R.string.zero));

        // onCreateView runs on the main thread, so runOnUiThread runs these blocks at once rather
        // than later.
        if (sDetailedList) {
            getActivity().runOnUiThread(() -> {
                mBtnClear.setVisibility(View.GONE);
                mBtnClear.setEnabled(false);
                mDetailedLayout.setVisibility(View.VISIBLE);
                mGroupedLayout.setVisibility(View.GONE);
                mOrderLayout.setVisibility(View.GONE);
                mAnomalyLayout.setVisibility(View.GONE);
            });
        }

        if (!sDetailedList) {
            mBtnClear.setVisibility(View.VISIBLE);
            mBtnSwitchListView.setChecked(false);
            mBtnClear.setEnabled(true);
            // With no order key the grouped list is shown. With a key the order list and its total
            // are shown instead.
            if (getOrderKey() == null) {
                Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                    mViewTitle.setText(getResources().getText(R.string.btn_product_list));
                    mViewTitle.setTextColor(getResources().getColor(R.color.night));
                    mDetailedLayout.setVisibility(View.GONE);
                    mOrderLayout.setVisibility(View.GONE);
                    mMissingLayout.setVisibility(View.GONE);
                    mGroupedLayout.setVisibility(View.VISIBLE);
                    mTotalOrderLayout.setVisibility(View.GONE);
                    mAnomalyLayout.setVisibility(View.GONE);

                });
            } else {
                getActivity().runOnUiThread(() -> {
                    mViewTitle.setText(getResources().getText(R.string.btn_product_list));
                    mViewTitle.setTextColor(getResources().getColor(R.color.night));
                    mDetailedLayout.setVisibility(View.GONE);
                    mOrderLayout.setVisibility(View.VISIBLE);
                    mTotalOrderLayout.setVisibility(View.VISIBLE);
                    mMissingLayout.setVisibility(View.GONE);
                    mGroupedLayout.setVisibility(View.GONE);
                    mAnomalyLayout.setVisibility(View.GONE);
                });
            }
        }

        // A first tap selects the row and hands its GroupItem to the host. A second tap on the
        // same row clears the selection and reports null. For example, tapping row 3 sets
        // mGroupPosition to 3, and tapping it again sets it back to -1. The add button reads
        // "EDIT" only when the group's first object is a Container and the button is visible.
        mGroupedList.setOnItemClickListener((adapterView, view, position, id) -> {
            GroupItem groupValues;

            if (this.mGroupPosition != position) {
                groupValues = mGroupedListAdapter.getValues(position);
                // get(0) assumes every group holds at least one object.
                if (groupValues.getItemsList().get(0) instanceof Container && mBtnAddContainer.getVisibility() == View.VISIBLE) {
                    mBtnAddContainer.setText("EDIT");
                } else {
                    mBtnAddContainer.setText("ADD");
                }
                this.mGroupPosition = position;
                mGroupedList.setSelection(this.mGroupPosition);
                mScanFragmentListener.OnItemSelected(groupValues);
            } else {
                this.mGroupPosition = -1;
                mBtnAddContainer.setText("ADD");
                mGroupedList.clearChoices();
                // Setting the same adapter again makes the list rebuild its rows, which removes
                // the highlight left by the earlier selection.
                mGroupedList.setAdapter(mGroupedListAdapter);
                mScanFragmentListener.OnItemSelected(null);
            }
        });

        // Long press hands the row's TripleKey to the grouped-list listener. Returning true
        // consumes the event, so no normal click follows it.
        mGroupedList.setOnItemLongClickListener((parent, view, position, id) -> {
            TripleKey pairKey = mGroupedListAdapter.getItem(position);
            mGroupedListAdapterListener.OnLongClick(pairKey);
            return true;
        });

        // Passes the row's object together with the adapter's type string, so the listener can
        // tell which kind of list the detailed view was built from.
        mDetailedList.setOnItemLongClickListener((parent, view, position, id) -> {
            Object detailedObject = mDetailedListAdapter.getItem(position);
            String detailedType = mDetailedListAdapter.getType();
            mDetailedListAdapterListener.OnLongClick(detailedObject, detailedType);
            return true;
        });

        // Uses the same select and deselect toggle as the grouped list, but it reads rows from the
        // order adapter and tracks them in mOrderPosition.
        mOrderList.setOnItemClickListener((adapterView, view, position, id) -> {
            GroupItem groupValues;
            System.out.println("########### MORDERPOSITION : " + mOrderPosition);
            System.out.println("########### ORDER POS : " + position);
            if (this.mOrderPosition != position) {
                groupValues = mOrderListAdapter.getValues(position);
                this.mOrderPosition = position;
                mOrderList.setSelection(this.mOrderPosition);
                mScanFragmentListener.OnItemSelected(groupValues);
            } else {
                this.mOrderPosition = -1;
                System.out.println("########## CLEAR CHOICE");
                mOrderList.clearChoices();
                mOrderList.setAdapter(mOrderListAdapter);
                mOrderListAdapter.notifyDataSetChanged();
                mScanFragmentListener.OnItemSelected(null);
            }
        });

        // An order row is a TripleKey. The long press is forwarded only when that key also exists
        // in the grouped map, meaning at least one scanned item belongs to the ordered line.
        // Ordered lines with nothing scanned ignore the long press.
        mOrderList.setOnItemLongClickListener((parent, view, position, id) -> {
            GroupItem groupValues;
            TripleKey tripleKey = mOrderListAdapter.getItem(position);
            groupValues = mSessionGroupValuesList.get(tripleKey);

            if (groupValues != null) {
                mOrderListAdapterListener.OnLongClick(tripleKey);
            }

            return true;
        });

        // A first tap selects the row and reports its group. A second tap only clears the
        // selection state and does not call the host.
        mAnomalyList.setOnItemClickListener((adapterView, view, position, id) -> {
            GroupItem groupValues;

            if (this.mAnomalyPosition != position) {
                groupValues = mAnomalyListAdapter.getValues(position);
                this.mAnomalyPosition = position;
                mAnomalyList.setSelection(position);
                mScanFragmentListener.OnItemSelected(groupValues);
            } else {
                this.mAnomalyPosition = -1;
                mAnomalyList.clearChoices();
                mAnomalyList.setAdapter(mAnomalyListAdapter);
                mAnomalyListAdapter.notifyDataSetChanged();
            }
        });

        mAnomalyList.setOnItemLongClickListener((parent, view, position, id) -> {
            TripleKey pairKey = mAnomalyListAdapter.getItem(position);
            mAnomalyListAdapterListener.OnLongClick(pairKey);
            return true;
        });


        // Selecting a missing row only records mMissingPosition, which the Clear button and the
        // list switch read; the host is not called.
        mMissingList.setOnItemClickListener((adapterView, view, position, id) -> {
            if (this.mMissingPosition != position) {
                this.mMissingPosition = position;
                mMissingList.setSelection(position);
            } else {
                this.mMissingPosition = -1;
                mMissingList.clearChoices();
                mMissingList.setAdapter(mMissingListAdapter);
                mMissingListAdapter.notifyDataSetChanged();
            }
        });

        mMissingList.setOnItemLongClickListener((parent, view, position, id) -> {
            TripleKey tripleKey = mMissingListAdapter.getItem(position);
            mMissingListAdapterListener.OnLongClick(tripleKey);
            return true;
        });

        // All three dialogs are non-cancelable. onPause dismisses any that are showing, and
        // showProgressDialog reuses only mConnectingDialog.
        mConnectingDialog = new ProgressDialog(getActivity());
        mConnectingDialog.setTitle(getActivity().getString(R.string.connect_caen_uhf_reader));
        mConnectingDialog.setMessage(getActivity().getString(R.string.connecting));
        mConnectingDialog.setCancelable(false);
        mDisconnectingDialog = new ProgressDialog(getActivity());
        mDisconnectingDialog.setTitle(getActivity().getString(R.string.connect_caen_uhf_reader));
        mDisconnectingDialog.setMessage(getActivity().getString(R.string.disconnect_caen_uhf_reader));
        mDisconnectingDialog.setCancelable(false);
        mStartingDialog = new ProgressDialog(getActivity());
        mStartingDialog.setTitle(getActivity().getString(R.string.connect_caen_uhf_reader));
        mStartingDialog.setMessage("Starting reader...");
        mStartingDialog.setCancelable(false);
        mProgressBar.setVisibility(View.GONE);

        // Sets the starting state of the send button. updateAdapter checks it again on each data
        // update, but only when empty payloads are not allowed.
        if (mAllowEmptyPayload) {
            mBtnSendPayload.setEnabled(true);
        } else {
            mBtnSendPayload.setEnabled(false);
        }

        // The button's label decides the action, so the strings "ADD" and "EDIT" set in the
        // grouped list click handler must match exactly. "EDIT" passes the first object of the
        // selected group; with no group selected, the button adds instead.
        mBtnAddContainer.setOnClickListener(v -> {
            if (mBtnAddContainer.getText().equals("ADD") || mGroupPosition == -1) {
                mScanFragmentListener.OnButtonAddContainerClick();
            }
            if (mBtnAddContainer.getText().equals("EDIT") && mGroupPosition != -1) {
                mScanFragmentListener.OnButtonEditContainerClick(mGroupedListAdapter.getValues(mGroupPosition).getItemsList().get(0));
            }
        });

        // In the detailed view, this removes only the items of the row selected in the list the
        // detailed adapter was built from, then returns to that list. Otherwise it asks the host
        // to clear every group of whichever list layouts are visible. Either way, all selections
        // are reset at the end.
        mBtnClear.setOnClickListener(v -> {
            System.out.println("###############BUTTON CLEAR");
            if (mDetailedLayout.getVisibility() == View.VISIBLE) {
                String detailedType = mDetailedListAdapter.getType();

                // "GROUP_TYPE" shares the default branch, so any type string not listed here is
                // handled as the grouped list. Each object is cast to Item to read its code, which
                // becomes the key of the map handed to the host.
                switch (detailedType) {
                    case "GROUP_TYPE":
                    default:
                        // Acts only with a selected row and a non-empty session map. Otherwise
                        // nothing is removed and the detailed view stays on screen.
                        if (mGroupPosition != -1 && mSessionValuesList.size() > 0) {
                            HashMap<String, Object> itemsListToRemove = new HashMap<>();
                            GroupItem groupValues = mGroupedListAdapter.getValues(mGroupPosition);

                            for (Object object : groupValues.getItemsList()) {
                                itemsListToRemove.put(((Item) object).getCode(), object);
                            }

                            mScanFragmentListener.OnButtonClearItemsClick("GROUP_TYPE", itemsListToRemove);

                            mDetailedLayout.setVisibility(View.GONE);
                            mGroupedLayout.setVisibility(View.VISIBLE);
                            mTotalOrderLayout.setVisibility(View.GONE);
                            mBtnSwitchListView.setChecked(false);
                        }
                        break;

                    case "ORDER_TYPE":

                        if (mOrderPosition != -1 && mSessionValuesList.size() > 0) {
                            HashMap<String, Object> itemsListToRemove = new HashMap<>();
                            // Order rows may have no scanned items, so the group is looked up in
                            // the grouped map by the order row's key. A missing group sends an
                            // empty map to the host.
                            GroupItem groupValues = mSessionGroupValuesList.get(mOrderListAdapter.getItem(mOrderPosition));

                            if (groupValues != null) {
                                for (Object object : groupValues.getItemsList()) {
                                    itemsListToRemove.put(((Item) object).getCode(), object);
                                }
                            }

                            mScanFragmentListener.OnButtonClearItemsClick("ORDER_TYPE", itemsListToRemove);

                            mDetailedLayout.setVisibility(View.GONE);
                            mOrderLayout.setVisibility(View.VISIBLE);
                            mTotalOrderLayout.setVisibility(View.VISIBLE);
                            mBtnSwitchListView.setChecked(false);
                        }
                        break;

                    case "MISSING_TYPE":

                        if (mMissingPosition != -1 && mSessionValuesMissingList.size() > 0) {
                            HashMap<String, Object> itemsListToRemove = new HashMap<>();
                            GroupItem groupValues = mMissingListAdapter.getValues(mMissingPosition);

                            for (Object object : groupValues.getItemsList()) {
                                itemsListToRemove.put(((Item) object).getCode(), object);
                            }

                            mScanFragmentListener.OnButtonClearItemsClick("MISSING_TYPE", itemsListToRemove);

                            mDetailedLayout.setVisibility(View.GONE);
                            mMissingLayout.setVisibility(View.VISIBLE);
                            mTotalOrderLayout.setVisibility(View.GONE);
                            mBtnSwitchListView.setChecked(false);
                        }
                        break;

                    case "ANOMALY_TYPE":

                        if (mAnomalyPosition != -1 && mSessionValuesAnomalyList.size() > 0) {
                            HashMap<String, Object> itemsListToRemove = new HashMap<>();
                            GroupItem groupValues = mAnomalyListAdapter.getValues(mAnomalyPosition);

                            for (Object object : groupValues.getItemsList()) {
                                itemsListToRemove.put(((Item) object).getCode(), object);
                            }

                            mScanFragmentListener.OnButtonClearItemsClick("ANOMALY_TYPE", itemsListToRemove);

                            mDetailedLayout.setVisibility(View.GONE);
                            mAnomalyLayout.setVisibility(View.VISIBLE);
                            mTotalOrderLayout.setVisibility(View.GONE);
                            mBtnSwitchListView.setChecked(false);
                        }
                        break;
                }
            } else {
                // These are separate checks, so every visible list layout gets its own clear call.
                if (mGroupedLayout.getVisibility() == View.VISIBLE) {
                    mScanFragmentListener.OnButtonClearGroupItemsClick("GROUP_TYPE");
                }

                if (mOrderLayout.getVisibility() == View.VISIBLE) {
                    mScanFragmentListener.OnButtonClearGroupItemsClick("ORDER_TYPE");
                }

                if (mMissingLayout.getVisibility() == View.VISIBLE) {
                    mScanFragmentListener.OnButtonClearGroupItemsClick("MISSING_TYPE");
                }

                if (mAnomalyLayout.getVisibility() == View.VISIBLE) {
                    mScanFragmentListener.OnButtonClearGroupItemsClick("ANOMALY_TYPE");
                }
            }

            // The reset runs on both paths, even when nothing was removed. This way no stale
            // position points past the end of a list that has just shrunk.
            mGroupPosition = -1;
            mAnomalyPosition = -1;
            mDetailedPosition = -1;
            mOrderPosition = -1;
            mMissingPosition = -1;
            mGroupedList.clearChoices();
            mAnomalyList.clearChoices();
            mDetailedList.clearChoices();
            mOrderList.clearChoices();
            mMissingList.clearChoices();
        });

        // When checked, this builds the detailed adapter from whichever list layout is visible. It
        // uses the selected row's objects, or the whole map when no row is selected. When
        // unchecked, it returns to a list chosen by the type string the last detailed adapter was
        // built with.
        mBtnSwitchListView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            getActivity().runOnUiThread(() -> {
                if (isChecked) {
                    isInDetailedListMode = true;
                    if (mGroupedLayout.getVisibility() == View.VISIBLE) {
                        mBtnClear.setVisibility(View.VISIBLE);
                        mBtnClear.setEnabled(true);
                        mGroupedLayout.setVisibility(View.GONE);
                        mTotalOrderLayout.setVisibility(View.GONE);

                        if ((mGroupPosition != -1) && (mSessionValuesList.size() > 0)) {
                            HashMap<String, Object> productItemsList = new HashMap<>();

                            GroupItem groupValues = mGroupedListAdapter.getValues(mGroupPosition);

                            for (Object object : groupValues.getItemsList()) {
                                // Items and Containers are both keyed by their code, so two
                                // objects with the same code leave only the later one in the map.
                                if (object instanceof Item)
                                    productItemsList.put(((Item) object).getCode(), object);
                                if (object instanceof Container)
                                    productItemsList.put(((Container) object).getCode(), object);
                            }

                            mDetailedListAdapter = new DetailedListAdapter(mContext, "GROUP_TYPE", productItemsList, mDetailedListAdapterListener);
                            // Setting the adapter again clears the selection highlight in the
                            // hidden list before it is shown again.
                            mGroupedList.setAdapter(mGroupedListAdapter);
                            mGroupedListAdapter.notifyDataSetChanged();
                        } else {
                            mDetailedListAdapter = new DetailedListAdapter(mContext, "GROUP_TYPE", mSessionValuesList, mDetailedListAdapterListener);
                        }
                    }

                    if (mOrderLayout.getVisibility() == View.VISIBLE) {
                        mBtnClear.setVisibility(View.VISIBLE);
                        mBtnClear.setEnabled(true);
                        mOrderLayout.setVisibility(View.GONE);
                        // Unlike the other lists, the order's total stays visible while its
                        // detailed view is shown.
                        mTotalOrderLayout.setVisibility(View.VISIBLE);

                        if ((mOrderPosition != -1) && (mSessionValuesList.size() > 0)) {
                            HashMap<String, Object> productItemsList = new HashMap<>();
                            TripleKey orderKey;
                            GroupItem groupValues;

                            orderKey = mOrderListAdapter.getItem(mOrderPosition);
                            groupValues = mSessionGroupValuesList.get(orderKey);

                            if (groupValues != null) {
                                for (Object object : groupValues.getItemsList()) {
                                    if (object instanceof Item)
                                        productItemsList.put(((Item) object).getCode(), object);
                                    if (object instanceof Container)
                                        productItemsList.put(((Container) object).getCode(), object);
                                }
                            }

                            mDetailedListAdapter = new DetailedListAdapter(mContext, "ORDER_TYPE", productItemsList, mDetailedListAdapterListener);
                            mOrderList.setAdapter(mOrderListAdapter);
                            mOrderListAdapter.notifyDataSetChanged();
                        } else {
                            mDetailedListAdapter = new DetailedListAdapter(mContext, "ORDER_TYPE", mSessionValuesList, mDetailedListAdapterListener);
                        }
                    }

                    if (mMissingLayout.getVisibility() == View.VISIBLE) {
                        // The missing list's detailed view disables the Clear button but does not
                        // hide it.
                        mBtnClear.setEnabled(false);
                        mMissingLayout.setVisibility(View.GONE);
                        mTotalOrderLayout.setVisibility(View.GONE);

                        if ((mMissingPosition != -1) && (mSessionValuesMissingList.size() > 0)) {
                            HashMap<String, Object> productItemsList = new HashMap<>();

                            GroupItem groupValues = mMissingListAdapter.getValues(mMissingPosition);

                            for (Object object : groupValues.getItemsList()) {
                                if (object instanceof Item)
                                    productItemsList.put(((Item) object).getCode(), object);
                                if (object instanceof Container)
                                    productItemsList.put(((Container) object).getCode(), object);
                            }

                            mDetailedListAdapter = new DetailedListAdapter(mContext, "MISSING_TYPE", productItemsList, mDetailedListAdapterListener);
                            mMissingList.setAdapter(mMissingListAdapter);
                            mMissingListAdapter.notifyDataSetChanged();
                        } else {
                            mDetailedListAdapter = new DetailedListAdapter(mContext, "MISSING_TYPE", mSessionValuesMissingList, mDetailedListAdapterListener);
                        }
                    }

                    if (mAnomalyLayout.getVisibility() == View.VISIBLE) {
                        mBtnClear.setVisibility(View.VISIBLE);
                        mBtnClear.setEnabled(true);
                        mAnomalyLayout.setVisibility(View.GONE);
                        mTotalOrderLayout.setVisibility(View.GONE);

                        if ((mAnomalyPosition != -1) && (mSessionValuesAnomalyList.size() > 0)) {
                            HashMap<String, Object> productItemsList = new HashMap<>();

                            GroupItem groupValues = mAnomalyListAdapter.getValues(mAnomalyPosition);

                            for (Object object : groupValues.getItemsList()) {
                                if (object instanceof Item)
                                    productItemsList.put(((Item) object).getCode(), object);
                                if (object instanceof Container)
                                    productItemsList.put(((Container) object).getCode(), object);
                            }

                            mDetailedListAdapter = new DetailedListAdapter(mContext, "ANOMALY_TYPE", productItemsList, mDetailedListAdapterListener);
                            mAnomalyList.setAdapter(mAnomalyListAdapter);
                            mAnomalyListAdapter.notifyDataSetChanged();
                        } else {
                            mDetailedListAdapter = new DetailedListAdapter(mContext, "ANOMALY_TYPE", mSessionValuesAnomalyList, mDetailedListAdapterListener);
                        }
                    }

                    // Runs for every checked case. If no list layout was visible, the previous
                    // mDetailedListAdapter is shown again.
                    mDetailedList.setAdapter(mDetailedListAdapter);
                    mDetailedListAdapter.notifyDataSetChanged();
                    mDetailedLayout.setVisibility(View.VISIBLE);
                } else {
                    isInDetailedListMode = false;
                    mDetailedLayout.setVisibility(View.GONE);
                    // The unchecked path needs a detailed adapter that already exists.
                    // updateAdapter builds one whenever the fragment is attached, and onCreateView
                    // calls it.
                    System.out.println("##############CONTENT TYPE : " + mDetailedListAdapter.getType());
                    String detailedType = mDetailedListAdapter.getType();

                    switch (detailedType) {
                        case "GROUP_TYPE":
                            // GROUP and ORDER return to the main list. MISSING and ANOMALY leave
                            // isOnMainList false, so the anomaly or missing button still toggles
                            // back to the main list.
                            isOnMainList = true;
                            mBtnClear.setVisibility(View.VISIBLE);
                            mBtnClear.setEnabled(true);
                            mGroupPosition = -1;
                            mGroupedList.clearChoices();
                            mGroupedLayout.setVisibility(View.VISIBLE);
                            mTotalOrderLayout.setVisibility(View.GONE);
                            mOrderLayout.setVisibility(View.GONE);
                            mTotalOrderLayout.setVisibility(View.GONE);

                            break;
                        case "ORDER_TYPE":
                            isOnMainList = true;
                            mBtnClear.setVisibility(View.VISIBLE);
                            mBtnClear.setEnabled(true);
                            mOrderPosition = -1;
                            mOrderList.clearChoices();
                            mOrderLayout.setVisibility(View.VISIBLE);
                            mTotalOrderLayout.setVisibility(View.VISIBLE);
                            break;
                        case "MISSING_TYPE":
                            isOnMainList = false;
                            mBtnClear.setVisibility(View.GONE);
                            mBtnClear.setEnabled(false);
                            mMissingPosition = -1;
                            mMissingList.clearChoices();
                            mMissingLayout.setVisibility(View.VISIBLE);
                            mTotalOrderLayout.setVisibility(View.GONE);
                            break;
                        case "ANOMALY_TYPE":
                            isOnMainList = false;
                            mBtnClear.setVisibility(View.VISIBLE);
                            mBtnClear.setEnabled(true);
                            mAnomalyPosition = -1;
                            mAnomalyList.clearChoices();
                            mAnomalyLayout.setVisibility(View.VISIBLE);
                            mTotalOrderLayout.setVisibility(View.GONE);
                            break;
                        // Reached only for a type string not named above; it falls back to the
                        // grouped list.
                        default:
                            mGroupedLayout.setVisibility(View.VISIBLE);
                            mTotalOrderLayout.setVisibility(View.GONE);
                            break;
                    }
                }
            });
        });


        // Unchecking the switch first runs the switch's unchecked branch when the detailed view
        // was on. From the main list, this shows the anomaly list and sets the identified count to
        // the anomaly map's size, for example 4 entries gives "4". From any other list it calls
        // showMainList.
        mBtnAnomalyList.setOnClickListener(view -> {
            mBtnSwitchListView.setChecked(false);
            if (isOnMainList) {
                isOnMainList = false;
                mViewTitle.setText(getResources().getText(R.string.btn_anomaly_list));
                mViewTitle.setTextColor(getResources().getColor(R.color.dark_red));
                mBtnClear.setVisibility(View.VISIBLE);
                mBtnClear.setEnabled(true);
                mTotalIdentified.setText(String.format("%d", mSessionValuesAnomalyList.size()));
                mBtnAnomalyList.setText(getResources().getText(R.string.btn_anomaly_list_toggled));
                getActivity().runOnUiThread(() -> {
                    mGroupedLayout.setVisibility(View.GONE);
                    mDetailedLayout.setVisibility(View.GONE);
                    mMissingLayout.setVisibility(View.GONE);
                    mOrderLayout.setVisibility(View.GONE);
                    mAnomalyLayout.setVisibility(View.VISIBLE);
                });
            } else {
                showMainList();
            }
        });

        // Toggles like the anomaly button, but it hides the Clear button and shows the size of the
        // missing map. Because the handler runs on the main thread, the posted block runs at once:
        // it unchecks the switch and sets sMissingList and sDetailedList back to false.
        mBtnMissingList.setOnClickListener(view -> {
            if (isOnMainList) {
                isOnMainList = false;
                mViewTitle.setText(getResources().getText(R.string.btn_missing_list));
                mViewTitle.setTextColor(getResources().getColor(R.color.purple));
                mBtnClear.setVisibility(View.GONE);
                mBtnClear.setEnabled(false);
                mTotalIdentified.setText(String.format("%d", mSessionValuesMissingList.size()));
                sMissingList = true;
                mBtnMissingList.setText(getResources().getText(R.string.btn_anomaly_list_toggled));
                getActivity().runOnUiThread(() -> {

                    if (mBtnSwitchListView.isChecked()) {
                        mBtnSwitchListView.setChecked(false);
                    }

                    sMissingList = false;
                    sDetailedList = false;
                    mDetailedLayout.setVisibility(View.GONE);
                    mAnomalyLayout.setVisibility(View.GONE);
                    mMissingLayout.setVisibility(View.VISIBLE);
                    mOrderLayout.setVisibility(View.GONE);
                    mGroupedLayout.setVisibility(View.GONE);
                });
            } else {
                showMainList();
            }
        });

        // Forwards the checkbox state to the host unchanged.
        mExpressCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mScanFragmentListener.OnExpressCheck(true);
            } else {
                mScanFragmentListener.OnExpressCheck(false);
            }
        });

        mBtnSendPayload.setOnClickListener(view -> {
            mScanFragmentListener.OnButtonSendClick();
        });

        // The maps are never null after onCreate. These calls push the current session state into
        // the new views, which also refills them when the view is re-created over kept data.
        if (mSessionValuesList != null) {
            updateAdapter(mSessionValuesList, mSessionGroupValuesList);
            updateCounter(mTotalFoundValue);
        }

        if (mSessionValuesOrderList != null) {
            System.out.println("-----Reloading");
            updateOrderAdapter(mSessionValuesOrderList);
        }

        if (mSessionValuesAnomalyList != null) {
            updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
        }

        if (mSessionValuesMissingList != null) {
            updateMissingAdapter(mSessionValuesMissingList, mSessionGroupValuesMissingList);
        }

        return rootView;
    }

    /**
     * The add-container entry is shown only when mWithAddContainer is set. It is titled "Edit
     * container" when the selected group starts with a Container. The same check applies when the
     * entry is clicked: with no selection, or a group not starting with a Container, it adds;
     * otherwise it edits the first object of the selected group.
     */
    private void showPopup() {
        // The popup is anchored to the scan-more icon. Entry visibility is decided fresh each time
        // it opens, from the constructor flags and the current selection.
        PopupMenu popup = new PopupMenu(mContext.getApplicationContext(), mScanMore);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.menu_scan, popup.getMenu());

        if (mWithAddContainer) {
            popup.getMenu().findItem(R.id.action_add_container).setVisible(true);

            // With no selection, the entry reads "Add container". With a selection whose first
            // object is not a Container, the title set in the menu resource stays.
            if (mGroupPosition == -1) {
                popup.getMenu().findItem(R.id.action_add_container).setTitle("Add container");
            } else {
                TripleKey tripleKey = mGroupedListAdapter.getItem(mGroupPosition);
                // The title check reads the group through the grouped map using the adapter's key.
                // The click path reads the same group through the adapter's values.
                if (mSessionGroupValuesList.get(tripleKey).getItemsList().get(0) instanceof Container) {
                    popup.getMenu().findItem(R.id.action_add_container).setTitle("Edit container");
                }
            }
        } else {
            popup.getMenu().findItem(R.id.action_add_container).setVisible(false);
        }


        if (mWithMissingList) {
            popup.getMenu().findItem(R.id.action_load_missing).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.action_load_missing).setVisible(false);
        }

        //adding click listener
        popup.setOnMenuItemClickListener(item -> {
            // Shows a short toast with the title of the tapped entry.
            Toast.makeText(mContext.getApplicationContext(), "You Clicked : " + item.getTitle(), Toast.LENGTH_SHORT).show();

            if (item.getItemId() == R.id.action_add_container) {
                if (mGroupPosition == -1 || !(mGroupedListAdapter.getValues(mGroupPosition).getItemsList().get(0) instanceof Container)) {
                    mScanFragmentListener.OnButtonAddContainerClick();
                } else {
                    mScanFragmentListener.OnButtonEditContainerClick(mGroupedListAdapter.getValues(mGroupPosition).getItemsList().get(0));
                }
            }

            // Tells the host to load the missing list, then reveals the missing-list button when
            // this instance allows it.
            if (item.getItemId() == R.id.action_load_missing) {
                mScanFragmentListener.OnLoadingMissingList();
                showMissingList();
            }

            // Returning true marks the menu click as handled.
            return true;
        });

        popup.show(); //showing popup menu
    }


    @Override
    public void onResume() {
        System.out.println("###########################ON RESUME");
        super.onResume();
        // Pairs with removeListener in onPause, so reader events reach this fragment only while it
        // is resumed.
        if (mNordicReader != null) {
            mNordicReader.addListener(this);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mNordicReader != null) {
            mNordicReader.removeListener(this);
        }
        // The dialogs are created in onCreateView, which runs before onPause.
        if (mConnectingDialog.isShowing())
            mConnectingDialog.dismiss();
        if (mDisconnectingDialog.isShowing())
            mDisconnectingDialog.dismiss();
        if (mStartingDialog.isShowing())
            mStartingDialog.dismiss();

        // Stops reading when the screen is left while reading was marked as running.
        // stopScanAction then clears the flag.
        if (mIsConnected) {
            stopScanAction();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**************************************
     * EBRfidEventListener implementation *
     * ************************************/

    @Override
    public void showProgressDialog(String title, String message) {
        // Reuses the connecting dialog with new texts and dismisses it after 3 * 1000 ms, that is
        // 3 seconds. The Timer runs its task on its own thread, and cancel ends that thread after
        // the single run.
        mConnectingDialog.setTitle(title);
        mConnectingDialog.setMessage(message);
        mConnectingDialog.show();

        final Timer autoDismiss = new Timer();

        autoDismiss.schedule(new TimerTask() {
            @Override
            public void run() {
                mConnectingDialog.dismiss();
                autoDismiss.cancel();
            }
        }, 3 * 1000);
    }

    @Override
    public void locateTag(int power) {

    }

    @Override
    public void startDeviceRequest() {

    }

    @Override
    public void onConnectReaderStarted() {
        // The Clear and missing-list buttons stay disabled while the reader connects.
        // onConnectReaderEnded re-enables them only on success.
        mBtnClear.setEnabled(false);
        mBtnMissingList.setEnabled(false);
    }

    @Override
    public void onConnectReaderEnded(boolean started) {
        // The missing-list button doubles as the scan control here. On success its label becomes
        // "Stop scan"; on failure both buttons stay disabled.
        mIsConnected = started;
        if (started) {
            mBtnMissingList.setText("Stop scan");
            mBtnClear.setEnabled(true);
            mBtnMissingList.setEnabled(true);
        }
    }

    @Override
    public void onDisconnectReaderStarted() {
        mBtnClear.setEnabled(false);
        mBtnMissingList.setEnabled(false);
    }

    @Override
    public void onDisconnectReaderEnded(boolean started) {
        // The label returns to "Begin scan" and the buttons come back only when started is true.
        mIsConnected = !started;
        if (started) {
            mBtnMissingList.setText("Begin scan");
            mBtnClear.setEnabled(true);
            mBtnMissingList.setEnabled(true);
        }
    }

    @Override
    public void updateView(String epc, Object temperature) {

    }

    @Override
    public void updateViewWithRssi(HashMap<String, Integer> values) {

    }

    @Override
    public void updateMapView(HashMap<String, Item> values) {

    }

    @Override
    public void updateSingleView(String mTagSelected) {

    }

    @Override
    public void changeControlsAbility(boolean enabled) {

        // Shows the progress bar while controls are disabled and hides it once they are enabled
        // again.
        if (enabled) {
            mProgressBar.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }


    }

    /**
     * With false, the current type is saved and "NONE" is set. With true, mReadType is replaced by
     * the saved value only when that saved value equals "NONE". In every case, the resulting
     * mReadType is passed to Reader.setReadType.
     */
    public void enableReading(boolean enable) {
        if (enable) {
            if (mPreviousReadType.equals("NONE")) {
                mReadType = mPreviousReadType;
            }
        } else {
            mPreviousReadType = mReadType;
            mReadType = "NONE";
        }
        Reader.setReadType(mReadType);
    }

    /**
     * The maps are stored even when the fragment is detached, so the next onCreateView shows them.
     * The counting and adapter rebuild happen only while an activity is attached. Rebuilding the
     * adapters does not reset mGroupPosition.
     */
    public void updateAdapter(HashMap<String, Object> values, HashMap<TripleKey, GroupItem> groupValues) {

        mSessionValuesList = values;
        mSessionGroupValuesList = groupValues;
        mTotalIdentifiedValue = 0;

        // Example: with empty payloads not allowed and an empty map, the send button is disabled.
        // One entry enables it again.
        if (!mAllowEmptyPayload) {
            if (mSessionValuesList.size() == 0) {
                mBtnSendPayload.setEnabled(false);
            } else {
                mBtnSendPayload.setEnabled(true);
            }
        }


        // getActivity() is null once the fragment is detached, and then only the maps above are
        // kept.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Reset and counted inside the block, so each run starts from zero even when a
                // second call arrives before this block runs.
                mTotalIdentifiedValue = 0;
                for (Map.Entry<TripleKey, GroupItem> entryGroup : mSessionGroupValuesList.entrySet()) {
                    mTotalIdentifiedValue += entryGroup.getValue().getItemsList().size();
                }
                mTotalIdentified.setText(String.format("%d", mTotalIdentifiedValue));

                // Sums the ordered quantities, for example 5 and 3 give 8. With an empty order
                // map, the previous total text is left unchanged.
                if (mSessionValuesOrderList.size() > 0) {
                    int total = 0;
                    for (Map.Entry<TripleKey, Integer> entry : mSessionValuesOrderList.entrySet()) {
                        total += entry.getValue();
                    }

                    mTotalOrdered.setText(String.format("%d", total));

                }

                // The detailed adapter is rebuilt as GROUP_TYPE over the whole map on every
                // update. This replaces any adapter the switch had built for another list type.
                mDetailedListAdapter = new DetailedListAdapter(mContext, "GROUP_TYPE", mSessionValuesList, mDetailedListAdapterListener);
                mDetailedList.setAdapter(mDetailedListAdapter);
                mDetailedListAdapter.notifyDataSetChanged();
                mGroupedListAdapter = new GroupedCompanyListAdapter(mContext, "GROUP_TYPE", mSessionValuesList, mSessionGroupValuesList, mGroupedListAdapterListener);
                mGroupedList.setAdapter(mGroupedListAdapter);
                mGroupedListAdapter.notifyDataSetChanged();
            });

        }
    }

    /**
     * The type string decides how the Clear button and unchecking the switch treat this view
     * later. It should be one of the type strings used in those switch statements.
     */
    public void updateDetailedAdapter(HashMap<String, Object> values, String type) {
        if (getActivity() != null) {
            mDetailedListAdapter = new DetailedListAdapter(mContext, type, values, mDetailedListAdapterListener);
            mDetailedList.setAdapter(mDetailedListAdapter);
            mDetailedListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the order rows from the grouped maps already stored, so they reflect whatever
     * updateAdapter last received. isAdded guards against a detached fragment, but the map is
     * stored either way.
     */
    public void updateOrderAdapter(HashMap<TripleKey, Integer> values) {
        mSessionValuesOrderList = values;
        if (isAdded()) {
            mOrderListAdapter = new OrderCompanyListAdapter(mContext, mSessionValuesList, mSessionGroupValuesList, mSessionValuesOrderList, mOrderListAdapterListener);

            // Example: two ordered lines with quantities 5 and 3 show a total of 8.
            if (mSessionValuesOrderList.size() > 0) {
                int total = 0;
                for (Map.Entry<TripleKey, Integer> entry : mSessionValuesOrderList.entrySet()) {
                    total += entry.getValue();
                }
                mTotalOrdered.setText(String.format("%d", total));
            }

            if (mOrderList != null) {
                mOrderList.setAdapter(mOrderListAdapter);
                mOrderListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The maps are stored always, but the adapter is built only once the list view exists. The
     * button label shows the entry count, for example "Anomaly list (4)". The identified count
     * follows it only while the anomaly list is visible.
     */
    public void updateAnomalyAdapter(HashMap<String, Object> values, HashMap<TripleKey, GroupItem> groupValues) {
        mSessionValuesAnomalyList = values;
        mSessionGroupValuesAnomalyList = groupValues;

        if (mAnomalyList != null) {
            mAnomalyListAdapter = new GroupedCompanyListAdapter(mContext, "ANOMALY_TYPE", mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList, mAnomalyListAdapterListener);
            mAnomalyList.setAdapter(mAnomalyListAdapter);
            mBtnAnomalyList.setText("Anomaly list (" + values.size() + ")");
            if (mAnomalyLayout.getVisibility() == View.VISIBLE) {
                mTotalIdentified.setText(String.format("%d", values.size()));
            }
            mAnomalyListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike the anomaly update, the maps are stored only while an activity is attached. The
     * button label is the missing-list string followed by the entry count in brackets.
     */
    public void updateMissingAdapter(HashMap<String, Object> values, HashMap<TripleKey, GroupItem> groupValues) {
        if (getActivity() != null) {
            mSessionValuesMissingList = values;
            mSessionGroupValuesMissingList = groupValues;
            mMissingListAdapter = new GroupedCompanyListAdapter(mContext, "MISSING_TYPE", mSessionValuesMissingList, mSessionGroupValuesMissingList, mMissingListAdapterListener);
            mMissingList.setAdapter(mMissingListAdapter);
            mBtnMissingList.setText(getResources().getString(R.string.btn_missing_list) + " (" + values.size() + ")");
            if (mMissingLayout.getVisibility() == View.VISIBLE) {
                mTotalIdentified.setText(String.format("%d", values.size()));
            }

            mMissingListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the found count, then refreshes the identified counter for the visible layout.
     * Grouped and order layouts count the items of all groups, while the missing and anomaly
     * layouts count their map entries.
     */
    public void updateCounter(int values) {
        mTotalFoundValue = values;
        // A late server answer can reach a closed screen; as in updateAdapter, only the value is kept.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            mTotalFound.setText(String.format("%d", mTotalFoundValue));

            // The grouped and order layouts both count from mSessionGroupValuesList. For example,
            // groups of 3 and 2 items show 5.
            if (mGroupedLayout.getVisibility() == View.VISIBLE) {
                mTotalIdentifiedValue = 0;
                for (Map.Entry<TripleKey, GroupItem> entryGroup : mSessionGroupValuesList.entrySet()) {
                    mTotalIdentifiedValue += entryGroup.getValue().getItemsList().size();
                }

                mTotalIdentified.setText(String.format("%d", mTotalIdentifiedValue));
            }

            if (mOrderLayout.getVisibility() == View.VISIBLE) {
                mTotalIdentifiedValue = 0;
                for (Map.Entry<TripleKey, GroupItem> entryGroup : mSessionGroupValuesList.entrySet()) {
                    mTotalIdentifiedValue += entryGroup.getValue().getItemsList().size();
                }
                mTotalIdentified.setText(String.format("%d", mTotalIdentifiedValue));
                System.out.println("@@@@@@@@@@TOTAL IDENTIFIED : " + mTotalIdentified);
            }

            if (mMissingLayout.getVisibility() == View.VISIBLE) {
                mTotalIdentified.setText(String.format("%d", mSessionValuesMissingList.size()));
            }

            if (mAnomalyLayout.getVisibility() == View.VISIBLE) {
                mTotalIdentified.setText(String.format("%d", mSessionValuesAnomalyList.size()));
            }
        });
    }

    /**
     * If the detailed view is on, unchecking the switch lets its listener restore the list.
     * Otherwise this resets the title, buttons and counters and shows the order or grouped list
     * according to the order key. The identified count uses the cached mTotalIdentifiedValue and
     * does not recount it.
     */
    public void showMainList() {
        System.out.println("########SHOWING MAIN LIST");
        if (isInDetailedListMode) {
            mBtnSwitchListView.setChecked(false);
        } else {
            isOnMainList = true;
            mBtnClear.setVisibility(View.VISIBLE);
            mViewTitle.setText(getResources().getText(R.string.btn_product_list));
            mViewTitle.setTextColor(getResources().getColor(R.color.night));
            mBtnClear.setEnabled(true);
            mTotalIdentified.setText(String.format("%d", mTotalIdentifiedValue));
            // The labels carry the current map sizes, for example "... (2)" for two anomaly
            // entries.
            mBtnAnomalyList.setText(getResources().getText(R.string.btn_anomaly_list) + " (" + mSessionValuesAnomalyList.size() + ")");
            mBtnMissingList.setText(getResources().getText(R.string.btn_missing_list) + " (" + mSessionValuesMissingList.size() + ")");
            mBtnSwitchListView.setChecked(false);

            if (getOrderKey() != null) {
                mOrderLayout.setVisibility(View.VISIBLE);
                mTotalOrderLayout.setVisibility(View.VISIBLE);
                mGroupedLayout.setVisibility(View.GONE);
                mAnomalyLayout.setVisibility(View.GONE);
                mMissingLayout.setVisibility(View.GONE);
            } else {
                mOrderLayout.setVisibility(View.GONE);
                mTotalOrderLayout.setVisibility(View.GONE);
                mGroupedLayout.setVisibility(View.VISIBLE);
                mAnomalyLayout.setVisibility(View.GONE);
                mMissingLayout.setVisibility(View.GONE);
            }

            // Whatever branch ran above, the detailed, anomaly and missing layouts end hidden. The
            // grouped adapter is then rebuilt over the stored maps.
            mDetailedLayout.setVisibility(View.GONE);
            mAnomalyLayout.setVisibility(View.GONE);
            mMissingLayout.setVisibility(View.GONE);
            mGroupedListAdapter = new GroupedCompanyListAdapter(mContext, "GROUP_TYPE", mSessionValuesList, mSessionGroupValuesList, mGroupedListAdapterListener);
            mGroupedList.setAdapter(mGroupedListAdapter);
            mGroupedListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only reveals the missing-list button. The list itself is shown by that button's handler.
     */
    public void showMissingList() {
        System.out.println("########SHOWING MISSING LIST");
        if (mWithMissingList) {
            mBtnMissingList.setVisibility(View.VISIBLE);
        }
    }

    public void connectReaderAction() {
        mNordicReader.connectReader();
    }

    /**
     * Starts reading and marks the session as running, so onPause will stop it. The missing-list
     * button's label becomes the stop-operation string.
     */
    public void startScan() {
        mNordicReader.startRead();
        mBtnMissingList.setText(R.string.stopOps);
        mBtnMissingList.setEnabled(true);
        mIsConnected = true;
    }

    /**
     * Clears mIsConnected, so a later onPause does not stop reading a second time.
     */
    public void stopScanAction() {
        mNordicReader.stopRead();
        mIsConnected = false;
    }

    public void disconnectReaderAction() {
        mNordicReader.stopRead();
    }


    /**
     * Returns the stored map itself, so changes to it affect the adapters built from it.
     */
    public HashMap<String, Object> getValues() {
        return mSessionValuesList;
    }

    /**
     * Replaces the map reference without rebuilding any adapter. The lists change only at the next
     * update or showMainList.
     */
    public void setValues(HashMap<String, Object> values) {
        this.mSessionValuesList = values;
    }

    /**
     * express true shows the truck icon and express layout. false leaves them as they are.
     */
    public void setBtnSendTitle(String title, boolean express) {
        if (express) {
            mTruckIcon.setVisibility(View.VISIBLE);
            mExpressLayout.setVisibility(View.VISIBLE);
        }
        mBtnSendPayload.setText(title);
    }

    public String getOrderKey() {
        return mOrderKey;
    }

    /**
     * Switches to the order layout right away, so it needs the views from onCreateView. Unchecking
     * the switch runs its listener when the detailed view was on.
     */
    public void setOrderKey(String key) {
        this.mOrderKey = key;
        mDetailedLayout.setVisibility(View.GONE);
        mGroupedLayout.setVisibility(View.GONE);
        mOrderLayout.setVisibility(View.VISIBLE);
        mTotalOrderLayout.setVisibility(View.VISIBLE);
        mBtnSwitchListView.setChecked(false);
    }

    /**
     * This overload takes no missing-list listener and leaves mMissingListAdapterListener as it
     * was. Long press on the missing list uses that field.
     */
    public void setListeners(ScanFragmentListener listener, GroupedCompanyListAdapterListener groupedListAdapterListener, GroupedCompanyListAdapterListener orderListAdapterListener, GroupedCompanyListAdapterListener anomalyListAdapterListener, DetailedListAdapterListener detailedListAdapterListener, ContainerListAdapterListener containerListAdapterListener) {
        mScanFragmentListener = listener;
        mGroupedListAdapterListener = groupedListAdapterListener;
        mOrderListAdapterListener = orderListAdapterListener;
        mAnomalyListAdapterListener = anomalyListAdapterListener;
        mDetailedListAdapterListener = detailedListAdapterListener;
        mContainerListAdapterListener = containerListAdapterListener;
    }

    /**
     * Sets every listener, including the missing-list one. Its parameter order differs from the
     * other overload, so arguments of the same listener type can be passed in the wrong slot
     * without a compile error.
     */
    public void setListeners(ScanFragmentListener listener, DetailedListAdapterListener detailedListAdapterListener, GroupedCompanyListAdapterListener groupedListAdapterListener, GroupedCompanyListAdapterListener orderListAdapterListener, GroupedCompanyListAdapterListener missingListAdapterListener, GroupedCompanyListAdapterListener anomalyListAdapterListener, ContainerListAdapterListener containerListAdapterListener) {
        mScanFragmentListener = listener;
        mDetailedListAdapterListener = detailedListAdapterListener;
        mGroupedListAdapterListener = groupedListAdapterListener;
        mOrderListAdapterListener = orderListAdapterListener;
        mMissingListAdapterListener = missingListAdapterListener;
        mAnomalyListAdapterListener = anomalyListAdapterListener;
        mContainerListAdapterListener = containerListAdapterListener;
    }


}

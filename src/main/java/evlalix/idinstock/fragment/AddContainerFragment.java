/*
 * Shows the content being assembled for one container as one of three lists: a grouped list, an
 * order list used whenever order entries exist, and an anomaly list, with found and identified
 * counters above them. The host pushes data in through updateContainerValues, updateContentValues,
 * updateOrderAdapter and updateAnomalyAdapter, and each stores the passed maps by reference and
 * rebuilds the matching adapter. The anomaly button and showMainList switch between the main and
 * anomaly lists, tracked by mIsOnMainList, and updateCounter recounts identified items from
 * whichever grouped map belongs to the showing list. setListeners must run before any button is
 * clicked or any adapter is built, and the view fields exist only after onCreateView.
 */
package evlalix.idinstock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.AddContainerFragmentListener;
import evlalix.idinstock.Listeners.GroupedCompanyListAdapterListener;
import evlalix.idinstock.Listeners.ScanFragmentListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.adapters.GroupedCompanyListAdapter;
import evlalix.idinstock.utility.adapters.OrderCompanyListAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for adding content to a container.
 */
public class AddContainerFragment
    extends Fragment {
    private static final String TAG = "AddContainerFragment";

    /**
     * All five listeners stay null until setListeners runs, so a button click before that call has
     * no listener to reach.
     */
    private AddContainerFragmentListener mAddContainerFragmentListener;
    protected GroupedCompanyListAdapterListener mGroupedCompanyListAdapterListener;
    private GroupedCompanyListAdapterListener mOrderListAdapterListener;
    protected GroupedCompanyListAdapterListener mAnomalyListAdapterListener;
    protected ScanFragmentListener mFragmentListener;
    private Context mContext;

    private Toolbar mToolbar;
    private TextView mViewTitle;
    private TextView mTotalIdentifiedView;
    private TextView mTotalFoundView;
    protected LinearLayout mGroupedListLayout;
    protected LinearLayout mOrderListLayout;
    protected LinearLayout mAnomalyLayout;
    protected ListView mGroupedList;
    protected ListView mOrderList;
    protected ListView mAnomalyList;
    private Button mBtnAnomalyList;
    private Button mBtnValidateContent;
    private Button mBtnCancelContent;
    private Button mBtnClear;
    private EditText mContainerID;
    private TextView mContainerHint;
    private LinearLayout mContainerLayout;
    private TextView mContainerProduct;
    private TextView mContainerSize;
    protected OrderCompanyListAdapter mOrderListAdapter;
    protected GroupedCompanyListAdapter mGroupedListAdapter;
    protected GroupedCompanyListAdapter mAnomalyListAdapter;

    /**
     * The identified total is rebuilt from zero on each recount as the sum of item-list sizes
     * across one grouped map, while the found total is whatever updateCounter last received.
     */
    private int mTotalIdentifiedValue;
    private int mTotalFoundValue;
    /**
     * These maps are replaced by reference in the update methods, and the adapters are handed the
     * same map instances rather than copies made here.
     */
    private HashMap<TripleKey, Integer> mSessionValuesOrderList;
    private HashMap<String, Object> mSessionValuesList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesList;
    private HashMap<String, Object> mSessionValuesAnomalyList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesAnomalyList;

    private boolean mWithOrderList = false;
    /**
     * True while the grouped or order list is showing and false while the anomaly list is; it
     * decides which grouped map updateCounter sums.
     */
    private boolean mIsOnMainList = false;

    public void AddContainerFragment() {

    }

    /**
     * Packs page, title and the order flag into the arguments Bundle under the keys someInt,
     * someTitle and withOrderList, which the framework keeps when it recreates the fragment.
     */
    public static AddContainerFragment newInstance(int page, String title, boolean withOrderList ) {

        System.out.println("############ ADD CONTAINER NEW INSTANCE, order bool : " + withOrderList);

        AddContainerFragment addContainerFragment = new AddContainerFragment();
        Bundle args = new Bundle();

        args.putInt("someInt", page);
        args.putString("someTitle", title);
        args.putBoolean("withOrderList", withOrderList);

        addContainerFragment.setArguments(args);
        return addContainerFragment;
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("########### CREATING FRAGMENT");
        // The application context, not the host activity, is what each adapter below receives.
        mContext = App.getContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        System.out.println("########   CREATING VIEW FOR ADD CONTAINER FRAGMENT");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.content_add_container,
                                         container,
                                         false);

        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_main);

        mContainerLayout = (LinearLayout) rootView.findViewById(R.id.fragment_add_container_content);
        mContainerHint = (TextView) rootView.findViewById(R.id.container_hint);
        mContainerID = (EditText) rootView.findViewById(R.id.container_id);
        mContainerProduct = (TextView) rootView.findViewById(R.id.container_product);
        mContainerSize = (TextView) rootView.findViewById(R.id.container_size);

        mGroupedList = (ListView) rootView.findViewById(R.id.grouped_list);
        mOrderList = (ListView) rootView.findViewById(R.id.order_list);
        mAnomalyList = (ListView) rootView.findViewById(R.id.anomaly_list);

        mGroupedListLayout = (LinearLayout) rootView.findViewById(R.id.grouped_content_list_layout);
        mOrderListLayout = (LinearLayout) rootView.findViewById(R.id.order_content_list_layout);
        mAnomalyLayout = (LinearLayout) rootView.findViewById(R.id.anomaly_content_list_layout);
        mBtnAnomalyList = (Button) rootView.findViewById(R.id.btn_content_anomaly_list);
        mBtnValidateContent = (Button) rootView.findViewById(R.id.btn_validate_content);
        mBtnCancelContent = (Button) rootView.findViewById(R.id.btn_cancel_content);
        mBtnClear = (Button) rootView.findViewById(R.id.btn_clear_content);
        mTotalIdentifiedView = (TextView) rootView.findViewById(R.id.content_total_identified);
        mTotalFoundView = (TextView) rootView.findViewById(R.id.content_total_found);

        mViewTitle = (TextView) rootView.findViewById(R.id.view_title);

        // New empty maps are created on every view creation, so the size checks below never hit
        // null, and any order map passed to updateOrderAdapter before this point is replaced; with
        // them empty, the layout choice at the end always lands on the grouped list.
        mSessionValuesOrderList = new HashMap<>();
        mSessionValuesList = new HashMap<>();
        mSessionGroupValuesList = new HashMap<>();
        mSessionValuesAnomalyList = new HashMap<>();
        mSessionGroupValuesAnomalyList = new HashMap<>();

        mTotalFoundValue = 0;
        mTotalIdentifiedValue = 0;

        // set listeners
        mBtnAnomalyList.setOnClickListener(view -> {
            // The button is a toggle: from the main list it opens the anomaly list, otherwise it
            // returns to the main list, and each side recounts identified items from the grouped
            // map of the list it switches to.
            if (mIsOnMainList) {

                getActivity().runOnUiThread(() -> {
                    mTotalFoundView.setText(String.format("%d",mTotalFoundValue));

                    mTotalIdentifiedValue = 0;

                    for (Map.Entry<TripleKey, GroupItem> entryGroup : mSessionGroupValuesAnomalyList.entrySet()) {
                        // Adds up the items of every group, so two groups holding 3 and 4 items
                        // give an identified total of 7.
                        mTotalIdentifiedValue += entryGroup.getValue().getItemsList().size();
                    }

                    mTotalIdentifiedView.setText(String.format("%d",mTotalIdentifiedValue));
                });

                mIsOnMainList = false;

                mViewTitle.setText(R.string.btn_anomaly_list);
                mViewTitle.setTextColor(getResources().getColor(R.color.purple));
                mGroupedListLayout.setVisibility(View.GONE);
                mOrderListLayout.setVisibility(View.GONE);
                mAnomalyLayout.setVisibility(View.VISIBLE);
            } else {
                getActivity().runOnUiThread(() -> {
                    mTotalFoundView.setText(String.format("%d",mTotalFoundValue));

                    mTotalIdentifiedValue = 0;

                    for (Map.Entry<TripleKey, GroupItem> entryGroup : mSessionGroupValuesList.entrySet()) {
                        mTotalIdentifiedValue += entryGroup.getValue().getItemsList().size();
                    }

                    mTotalIdentifiedView.setText(String.format("%d",mTotalIdentifiedValue));
                });

                mIsOnMainList = true;

                mViewTitle.setText(R.string.btn_product_list);
                mViewTitle.setTextColor(getResources().getColor(R.color.night));

                // On returning to the main list the order list is chosen as soon as one order
                // entry exists; otherwise the grouped list is shown.
                if (mSessionValuesOrderList.size() > 0) {
                    mGroupedListLayout.setVisibility(View.GONE);
                    mOrderListLayout.setVisibility(View.VISIBLE);
                    mAnomalyLayout.setVisibility(View.GONE);
                } else {
                    mGroupedListLayout.setVisibility(View.VISIBLE);
                    mOrderListLayout.setVisibility(View.GONE);
                    mAnomalyLayout.setVisibility(View.GONE);
                }
            }
        });
        mBtnClear.setOnClickListener(view -> {
            // One clear request goes to the host for each visible layout, tagged with that
            // layout's type string.
            if (mGroupedListLayout.getVisibility() == View.VISIBLE) {
                mFragmentListener.OnButtonClearGroupItemsClick("GROUP_TYPE");
            }
            if (mOrderListLayout.getVisibility() == View.VISIBLE) {
                mFragmentListener.OnButtonClearGroupItemsClick("ORDER_TYPE");
            }
            if (mAnomalyLayout.getVisibility() == View.VISIBLE) {
                mFragmentListener.OnButtonClearGroupItemsClick("ANOMALY_TYPE");
            }
        });

        // Validate and cancel are forwarded unchanged, so the host listener decides what each
        // does.
        mBtnValidateContent.setOnClickListener(view -> mAddContainerFragmentListener.OnButtonValidateContentClick());

        mBtnCancelContent.setOnClickListener(view -> mAddContainerFragmentListener.OnButtonCancelContentClick());

        // Both branches mark the main list as showing; only the choice between order and grouped
        // layout differs.
        if (mSessionValuesOrderList.size() > 0) {
            mIsOnMainList = true;

            mGroupedListLayout.setVisibility(View.GONE);
            mOrderListLayout.setVisibility(View.VISIBLE);
        } else {
            mIsOnMainList = true;

            mGroupedListLayout.setVisibility(View.VISIBLE);
            mOrderListLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /** Shows either the order list or the grouped list. */
    public void changeDisplayMode(boolean withOrderList) {

        // Toggles the ListViews themselves, not their enclosing layouts, so the layout checks in
        // the clear button and in updateOrderAdapter do not see this change.
        if (withOrderList) {
            mGroupedList.setVisibility(View.GONE);
            mOrderList.setVisibility(View.VISIBLE);
        } else {
            mGroupedList.setVisibility(View.VISIBLE);
            mOrderList.setVisibility(View.GONE);
        }
    }

    public void updateOrderAdapter(HashMap<TripleKey, Integer> sessionOrderValuesList) {
        // Stored even when the fragment is not attached, so showMainList and the anomaly toggle
        // later see the new order entries.
        mSessionValuesOrderList = sessionOrderValuesList;

        // Views and the adapter are touched only while the fragment is attached to its activity.
        if (isAdded()) {
            // create adapter
            mOrderListAdapter = new OrderCompanyListAdapter(mContext,
                                                            mSessionValuesList,
                                                            mSessionGroupValuesList,
                                                            mSessionValuesOrderList,
                                                            mOrderListAdapterListener);

            if (mSessionValuesOrderList.size() > 0) {
                int totalNeeded = 0;

                for (Map.Entry<TripleKey, Integer> entry : mSessionValuesOrderList.entrySet()) {
                    totalNeeded += entry.getValue();
                }
            }

            // The switch to the order list only happens on the main list and with at least one
            // order entry. If the anomaly list is showing, it stays in place.
            if (mIsOnMainList && mSessionValuesOrderList.size() > 0
                    && mGroupedListLayout.getVisibility() == View.VISIBLE) {
                mGroupedListLayout.setVisibility(View.GONE);
                mOrderListLayout.setVisibility(View.VISIBLE);
            }

            // assign layout
            mOrderList.setAdapter(mOrderListAdapter);
            // The adapter is built over the flat map, the grouped map and the order map together,
            // using the listener held at this moment.
            mOrderListAdapter.notifyDataSetChanged();
        }
    }

    /** Updates TextView views containing container values. */
    public void updateContainerValues(Container container) {
        // Needs onCreateView to have run, since the three text fields are assigned there.
        mContainerID.setText(container.getCode());

        mContainerProduct.setText(container.getProductName());

        mContainerSize.setText(container.getSizeName());
    }

    /** Used to populate the grouped list of items associated with the container. */
    public void updateContentValues(HashMap<String, Object> sessionValues, HashMap<TripleKey, GroupItem> groupValues) {
        mSessionValuesList = sessionValues;
        mSessionGroupValuesList = groupValues;

        if (mGroupedListLayout.getVisibility() == View.VISIBLE) {
            mTotalIdentifiedView.setText( String.format("%d",groupValues.size()) );
        }

        // Shows the identified total from the last recount; that total is not recomputed here, so
        // it changes only when updateCounter or the anomaly toggle runs.
        mTotalIdentifiedView.setText( String.format("%d",mTotalIdentifiedValue) );

        // create adapter
        mGroupedListAdapter = new GroupedCompanyListAdapter(mContext,
                                                            "GROUP_TYPE",
                                                            mSessionValuesList,
                                                            mSessionGroupValuesList,
                                                            mGroupedCompanyListAdapterListener);
        // assign layout
        mGroupedList.setAdapter(mGroupedListAdapter);
        // A new grouped adapter is built on each call, so the list always reflects the maps just
        // passed in.
        mGroupedListAdapter.notifyDataSetChanged();
    }

    /** Used to populate the anomaly list. */
    public void updateAnomalyAdapter(HashMap<String, Object> sessionValuesAnomalyList,
                                     HashMap<TripleKey, GroupItem> sessionGroupValuesAnomalyList) {
        mSessionValuesAnomalyList = sessionValuesAnomalyList;
        mSessionGroupValuesAnomalyList = sessionGroupValuesAnomalyList;

        // Checks the list view rather than isAdded, so the maps are kept even when the view does
        // not exist yet.
        if (mAnomalyList != null) {
            // create adapter
            mAnomalyListAdapter = new GroupedCompanyListAdapter(mContext,
                                                                "ANOMALY_TYPE",
                                                                mSessionValuesAnomalyList,
                                                                mSessionGroupValuesAnomalyList,
                                                                mAnomalyListAdapterListener);
            // assign layout
            mAnomalyList.setAdapter(mAnomalyListAdapter);
            // The label counts entries in the flat anomaly map, for example "Anomaly (3)" for
            // three entries.
            mBtnAnomalyList.setText("Anomaly (" + sessionValuesAnomalyList.size() + ")");

            if( mAnomalyLayout.getVisibility() == View.VISIBLE ) {
                // Here the counter shows the size of the flat anomaly map, whereas updateCounter
                // sums item-list sizes across the grouped anomaly map.
                mTotalIdentifiedView.setText(
                        String.format("%d", sessionValuesAnomalyList.size() ));
            }

            mAnomalyListAdapter.notifyDataSetChanged();
        }
    }

    // refreshes the found and identified counters
    public void updateCounter(int totalScanned) {
        mTotalFoundValue = totalScanned;

        // getActivity() is called without a check, so this needs the fragment to be attached to an
        // activity.
        getActivity().runOnUiThread(() -> {
            mTotalFoundView.setText(String.format("%d",mTotalFoundValue));

            mTotalIdentifiedValue = 0;

            // This recounts from the grouped map of the list that is showing.
            for (Map.Entry<TripleKey, GroupItem> entryGroup : (mIsOnMainList ? mSessionGroupValuesList : mSessionGroupValuesAnomalyList).entrySet()) {
                // For example, with the anomaly list showing and one anomaly group holding 2
                // items, the identified counter becomes 2.
                mTotalIdentifiedValue += entryGroup.getValue().getItemsList().size();
            }

            mTotalIdentifiedView.setText(String.format("%d",mTotalIdentifiedValue));
        });
    }

    /**
     * Returns to the main list without a click, choosing the order list over the grouped list the
     * same way the toggle does, relabels the anomaly button and rebuilds the grouped adapter;
     * unlike the toggle it does not recount the identified total.
     */
    public void showMainList() {
        mIsOnMainList = true;

        mViewTitle.setText(R.string.btn_product_list);
        mViewTitle.setTextColor(getResources().getColor(R.color.night));
        // Reads the flat anomaly map, so this needs that field to be non-null; onCreateView and
        // updateAnomalyAdapter are what set it here.
        mBtnAnomalyList.setText("Anomaly (" + mSessionValuesAnomalyList.size() + ")");
        mAnomalyLayout.setVisibility(View.GONE);

        if (mSessionValuesOrderList.size() > 0) {
            mOrderListLayout.setVisibility(View.VISIBLE);
            mGroupedListLayout.setVisibility(View.GONE);
            mAnomalyLayout.setVisibility(View.GONE);
        } else {
            mOrderListLayout.setVisibility(View.GONE);
            mGroupedListLayout.setVisibility(View.VISIBLE);
            mAnomalyLayout.setVisibility(View.GONE);
        }

        // create adapter
        mGroupedListAdapter = new GroupedCompanyListAdapter(mContext,
                                                            "GROUP_TYPE",
                                                            mSessionValuesList,
                                                            mSessionGroupValuesList,
                                                            mGroupedCompanyListAdapterListener);
        // assign layout
        mGroupedList.setAdapter(mGroupedListAdapter);
        mGroupedListAdapter.notifyDataSetChanged();
    }

    public boolean isOnMainList() {
        return mIsOnMainList;
    }

    /**
     * Each adapter receives the listener held when it is built, so listeners set here reach only
     * adapters created after this call.
     */
    public void setListeners(AddContainerFragmentListener listener,
                             GroupedCompanyListAdapterListener groupedCompanyListAdapterListener,
                             GroupedCompanyListAdapterListener orderListAdapterListener,
                             GroupedCompanyListAdapterListener anomalyListAdapterListener,
                             ScanFragmentListener fragmentListener
                             ) {
        this.mAddContainerFragmentListener = listener;
        this.mGroupedCompanyListAdapterListener = groupedCompanyListAdapterListener;
        this.mOrderListAdapterListener = orderListAdapterListener;
        this.mAnomalyListAdapterListener = anomalyListAdapterListener;
        this.mFragmentListener = fragmentListener;
    }
}

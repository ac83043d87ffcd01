/*
 * Shows details for one looked-up code in one of three layouts, item, container or zone, with the
 * code echoed in a shared text field. The host picks the layout with toggleView, using ITEM_VIEW,
 * CONTAINER_VIEW or ZONE_VIEW, and then calls the matching updateValues overload to fill it. For a
 * container it also fills a content list whose click callbacks do nothing. The edit button is
 * visible only in the container layout and forwards to the listener given to setListeners.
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
import evlalix.idinstock.Listeners.GroupedCompanyListAdapterListener;
import evlalix.idinstock.Listeners.SelectFragmentsListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.Zone;
import evlalix.idinstock.utility.adapters.GroupedCompanyListAdapter;

import java.util.HashMap;

/**
 * Fragment for Identify tabs.
 */
public class IdentifyFragment
    extends Fragment {

    private static final String TAG = "IdentifyFragment";

    /**
     * Null until setListeners runs, so the edit button needs that call first.
     */
    private SelectFragmentsListener mSelectFragmentsListener;
    private GroupedCompanyListAdapterListener mContainerListAdapterListener;
    private Context mContext;

    private Toolbar mToolbar;

    private EditText mTarget;
    private TextView mProductValue;
    private TextView mSizeValue;
    private TextView mCompanyValue;
    private TextView mZoneValue;
    private TextView mDestinationValue;
    private TextView mContainerProductValue;
    private TextView mContainerSizeValue;
    private TextView mContainerCompanyValue;
    private TextView mContainerZoneValue;
    private TextView mContainerDestinationValue;
    private TextView mZoneNameValue;
    private TextView mSiteValue;
    private TextView mZoneCompanyValue;

    private ListView mContainerContent;
    private Button mButtonEditContent;

    private String mTargetToIdentify;

    private LinearLayout mItemLayout;
    private LinearLayout mContainerLayout;
    private LinearLayout mZoneLayout;

    private HashMap<String, Item> mSessionValuesList;

    private GroupedCompanyListAdapter mContainerLayoutAdapter;

    public void IdentifyFragment() { }

    /**
     * Stores page and title in the arguments Bundle under someInt and someTitle, which the
     * framework keeps when it recreates the fragment.
     */
    public static IdentifyFragment newInstance(int page, String title) {
        IdentifyFragment identifyFragment = new IdentifyFragment();
        Bundle args = new Bundle();

        args.putInt("someInt", page);
        args.putString("someTitle", title);

        identifyFragment.setArguments(args);
        return identifyFragment;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored( savedInstanceState );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // The application context is what the content-list adapter later receives.
        mContext = App.getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.content_identify,
                                         container,
                                         false);

        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_main);

        mItemLayout = (LinearLayout) rootView.findViewById(R.id.identify_item_layout);
        mContainerLayout = (LinearLayout) rootView.findViewById(R.id.identify_container_layout);
        mZoneLayout = (LinearLayout) rootView.findViewById(R.id.identify_zone_layout);

        mTarget = (EditText) rootView.findViewById(R.id.locate_with_context_target);

        mProductValue = (TextView) rootView.findViewById(R.id.identify_model_value);
        mSizeValue = (TextView) rootView.findViewById(R.id.identify_size_value);
        mCompanyValue = (TextView) rootView.findViewById(R.id.identify_company_value);
        mZoneValue = (TextView) rootView.findViewById(R.id.identify_current_zone_value);
        mDestinationValue = (TextView) rootView.findViewById(R.id.identify_destination_zone_value);

        mZoneNameValue = (TextView) rootView.findViewById(R.id.identify_zone_name_value);
        mSiteValue = (TextView) rootView.findViewById(R.id.identify_site_name_value);
        mZoneCompanyValue = (TextView) rootView.findViewById(R.id.identify_company_name_value);

        mContainerProductValue = (TextView) rootView.findViewById(R.id.identify_container_model_value);
        mContainerSizeValue = (TextView) rootView.findViewById(R.id.identify_container_size_value);
        mContainerCompanyValue = (TextView) rootView.findViewById(R.id.identify_container_company_value);
        mContainerZoneValue = (TextView) rootView.findViewById(R.id.identify_container_current_zone_value);
        mContainerDestinationValue = (TextView) rootView.findViewById(R.id.identify_container_destination_zone_value);

        mContainerContent = (ListView) rootView.findViewById(R.id.missing_list);

        mButtonEditContent = (Button) rootView.findViewById(R.id.button_identify_edit);

        // Forwards to OnConfirmClick without arguments, so the host must already know which
        // container is shown.
        mButtonEditContent.setOnClickListener(view -> mSelectFragmentsListener.OnConfirmClick());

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

    /**
     * Toggles visibility of views according to the type of object the user is trying to identify.
     */
    public void toggleView(String viewType) {
        // Does nothing while the fragment is detached, and a type string matching no case leaves
        // every visibility as it was.
        if (isAdded()) {
            switch (viewType) {
                case "ITEM_VIEW":
                    mItemLayout.setVisibility( View.VISIBLE );
                    mContainerLayout.setVisibility( View.GONE );
                    mZoneLayout.setVisibility( View.GONE );
                    // The edit button is hidden for items and zones and shown only in the
                    // container case.
                    mButtonEditContent.setVisibility( View.GONE );
                    break;
                case "CONTAINER_VIEW":
                    mItemLayout.setVisibility( View.GONE );
                    mContainerLayout.setVisibility( View.VISIBLE );
                    mZoneLayout.setVisibility( View.GONE );
                    mButtonEditContent.setVisibility( View.VISIBLE );
                    break;
                case "ZONE_VIEW":
                    mItemLayout.setVisibility( View.GONE );
                    mContainerLayout.setVisibility( View.GONE );
                    mZoneLayout.setVisibility( View.VISIBLE );
                    mButtonEditContent.setVisibility( View.GONE );
                    break;
            }
        }
    }

    /**
     * Populate the TextView objects associated with the "ITEM_VIEW".
     * @param   item      item to display
     */
    public void updateValues(Item item) {
        // Unlike toggleView there is no isAdded check, so this needs onCreateView to have run.
        mTarget.setText(item.getCode());

        mProductValue.setText(item.getProductName());
        mSizeValue.setText(item.getSizeName());
        mCompanyValue.setText(item.getCompanyName());
        mZoneValue.setText(item.getCurrentZone());
        mDestinationValue.setText(item.getDestinationZone());
    }

    /**
     * Populate the TextView objects associated with the "CONTAINER_VIEW" and populate any necessary collections
     * of data associated with the container.
     * @param   container           container to display
     */
    public void updateValues(Container container, HashMap<String, Item> values, HashMap<TripleKey, GroupItem> groupValues) {
        // The container overload writes the same shared code field as the item overload but fills
        // its own set of container text views.
        mTarget.setText(container.getCode());

        mContainerProductValue.setText(container.getProductName());
        mContainerSizeValue.setText(container.getSizeName());
        mContainerCompanyValue.setText(container.getCompanyName());
        mContainerZoneValue.setText(container.getCurrentZone());
        mContainerDestinationValue.setText(container.getDestinationZone());

        // A new listener is made on each call, and all three callbacks are empty, so taps, long
        // taps and remove taps on the content list do nothing.
        mContainerListAdapterListener = new GroupedCompanyListAdapterListener() {
            @Override
            public void OnClick(TripleKey groupItemKey) { }

            @Override
            public void OnRemoveIconClick(TripleKey groupItemKey) { }

            @Override
            public void OnLongClick(TripleKey groupItemKey) { }
        };

        // HashMap.clone makes a shallow copy, so the adapter gets its own map instance while the
        // Item objects and groupValues stay shared with the caller.
        HashMap<String, Object> clonedValues = (HashMap<String, Object>) values.clone();

        // Built with the type string MISSING_TYPE, whereas the add-container screen builds the
        // same adapter class with GROUP_TYPE and ANOMALY_TYPE.
        mContainerLayoutAdapter = new GroupedCompanyListAdapter( mContext,
                                                                 "MISSING_TYPE",
                                                                 clonedValues,
                                                                 groupValues,
                                                                 mContainerListAdapterListener );

        mContainerContent.setAdapter( mContainerLayoutAdapter );

        // A fresh adapter is set on each call, so the list shows only the content of the container
        // just passed in.
        mContainerLayoutAdapter.notifyDataSetChanged();
    }

    /**
     * Populate the TextView objects associated with the "ZONE_VIEW".
     * @param   zone      zone to display
     */
    public void updateValues(Zone zone) {
        // Clears the shared code field, so a code left from an earlier item or container lookup is
        // not shown beside the zone.
        mTarget.setText("");
        mZoneNameValue.setText(zone.getName());
        mSiteValue.setText(zone.getSiteName());
        mZoneCompanyValue.setText(zone.getCompanyName());
    }

    public void setListeners(SelectFragmentsListener listener) {
        this.mSelectFragmentsListener = listener;
    }
}

/*
 * Shows the items of one group in a list so the user can pick one as the locate target, and shows
 * a signal strength percentage with an animated bar. newInstance packs page, title and group into
 * the arguments that onCreate unpacks. onCreateView builds the views, keys the group's items by
 * code into mSessionValuesList and builds a LocateListAdapter from that map. Tapping a row sets or
 * clears the target and reports it through the LocateListAdapterListener, while updateListAdapter
 * swaps in a new map and rebuilds the list on the UI thread. setListeners belongs before
 * onCreateView: the adapter gets the listener stored at that moment, and row taps call it
 * directly.
 */
package evlalix.idinstock.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.APIListener;
import evlalix.idinstock.Listeners.EBRfidEventListener;
import evlalix.idinstock.Listeners.LocateListAdapterListener;
import evlalix.idinstock.Listeners.LocateTagListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.TraceTagController;
import evlalix.idinstock.utility.adapters.CustomBaseAdapter;
import evlalix.idinstock.utility.adapters.LocateListAdapter;
import evlalix.idinstock.utility.adapters.LocateTagAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class LocateGroupFragment extends Fragment implements EBRfidEventListener {

    /**
     * Used only as the starting capacity of mSessionValuesList, so the map can still hold more
     * entries than this.
     */
    public static final short MAX_TAGS_PER_LIST = 700;
    //Fragment page number
    private int mPage;

    private String mTitle;

    private GroupItem mSessionGroupToLocate;

    private boolean mLaunchedFromLongClick = false;

    private TextView mTargetToLocate;
    private static final String TAG = "LocateTagFragment";

    private ListView mProductsListView;
    private CustomBaseAdapter mProductsListAdapter;
    private PopupWindow mProductsListPopupWindow;
    private HashMap<String, String> mProductsList;
    private ArrayAdapter<String> mProductSpinnerAdapter;
    private String mProductKey = null;
    private String mProductValue = null;
    private HashMap<String, String> mSizesList;
    private ArrayAdapter<String> mSizeSpinnerAdapter;

    //items of the group to locate, keyed by their code
    private HashMap<String, Item> mSessionValuesList;

    private TextView mSignalIntensity;
    private TextView mMatchText;
    private TextView mScanText;
    private Button mBtnStartStopLocate;
    private Button mBtnClearLocateList;
    private Button mBtnProductsList;
    private static String sSelectedEpc;
    private String mSizeKey = null;
    private String mSizeValue = null;
    private String mTargetTag = null;
    private String mTargetKey = null;
    private String mTargetValue = "";
    private TraceTagController mTraceController;
    private int mMatchValue;
    private int mScanValue;

    private ProgressDialog mConnectingDialog;
    private ProgressDialog mDisconnectingDialog;
    private ProgressDialog mStartingDialog;

    private ListView mLocateList;
    private LinearLayout mLocateParamsLayout;
    private LinearLayout mLocateListLayout;
    private LocateListAdapter mLocateListAdapter;
    private LocateTagAdapter mLocateTagAdapter;
    /**
     * These static flags are shared by every instance of the fragment, not kept per page.
     */
    private static boolean sDetailedList = false;
    private static boolean sShouldBeep;

    private static boolean mIsConnected = false;
    private static boolean isLocatingTarget = false;
    private static boolean mIsInventoryStarted = false;


    /**
     * Index of the checked row in the list, or -1 when no target is selected.
     */
    private int sListPosition = -1;
    private SharedPreferences loginPrefs;
    private APIListener mAPIListener;
    private LocateListAdapterListener mLocateListAdapterListener;
    private LocateTagListener mLocateTagListener;
    private Context mContext;
    private ToneGenerator mTg;
    private Thread mBeeper;
    private ProgressBar mProgressBar;
    private SharedPreferences mPrefs;
    private ArrayList<String> mMissingTags;
    private ArrayList<String> mNewTags;
    private int mLastVal = 0;
    private int rssiValue = 1;
    private ProgressBar mSignalStrengthProgressBar;
    private ObjectAnimator animation = null;
    private Activity mParentActivity;

    /**
     * The argument keys written here must match the ones onCreate reads back; the group travels as
     * a Parcelable.
     */
    public static LocateGroupFragment newInstance(int page, String title, GroupItem _groupItem) {
        LocateGroupFragment locateGroupFragment = new LocateGroupFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        args.putParcelable("groupItem",_groupItem);
        locateGroupFragment.setArguments(args);
        return locateGroupFragment;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);


    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt("someInt", 0);

        mTitle = getArguments().getString("someTitle");

        mSessionGroupToLocate=getArguments().getParcelable("groupItem");
        // Application context is a placeholder until onCreateView replaces it with the fragment's
        // own context.
        mContext = App.getContext();

        mSessionValuesList = new HashMap<String, Item>(MAX_TAGS_PER_LIST);

        mNewTags = new ArrayList<>();
        mMissingTags = new ArrayList<>();

        //reset locate progress indicator
        mScanValue = 0;


        mScanValue = 0;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_locate_with_context, container, false);

        mContext = getContext();
        mTargetToLocate = (TextView) rootView.findViewById(R.id.locate_with_context_target);
        mSignalIntensity = (TextView) rootView.findViewById(R.id.signal_intensity);
        mBtnClearLocateList = (Button) rootView.findViewById(R.id.btn_clear_locate);

        mLocateList = (ListView) rootView.findViewById(R.id.locate_list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.locate_progress_bar);
        mSignalStrengthProgressBar = (ProgressBar) rootView.findViewById(R.id.signal_strength_progress_bar);

        mLocateParamsLayout = (LinearLayout) rootView.findViewById(R.id.locate_params_container);
        mLocateListLayout = (LinearLayout) rootView.findViewById(R.id.locate_with_context_list_container);

        //DONT LET THE RESOURCE OVERCOME THIS PROPERTY
        mLocateListLayout.setVisibility(View.VISIBLE);

        mTargetToLocate.setVisibility(View.VISIBLE);
        mTargetToLocate.setEnabled(false);
        mTargetToLocate.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mTargetToLocate.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mTargetToLocate.setSelected(false);

        // The AllCaps filter is appended to the existing filters rather than replacing them, so
        // typed "abc" becomes "ABC" while any limits from the layout still apply.
        InputFilter[] editFilters = mTargetToLocate.getFilters();
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
        newFilters[editFilters.length] = new InputFilter.AllCaps();
        mTargetToLocate.setFilters(newFilters);

        // On Done the typed text is stored in mTargetValue and the keyboard is hidden; returning
        // false lets the default Done handling continue.
        mTargetToLocate.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mTargetToLocate.clearFocus();
                mTargetValue = "" + mTargetToLocate.getText();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTargetToLocate.getWindowToken(), 0);
            }
            return false;
        });
        mProductsListView = new ListView(mContext);

        // LETS CREATE THE PROGRESS WINDOW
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

        mTargetTag = null;

        mSignalStrengthProgressBar.setProgress(0);

        // Tapping a new row selects its code as the target. Tapping the selected row again clears
        // the selection, reports a blank code to the listener and shows "no target".
        mLocateList.setOnItemClickListener((parent, view, position, id) -> {
            // Example: with no selection, tapping row 2 selects it; tapping row 3 then switches
            // straight to row 3, and tapping row 3 again takes the else branch and clears it.
            if (position != sListPosition) {
                sListPosition = position;
                mTargetKey = mLocateListAdapter.getItem(position).getCode();
                updateTargetText(mTargetKey);
                mLocateListAdapterListener.OnTargetSelected(mTargetKey);
            } else {
                sListPosition = -1;
                mLocateListAdapterListener.OnTargetSelected("");
                updateTargetText("no target");
                // Setting the adapter again after clearing choices redraws the rows so no row
                // stays highlighted.
                mLocateList.setItemChecked(-1, true);
                mLocateList.clearChoices();
                mLocateList.setAdapter(mLocateListAdapter);
                mLocateListAdapter.notifyDataSetChanged();
            }
        });
        // With no group in the arguments no adapter is created and the list stays empty.
        if(mSessionGroupToLocate!=null){
            ArrayList<Object> itemsToArray=mSessionGroupToLocate.getItemsList();

            for(int i=0;i<itemsToArray.size();i++){

                // Items are keyed by code, so items with codes A, B, A leave two entries and the
                // later A replaces the earlier one.
                Item item=(Item) itemsToArray.get(i);
                if (item instanceof Item) {
                    mSessionValuesList.put(item.getCode(), item);
                }
                if (item instanceof Container) {
                    mSessionValuesList.put(((Container) item).getCode(), item);
                }

            }

                // The adapter receives an array snapshot of the map's values in HashMap iteration
                // order, not in the group's order; later map changes need updateListAdapter to
                // show up.
                mLocateListAdapter = new LocateListAdapter(mContext, mSessionValuesList.values().toArray(new Item[0]),
                        mLocateListAdapterListener);



            mLocateList.setAdapter(mLocateListAdapter);
            mLocateListAdapter.notifyDataSetChanged();
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Expects a value already scaled to 0–100 for the bar; 42 is shown as "42%".
     */
    public void showProgressBar(final int scaledRssi) {


                mSignalStrengthProgressBar.setProgress(scaledRssi);
                String percentToString = scaledRssi + "%";
                mSignalIntensity.setText(percentToString);


                // If an animation is already running, the bar restarts from the value it has
                // reached so far. Example: stopped at 30 on its way to 60, a new reading of 80
                // animates 30 to 80 instead of jumping.
                if (animation != null) {
                    mLastVal = (int) animation.getAnimatedValue();
                    animation.cancel();
                } else {
                    // The first call animates from mLastVal, which starts at 0, and the animator
                    // is then reused for every later reading.
                    animation = ObjectAnimator.ofInt(mSignalStrengthProgressBar, "progress", mLastVal, scaledRssi);
                    animation.setInterpolator(new LinearInterpolator());
                }


                animation.setIntValues(mLastVal, scaledRssi);
                animation.start();
            }







    /**
     * The reader event callbacks of EBRfidEventListener are left empty here, so events delivered
     * through this interface change nothing on screen.
     */
    @Override
    public void updateView(final String type, final Object data) {

    }

    @Override
    public void updateViewWithRssi(HashMap<String, Integer> eventData) {

    }

    public void updateListAdapter(final HashMap<String, Item> sessionValuesList) {

            // The map is replaced on the calling thread right away; when the fragment has no
            // activity, the list is not rebuilt until a later call.
            mSessionValuesList = sessionValuesList;
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                // The adapter array and the indexOf lookup below both come from the same map, so a
                // row index found in one matches the row in the other.
                mLocateListAdapter = new LocateListAdapter(mContext, mSessionValuesList.values().toArray(new Item[0]),
                        mLocateListAdapterListener);

                // sListPosition is an index: it follows the target's row into the new array, and
                // a removed target leaves no row selected.
                if (sListPosition != -1) sListPosition = new ArrayList<>(mSessionValuesList.values()).indexOf(mSessionValuesList.get(mTargetKey));
                if (sListPosition != -1) mLocateList.setItemChecked(sListPosition, true);
                mLocateList.setAdapter(mLocateListAdapter);
                mLocateListAdapter.notifyDataSetChanged();
            });
        }

        }



    @Override
    public void updateMapView(HashMap<String, Item> eventData) {

    }

    @Override
    public void updateSingleView(String eventData) {

    }

    @Override
    public void changeControlsAbility(boolean shouldBeEnabled) {

    }

    @Override
    public void onConnectReaderStarted() {

    }

    @Override
    public void onConnectReaderEnded(boolean success) {

    }

    @Override
    public void onDisconnectReaderStarted() {

    }

    @Override
    public void onDisconnectReaderEnded(boolean success) {

    }

    @Override
    public void showProgressDialog(String title, String message) {

    }

    @Override
    public void locateTag(int rssi) {

    }

    @Override
    public void startDeviceRequest() {

    }

    /**
     * Called with a target code or with the text "no target" when the selection is cleared.
     */
    public void updateTargetText(String _targetText) {
        mTargetToLocate.setText(_targetText);
    }

    /**
     * Both listeners are only stored; the adapter listener must be set before onCreateView builds
     * the adapter and before any row is tapped.
     */
    public void setListeners(LocateListAdapterListener _locateListadapterListener, LocateTagListener _locateTagListener) {

        mLocateListAdapterListener = _locateListadapterListener;
        mLocateTagListener = _locateTagListener;

    }
}

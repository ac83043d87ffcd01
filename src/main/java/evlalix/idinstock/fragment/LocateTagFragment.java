package evlalix.idinstock.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.APIListener;
import evlalix.idinstock.Listeners.EBRfidEventListener;
import evlalix.idinstock.Listeners.LocateListAdapterListener;
import evlalix.idinstock.Listeners.LocateTagListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.TraceTagController;
import evlalix.idinstock.utility.adapters.CustomBaseAdapter;
import evlalix.idinstock.utility.adapters.LocateSubPager;
import evlalix.idinstock.utility.adapters.LocateTagAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Locate screen. It hosts a two-page sub-pager (filters on page 0, results on page 1), shows the
 * target and the signal strength, and receives reader events as an EBRfidEventListener. Several of
 * those callbacks are empty here.
 */
public class LocateTagFragment extends Fragment implements EBRfidEventListener {
    private static final String TAG = "LocateTagFragment";
    private boolean mLaunchedFromLongClick = false;
    // Views
    private Context mContext;
    private TraceTagController mTraceController;
    private Toolbar mToolbar;
    private Spinner mProductSpinner, mSizeSpinner;
    private HashMap<String, String> mProductsList, mSizesList;
    private String mProductKey = null;
    private String mProductValue = null;
    private String mSizeKey = null;
    private String mSizeValue = null;
    private String mTargetTag = null;
    private String mTargetKey = null;
    private String mTargetValue = "";
    private ListView mInventoryList;
    private ListView mProductsListView;
    // Sub-pager in the locate page
    private FragmentPagerAdapter adapterViewPager;
    // ViewPager object
    private ViewPager vpPager;
    private int mMatchValue;
    private int mScanValue;
    private TextView mTargetToLocate;
    private TextView mSignalIntensity;
    private ObjectAnimator animation = null;
    private ToneGenerator mTg;
    private ProgressBar mSignalStrengthProgressBar;
    private KeyListener mInsertTextKeyListener;
    private ImageButton mBtnInsertTarget;
    private ProgressBar mProgressBar;
    private LinearLayout mLocateGroupLayout, mLocateListLayout;
    private Thread mBeeper;
    private PopupWindow mProductsListPopupWindow;
    private CustomBaseAdapter mProductsListAdapter;
    private Button mBtnClearLocateList;
    private ListView mDetailedList;
    private LocateTagAdapter mLocateTagAdapter;

    /**
     * List containing the tags that are added to the list at runtime while the proccess is running.
     * The List is a HashMap that contains all the details information about the new tag that has been add.
     * The ArrayList is used in order to keep an entire list of all the new tags in an ArrayList.
     */
    private HashMap<String, Item> mSessionValuesList;
    private ArrayList<String> mNewTags;

    /**
     * The list that contains the tags that got missing.
     */
    private ArrayList<String> mMissingTags;

    private APIListener mAPIListener;
    private LocateTagListener mLocateTagListener;
    private LocateListAdapterListener mLocateListAdapterListener;
    private TextView mScanText, mMatchText;

    private SelectFiltersToLocateFragment selectFiltersToLocateFragment;
    private ResultsToLocateFragment resultsToLocateFragment;
    private String mTitle;
    private int mPage;
    // True if we have also launched the inventory command
    private static boolean mIsInventoryStarted = false;
    // Max tags in the grouped list in locate fragment.
    public static final short MAX_TAGS_PER_LIST = 700;
    //True when the detailed list is currently shown otherwise false
    private static boolean sDetailedList = false;
    private static boolean mIsConnected = false;
    /**
     * These flags are static, so they are shared by every instance and survive the fragment being
     * recreated.
     */
    private static boolean isLocatingTarget = false;
    private static String sSelectedEpc;
    private int mLastVal = 0;
    // flag to check permission to beep.
    private static boolean sShouldBeep;

    private int rssiValue = 1;

    /**
     * The page and title are stored under "someInt" and "someTitle"; onCreate here does not read
     * them back.
     */
    public static LocateTagFragment newInstance(int page, String title) {
        LocateTagFragment locateTagFragment = new LocateTagFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        locateTagFragment.setArguments(args);
        return locateTagFragment;
    }

    private void fireLocateTagListener(boolean pIsLocatingTarget) {
        if (mLocateTagListener != null) {
            mLocateTagListener.onButtonStartClick(pIsLocatingTarget);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = App.getContext();

        // An initial capacity of 700 becomes a 1024-slot table, which grows once it holds more
        // than 768 entries at the default 0.75 load factor.
        mSessionValuesList = new HashMap<>(MAX_TAGS_PER_LIST);
        mNewTags = new ArrayList<>();
        mMissingTags = new ArrayList<>();
        mProductsList = new HashMap<>();
        mSizesList = new HashMap<>();
        mScanValue = 0;
    }

    // Starts or stops the locate associated with the tag provided.
    public void buttonClicked(Boolean data) {
        // Opposite value
        isLocatingTarget = !isLocatingTarget;
        // The argument is never read. Every call flips the shared flag and reports the new value
        // to the listener.
        fireLocateTagListener(isLocatingTarget);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the host attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_locate,
                container, false);
        mInventoryList = (ListView) rootView.findViewById(R.id.grouped_list);
        mTargetToLocate = (TextView) rootView.findViewById(R.id.locate_with_context_target);
        mSignalIntensity = (TextView) rootView.findViewById(R.id.signal_intensity);

        mBtnClearLocateList = (Button) rootView.findViewById(R.id.btn_clear_locate);
        mBtnInsertTarget = (ImageButton) rootView.findViewById(R.id.locate_insert_target_button);
        mDetailedList = (ListView) rootView.findViewById(R.id.detailed_list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.locate_progress_bar);
        mSignalStrengthProgressBar =
                (ProgressBar) rootView.findViewById(R.id.signal_strength_progress_bar);
        mLocateGroupLayout = (LinearLayout) rootView.findViewById(R.id.locate_params_container);
        mLocateListLayout = (LinearLayout) rootView.findViewById(R.id.locate_with_context_list_container);

        // Layout to navigate horizontally between two layout items
        // Locate layouts
        vpPager = (ViewPager) rootView.findViewById(R.id.locate_pager);

        if (mToolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            (mToolbar).setNavigationIcon(R.drawable.ic_home);
        }

        mTargetToLocate.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mTargetToLocate.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mTargetToLocate.setSelected(true);
        mTargetToLocate.setEnabled(true);
        // AllCaps is appended to the filters already on the view rather than replacing them, so
        // any filters set in the layout still apply.
        InputFilter[] editFilters = mTargetToLocate.getFilters();
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
        newFilters[editFilters.length] = new InputFilter.AllCaps();
        mTargetToLocate.setFilters(newFilters);

        // Returning false leaves the Done action unconsumed. mLocateTagListener and
        // resultsToLocateFragment must already be set when the user presses Done.
        mTargetToLocate.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!mTargetValue.contentEquals(mTargetToLocate.getText())) {
                    mTargetToLocate.clearFocus();
                    // Concatenating with "" turns the CharSequence into a String.
                    mTargetValue = "" + mTargetToLocate.getText();
                    mLocateTagListener.onEditTextDoneClick(mTargetValue);
                    resultsToLocateFragment.updateList(mSessionValuesList);
                    // Close keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTargetToLocate.getWindowToken(), 0);
                }
                // With empty input the target is reset to "" and the listener is still notified.
                if (mTargetToLocate.getText().length() == 0) {
                    mTargetToLocate.clearFocus();
                    mTargetValue = "";
                    mLocateTagListener.onEditTextDoneClick(mTargetValue);
                    resultsToLocateFragment.updateList(mSessionValuesList);
                    // Close keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTargetToLocate.getWindowToken(), 0);
                }
            }
            return false;
        });

        mProductsListView = new ListView(mContext);
        mTargetTag = null;

        // The session map is cleared in place and the results page starts a new, empty list. The
        // listener gets the blank code of a deselection, so the cleared target is no longer
        // traced. Beeping also stops until a new target is selected.
        mBtnClearLocateList.setOnClickListener(view -> {
            // Reset the target and the session list
            mTargetTag = null;
            mSessionValuesList.clear();
            resultsToLocateFragment.clearList();
            resultsToLocateFragment.updateList(mSessionValuesList);
            mLocateListAdapterListener.OnTargetSelected("");
            mTargetToLocate.setText("No target selected");
            sShouldBeep = false;
        });
        mBtnInsertTarget.setVisibility(View.GONE);

        mSignalStrengthProgressBar.setProgress(0);

        // Setup sub-pager on locate fragment
        adapterViewPager = new LocateSubPager(getFragmentManager());
        // Set up and initialize the viewPager with the adapter
        vpPager.setAdapter(adapterViewPager);

        // Setup two fragments to create to create the layouts
        selectFiltersToLocateFragment =
                (SelectFiltersToLocateFragment) adapterViewPager.getItem(0);
        resultsToLocateFragment =
                (ResultsToLocateFragment) adapterViewPager.getItem(1);
        // Update products list in the selection page
        selectFiltersToLocateFragment.setProductsListValues(mProductsList);

        // Choose inventory command depending on if we are looking for a tag or not
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /**
             * Called when the scroll state changes. Useful for discovering when the user
             * begins dragging, when the pager is automatically settling to the current page,
             * or when it is fully stopped/idle.
             *
             * @param state The new scroll state.
             * @see ViewPager#SCROLL_STATE_IDLE
             * @see ViewPager#SCROLL_STATE_DRAGGING
             * @see ViewPager#SCROLL_STATE_SETTLING
             */
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            /**
             * This method will be invoked when the current page is scrolled, either as part
             * of a programmatically initiated smooth scroll or a user initiated touch scroll.
             *
             * @param position             Position index of the first page currently being displayed.
             *                             Page position+1 will be visible if positionOffset is nonzero.
             * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
             * @param positionOffsetPixels Value in pixels indicating the offset from position.
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            /**
             * This method will be invoked when a new page becomes selected. Animation is not
             * necessarily complete.
             *
             * @param position Position index of the new selected page.
             */
            @Override
            public void onPageSelected(int position) {
                // Allow or forbid reading/locating tags depending on the page that the user is currently viewing
                if (position == 0) {
                    // Only page 0 changes the read type; selecting page 1 leaves it as it was.
                    Reader.setReadType("NONE");
                }
            }
        });

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Beeping is switched off whenever the fragment is paused, so it never continues while the
        // screen is hidden.
        sShouldBeep = false;
    }


    /**
     * Shows the status of the current signal strength through a progress bar
     *
     * @param scaledRssi RSSI value between 0% and 100%
     */
    public void showProgressBar(int scaledRssi) {
        mSignalStrengthProgressBar.setProgress(scaledRssi);
        String percentToString = Integer.toString(scaledRssi) + "%";
        mSignalIntensity.setText(percentToString);
        // A running animation is cancelled at its current value, and the next one starts from
        // there. For example, if the bar is at 40 when a reading of 70 arrives, it animates 40 to
        // 70 rather than jumping. On the first call mLastVal is 0, so the bar animates from 0.
        if (animation != null) {
            mLastVal = (int) animation.getAnimatedValue();
            animation.cancel();
        } else {
            animation = ObjectAnimator.ofInt(mSignalStrengthProgressBar,
                    "progress", mLastVal, scaledRssi);
            animation.setInterpolator(new LinearInterpolator());
        }
        // This sets the range on both the reused animator and the one just created.
        animation.setIntValues(mLastVal, scaledRssi);
        animation.start();
    }


    @Override
    public void updateView(String type, final Object data) {
        // Posting to the UI thread means views are touched only on the main thread. getActivity()
        // must be non-null, so the fragment has to be attached.
        getActivity().runOnUiThread(() -> {
            switch (type) {
                // Only "UI" events are handled; other types are ignored.
                case "UI":
                    Boolean isTriggerDown = (Boolean) data;
                    buttonClicked(isTriggerDown);
                    break;
            }
        });
    }


    @Override
    public void locateTag(int data) {
    }


    public void updateAdapter(HashMap<String, Item> sessionValues) {
        // The caller's map replaces the local one by reference, and the same map is forwarded to
        // the results page.
        mSessionValuesList = sessionValues;
        resultsToLocateFragment.updateList(sessionValues);
    }

    public void clearResults() {
        resultsToLocateFragment.clearList();
    }


    public void updateTargetText(String targetKey) {
        mTargetToLocate.setText(targetKey);
    }


    /**
     * Method used when someone would like to select a target to locate from the Select page
     *
     * @param code The tag that has been selected as target
     */
    public void selectTargetToLocate(String code) {
        mTargetToLocate.setText(code);
        // Picking a target enables beeping; the clear button and onPause disable it again.
        sShouldBeep = true;
    }


    public void startBeep() {
    }


    public void lockWindow(boolean lock) {
        if (lock) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Call this only after onCreateView, because the two sub-fragments are assigned there.
     */
    public void setListeners(LocateTagListener locateTagListener, LocateListAdapterListener locateListAdapterListener) {
        mLocateTagListener = locateTagListener;
        mLocateListAdapterListener = locateListAdapterListener;
        selectFiltersToLocateFragment.setListeners(mLocateTagListener);
        resultsToLocateFragment.setListeners(mLocateListAdapterListener);
    }


    /**
     * Only this fragment's references are cleared; the sub-fragments keep the listeners passed to
     * them.
     */
    public void removeListeners() {
        this.mLocateTagListener = null;
        this.mLocateListAdapterListener = null;
    }


    @Override
    public void updateMapView(HashMap<String, Item> eventData) {
    }

    @Override
    public void updateSingleView(String data) {
    }

    @Override
    public void changeControlsAbility(boolean enableControls) {
    }

    @Override
    public void updateViewWithRssi(HashMap<String, Integer> eventData) {
    }


    public void setProductsListValues(HashMap<String, String> productsValues) {
        mProductsList = productsValues;
        // The value may arrive before the view exists. It is kept in mProductsList and pushed to
        // the filters page in onCreateView.
        if (selectFiltersToLocateFragment != null) {
            selectFiltersToLocateFragment.setProductsListValues(mProductsList);
        }
    }


    public void setSizesListValues(HashMap<String, String> sizesValues) {
        mSizesList = sizesValues;
        System.out.println("####### SIZES LIST LENGTH : " + mSizesList.size());
        if (selectFiltersToLocateFragment != null) {
            selectFiltersToLocateFragment.setSizesListValues(mSizesList);
        }
    }


    /**
     * Set the product value first. While mProductValue is null the second line of the text reads
     * "null", e.g. "<ABC>\nnull".
     */
    public void setTargetKey(String targetKey) {
        if (this.mTargetToLocate != null)
            this.mTargetToLocate.setText("<" + targetKey + ">" + "\n" + mProductValue);
        // The key becomes both the traced tag and the stored target key.
        this.mTargetTag = targetKey;
        mTargetKey = targetKey;
    }


    public String getTargetKey() {
        return mTargetKey;
    }


    public void setTargetValue(String targetValue) {
        // Each of the value setters marks the fragment as launched from a long click.
        mTargetValue = targetValue;
        mLaunchedFromLongClick = true;
    }

    public String getTargetValue() {
        return mTargetValue;
    }

    public void setProductKey(String productKey) {
        mProductKey = productKey;
    }

    public String getProductKey() {
        return mProductKey;
    }


    public void setProductValue(String productValue) {
        mProductValue = productValue;
        mLaunchedFromLongClick = true;
    }


    public String getProductValue() {
        return mProductValue;
    }


    public void setSizeKey(String sizeKey) {
        mSizeKey = sizeKey;
    }


    public String getSizeKey() {
        return mSizeKey;
    }


    public void setSizeValue(String sizeValue) {
        mSizeValue = sizeValue;
        mLaunchedFromLongClick = true;
    }


    public String getSizeValue() {
        return mSizeValue;
    }

    @Override
    public void startDeviceRequest() {
    }


    /**
     * Set the tag to trace
     *
     * @param code
     */
    public void setTargetTag(String code) {
        this.mTargetTag = code;
    }


    public String getLocatingTag() {
        return mTargetTag;
    }


    public void goToResultPage() {
        // Switches only when not already on the results page.
        if (this.vpPager.getCurrentItem() != 1)
            this.vpPager.setCurrentItem(1);
    }


    @Override
    public void onConnectReaderStarted() {

    }


    @Override
    public void onConnectReaderEnded(boolean connected) {

    }


    @Override
    public void onDisconnectReaderStarted() {

    }


    @Override
    public void onDisconnectReaderEnded(boolean disconnected) {

    }


    @Override
    public void showProgressDialog(String title, String message) {

    }
}

/*
 * Shows a map of zones in a list, with an optional search box and an optional "next" button, all
 * switched on by the flags passed to newInstance. The first zone map given to
 * updateZonesListAdapter or updateAdapter becomes the master list. Typing in the search box
 * filters that master list by case-insensitive name substring into a second map and rebuilds the
 * adapter from it. Each adapter is built with the selection listener current at that moment, so
 * setListeners should run before zones arrive. The next button calls the separate listener stored
 * by enableNextButton.
 */
package evlalix.idinstock.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.SelectFragmentsListener;
import evlalix.idinstock.R;
import evlalix.idinstock.activity.SuperEBActivity;
import evlalix.idinstock.utility.Zone;
import evlalix.idinstock.utility.adapters.ScanZoneTagAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanZoneTagFragment extends Fragment {

    private boolean mEnableButton;
    private String mNextButtonTitle;
    private String mToken;
    private String mZoneKey = null;
    private String mZoneValue = null;

    private ListView mZonesListView;
    /**
     * Master list: set by the first update call and left unchanged by later calls, so filtering
     * always starts from the full set.
     */
    private HashMap<String, Zone> mZonesList;
    /**
     * Holds the search result. It is refilled on each keystroke and passed to updateAdapter.
     */
    private HashMap<String, Zone> mFilteredZonesList;
    private EditText mSearchEditText;
    private String[] mScannedZone;
    private Context mContext;
    /**
     * Lower-cased search text, compared with lower-cased zone names.
     */
    private String mSearchFilter = "";
    private int mZonePosition;
    private boolean mSearchFieldEnabled;
    private boolean mShowZonesList;

    private static final String TAG = "ScanZoneTagFragment";

    private int mPage;
    private String mTitle;
    private Button mNextButton;

    private ScanZoneTagAdapter mZonesListAdapter;
    private ArrayList<SuperEBActivity> listeners;
    private Object LockListeners = new Object();
    private SharedPreferences loginPrefs;

    private SelectFragmentsListener mSelectZoneInListListener;
    private SelectFragmentsListener mNextButtonListener;

    public ScanZoneTagFragment() {
    }

    /**
     * The boolean flags and the button title are read back in onCreate. The fragment must be built
     * here, because onCreate reads getArguments() without a null check.
     */
    public static ScanZoneTagFragment newInstance(int page, String title, boolean showZonesList, boolean enableSearchField, boolean enableNextButton, String nextButtonTitle) {
        ScanZoneTagFragment fragmentFirst = new ScanZoneTagFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        args.putBoolean("showZonesList", showZonesList);
        args.putBoolean("enableSearchField", enableSearchField);
        args.putBoolean("enableNextButton", enableNextButton);
        args.putString("nextButtonTitle", nextButtonTitle);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt("someInt", 0);
        mTitle = getArguments().getString("someTitle");
        mShowZonesList = getArguments().getBoolean("showZonesList");
        mSearchFieldEnabled = getArguments().getBoolean("enableSearchField");
        mEnableButton = getArguments().getBoolean("enableNextButton");
        mNextButtonTitle = getArguments().getString("nextButtonTitle");

        loginPrefs = ((App) App.getApplication()).getReaderPrefs();
        // The token is read only when the preferences already contain one.
        if (loginPrefs.contains("token")) {
            //get the token from the SharedPrefs
            mToken = loginPrefs.getString("token", "DEFAULT");
        }
        mContext = App.getContext();
        mFilteredZonesList = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan_zone_tag, container, false);

        mZonesListView = (ListView) rootView.findViewById(R.id.scan_zone_tag_list);
        mSearchEditText = (EditText) rootView.findViewById(R.id.search_zone_edit_text);
        mNextButton = (Button) rootView.findViewById(R.id.scan_zone_tag_button);
        if (mShowZonesList) {
            // The search watcher is installed only when the list is shown and search is enabled.
            if (mSearchFieldEnabled) {
                // Starts from an empty filtered map each time the view is created.
                mFilteredZonesList = new HashMap<>();
                mSearchEditText.setVisibility(View.VISIBLE);
                mSearchEditText.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Keystrokes are ignored until a zone list has arrived.
                        if (mZonesList != null) {
                            mSearchFilter = s.toString().toLowerCase();
                            if (mSearchFilter.isEmpty()) {
                                mFilteredZonesList = (HashMap<String, Zone>) mZonesList.clone();
                            } else {
                                mFilteredZonesList.clear();
                                for (HashMap.Entry<String, Zone> tempZone : mZonesList.entrySet()) {
                                    // Example: the filter "ab" matches a zone named "Zone AB1"
                                    // because both sides are lower-cased.
                                    if (tempZone.getValue().getName().toLowerCase().contains(mSearchFilter)) {

                                        mFilteredZonesList.put(tempZone.getKey(), tempZone.getValue());

                                    }
                                }
                            }
                            // mZonesList is already set here, so updateAdapter only swaps the
                            // displayed data.
                            updateAdapter(mFilteredZonesList);

                        }
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });

                // An instance of the inner class, tied to this fragment so it can use mContext.
                View.OnFocusChangeListener ofcListener = this.new CustomChangeListener();
                mSearchEditText.setOnFocusChangeListener(ofcListener);
            }
        }

        // When zones arrived before this view was created, they are shown at once.
        if (mZonesList != null) {
            mZonesListAdapter = new ScanZoneTagAdapter(mContext, mZonesList, mSelectZoneInListListener);
            mZonesListView.setAdapter(mZonesListAdapter);
            mZonesListAdapter.notifyDataSetChanged();
        }

        if (mEnableButton) {
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setOnClickListener(v -> {
                // enableNextButton must have been called before the button is tapped.
                mNextButtonListener.OnConfirmClick();
            });

            // A String switch throws NullPointerException on null, so nextButtonTitle must be
            // non-null whenever the button is enabled. Any unrecognised title gets the "container"
            // label.
            switch (mNextButtonTitle) {
                case "container": {
                    mNextButton.setText("Container preparation");
                    break;
                }
                case "delivery": {
                    mNextButton.setText("Delivery express");
                    break;
                }
                default: {
                    mNextButton.setText("Container preparation");
                    break;
                }
            }
        } else {
            mNextButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    public class CustomChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the search field is handled: the soft keyboard is hidden when it loses focus.
            switch (v.getId()) {
                case R.id.search_zone_edit_text:
                    if (!hasFocus) {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    break;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Redraws only when a selection listener is set and the list is shown, and then also greys the
     * list background. The view must already exist, since mZonesListView is used without a null
     * check.
     */
    public void updateZonesListAdapter(HashMap<String, Zone> zonesList) {

        if (mZonesList == null) {
            mZonesList = zonesList;
        }
        if ((mSelectZoneInListListener != null) && (mShowZonesList)) {
            mZonesListView.setBackgroundColor(getResources().getColor(R.color.gray));
            mZonesListAdapter = new ScanZoneTagAdapter(mContext, zonesList, mSelectZoneInListListener);
            mZonesListView.setAdapter(mZonesListAdapter);
            mZonesListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike updateZonesListAdapter, this ignores mShowZonesList and the listener, and it does
     * nothing before the view exists.
     */
    public void updateAdapter(HashMap<String, Zone> zonesList) {
        if (mZonesList == null) {
            mZonesList = zonesList;
        }
        if (mZonesListView != null) {
            mZonesListAdapter = new ScanZoneTagAdapter(mContext, zonesList, mSelectZoneInListListener);
            mZonesListView.setAdapter(mZonesListAdapter);
            mZonesListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores only the click listener; whether the button is visible comes from the newInstance
     * flags.
     */
    public void enableNextButton(SelectFragmentsListener selectFragmentsListener) {

        this.mNextButtonListener = selectFragmentsListener;
    }

    public void setListeners(SelectFragmentsListener selectZoneInListListener) {

        this.mSelectZoneInListListener = selectZoneInListListener;
    }
}

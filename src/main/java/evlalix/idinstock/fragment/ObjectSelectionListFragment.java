/*
 * Shows a list of key/value pairs and lets the user pick at most one, reporting each pick or
 * un-pick to a SelectFragmentsListener along with a business-model string from the arguments. The
 * first map handed to updateAdapter is kept as the master list, while later calls only change what
 * is shown. With the search field on, typing narrows the shown rows to those whose value contains
 * the text, ignoring case. Confirm buttons stay disabled while a required choice is missing.
 * resetList drops the master list and any current choice, so a new list can be loaded.
 */
package evlalix.idinstock.fragment;

import android.content.Context;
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
import evlalix.idinstock.utility.adapters.CustomBaseAdapter;

import java.util.HashMap;

/**
 * Fragment showing a selectable list of objects, with an optional search field.
 */
public class ObjectSelectionListFragment extends Fragment {
    public static final String TAG = "ObjectSelectionListFragment";
    public CustomBaseAdapter mObjectsListAdapter;
    Context mContext;
    private SelectFragmentsListener mObjectSelectionListListener;
    private ListView mObjectsListView;
    private Button mBtnConfirm, mBtnOptionalConfirm;
    /**
     * Master list: set by the first updateAdapter call after creation or after resetList, and
     * never changed by filtering.
     */
    private HashMap<String, String> mObjectList;
    /**
     * Shown subset when searching; it is created only when the search field is enabled.
     */
    private HashMap<String, String> mFilteredObjectList;
    private EditText mSearchEditText;
    private String mModel, mObjectKey, mObjectValue;
    private boolean mAlternateChoice = false, mSearchFieldEnabled = false, mRequired = true;
    private String mSearchFilter = "";
    /**
     * Index of the selected row, or -1 when nothing is selected; a tap on this same index
     * deselects.
     */
    private int mObjectPosition = -1;

    /**
     * Hides the soft keyboard attached to the window that holds the given view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static ObjectSelectionListFragment newInstance(int page, String title, String model, boolean alternateChoice, boolean enableSearchField, boolean required) {
        ObjectSelectionListFragment objectSelectionListFragment = new ObjectSelectionListFragment();
        Bundle args = new Bundle();
        args.putString("businessModel", model);
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        args.putBoolean("alternateChoice", alternateChoice);
        args.putBoolean("enableSearchField", enableSearchField);
        args.putBoolean("required", required);
        objectSelectionListFragment.setArguments(args);
        return objectSelectionListFragment;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments come from newInstance; page and title are stored there but not read here.
        mAlternateChoice = getArguments().getBoolean("alternateChoice");
        mModel = getArguments().getString("businessModel");
        mSearchFieldEnabled = getArguments().getBoolean("enableSearchField");
        mRequired = getArguments().getBoolean("required");

        mContext = App.getContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_select_list,
                container, false);

        mObjectsListView = (ListView) rootView.findViewById(R.id.selection_list);

        mBtnConfirm = (Button) rootView.findViewById(R.id.btn_confirm_selection);
        mBtnOptionalConfirm = (Button) rootView.findViewById(R.id.btn_alternate_confirm);

        // Without a required choice, both buttons can be pressed before any row is picked.
        mBtnConfirm.setEnabled(!mRequired);
        mBtnOptionalConfirm.setEnabled(!mRequired);

        mObjectsListView.setOnItemClickListener((adapterView, view, i, l) -> {

            // A tap on a new row selects it and takes its key and value from the adapter. A second
            // tap on the same row clears the choice, and the buttons are disabled again only when
            // a choice is required.
            if (mObjectPosition != i) {
                mObjectPosition = i;
                mBtnConfirm.setEnabled(true);
                mBtnOptionalConfirm.setEnabled(true);
                mObjectKey = mObjectsListAdapter.getItem(i).getKey();
                mObjectValue = mObjectsListAdapter.getItem(i).getValue();
            } else {
                mObjectPosition = -1;
                if (mRequired) {
                    mBtnConfirm.setEnabled(false);
                    mBtnOptionalConfirm.setEnabled(false);
                }
                mObjectKey = null;
                mObjectValue = null;
                mObjectsListView.clearChoices();
            }
            // Change color of selected position
            mObjectsListAdapter.notifyDataSetChanged();
            // The listener is called without a null check, so setListeners must run before any row
            // can be tapped. It receives the search field when one is enabled, otherwise the list
            // view.
            mObjectSelectionListListener.OnItemClick(mModel, mObjectKey, mObjectValue, mSearchFieldEnabled ? mSearchEditText : mObjectsListView);
        });

        // In alternate mode the main button is relabelled and the second button is shown, giving
        // two ways to confirm.
        if (mAlternateChoice) {
            mBtnOptionalConfirm.setVisibility(View.VISIBLE);
            mBtnConfirm.setText("Alternate");
        } else {
            mBtnOptionalConfirm.setVisibility(View.GONE);
            mBtnConfirm.setText(getResources().getString(R.string.btn_confirm));
        }

        mBtnConfirm.setOnClickListener(view ->
                mObjectSelectionListListener.OnConfirmClick()
        );

        mBtnOptionalConfirm.setOnClickListener(view ->
                mObjectSelectionListListener.OnAlternateConfirmClick()
        );

        if (mSearchFieldEnabled) {
            mFilteredObjectList = new HashMap<>();
            this.mSearchEditText = (EditText) rootView.findViewById(R.id.search_edit_text);
            this.mSearchEditText.setVisibility(View.VISIBLE);
            this.mSearchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Text typed before any list arrives is ignored here; applyFilter can re-run
                    // the same filtering later.
                    if (mObjectList != null) {
                        mSearchFilter = mSearchEditText.getText().toString().toLowerCase();
                        if (mSearchFilter.isEmpty()) {
                            // A copy is used so that the clear() on the next non-empty filter
                            // empties only the filtered map and not the master list.
                            mFilteredObjectList = (HashMap<String, String>) mObjectList.clone();
                        } else {
                            mFilteredObjectList.clear();
                            for (String key : mObjectList.keySet()) {
                                // Matching checks values, not keys, in lower case. For example,
                                // the values "Red Shirt" and "Blue Jeans" with typed text "SHI"
                                // give the filter "shi", which keeps only "Red Shirt".
                                if (mObjectList.get(key).toLowerCase().contains(mSearchFilter)) {
                                    mFilteredObjectList.put(key, mObjectList.get(key));
                                }
                            }
                        }
                        updateAdapter(mFilteredObjectList);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        // If a list arrived before the view existed, the adapter is built now. A choice kept from
        // an earlier view is checked again at its stored position and its buttons are re-enabled.
        if (mObjectList != null) {
            mObjectsListAdapter = new CustomBaseAdapter(mObjectList, mObjectsListView);
            if (mObjectKey != null) {
                mObjectsListView.setItemChecked(mObjectPosition, true);
                mBtnConfirm.setEnabled(true);
                mBtnOptionalConfirm.setEnabled(true);
            }
            mObjectsListView.setAdapter(mObjectsListAdapter);
            mObjectsListAdapter.notifyDataSetChanged();
        }
        // Return rootView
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
     * Repeats the text-watcher filtering on demand. It reads the search field and the filtered
     * map, which onCreateView creates only when search is enabled.
     */
    public void applyFilter() {
        if (mObjectList != null) {
            mSearchFilter = mSearchEditText.getText().toString().toLowerCase();
            if (mSearchFilter.isEmpty()) {
                mFilteredObjectList = (HashMap<String, String>) mObjectList.clone();
            } else {
                mFilteredObjectList.clear();
                for (String key : mObjectList.keySet()) {
                    if (mObjectList.get(key).toLowerCase().contains(mSearchFilter)) {
                        mFilteredObjectList.put(key, mObjectList.get(key));
                    }
                }
            }
            updateAdapter(mFilteredObjectList);
        }
    }

    /**
     * Updates the objects list on screen
     *
     * @param objectList HashMap<String, String> containing the objects to show
     */
    public void updateAdapter(HashMap<String, String> objectList) {
        // Only the first list becomes the master list, so filtered subsets passed in later never
        // replace it. For example, after updateAdapter(A) and a search that shows two rows,
        // mObjectList is still A.
        if (mObjectList == null) {
            mObjectList = objectList;
        }

        // Before the view exists, the list is only stored; onCreateView builds the adapter from it
        // later.
        if (mObjectsListView != null) {
            if (mObjectsListAdapter != null) {
                mObjectsListAdapter.setList(objectList);
                mObjectsListAdapter.notifyDataSetChanged();
            } else {
                mObjectsListAdapter = new CustomBaseAdapter(objectList, mObjectsListView);
                mObjectsListView.setAdapter(mObjectsListAdapter);
            }
        }
    }

    /**
     * Sets Listeners for interaction with ObjectSelectionListFragment
     *
     * @param objectSelectionListListener FragmentsListener object for interaction with parent activity and Fragments
     */
    public void setListeners(SelectFragmentsListener objectSelectionListListener) {
        this.mObjectSelectionListListener = objectSelectionListListener;
    }


    /**
     * Resets the objects list so new values can be fetched, with none selected
     */
    public void resetList() {
        mObjectList = null;
        // The choice made in the old list goes too, as a tap on it would drop it, so the listener
        // hears of it.
        if (mObjectKey != null) {
            // Clicking the stored position again takes the deselect branch of the item listener.
            // That branch clears the key, value and position and, when a choice is required,
            // disables the buttons.
            mObjectsListView.performItemClick(null, mObjectPosition, 0);
        }
    }

}

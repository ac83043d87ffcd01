/*
 * Drives two chained autocomplete fields, product then size, and reports each choice to a
 * LocateTagListener. Picking a product clears and enables the size field; picking a size reports
 * it. Refocusing a filled field clears it, and clearing the product also clears and disables the
 * size. setProductsListValues and setSizesListValues fill the suggestions from a map's values and
 * need the view to exist, since they use the fields without a null check.
 */
package evlalix.idinstock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import evlalix.idinstock.Listeners.LocateTagListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.InstantAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectFiltersToLocateFragment extends Fragment {

    private HashMap<String, String> mSizesList;
    private HashMap<String, String> mProductsList;
    private HashMap<String, String> mFilteredZoneList;
    private LocateTagListener mLocateTagListener;

    private ArrayAdapter mProductSpinnerAdapter;
    private ArrayAdapter mSizeSpinnerAdapter;
    private InstantAutoCompleteTextView mProductAutoCompleteTextView;
    private InstantAutoCompleteTextView mSizeAutoCompleteTextView;
    private TextView mSearchEditText;
    private String mProductValue = null;
    private String mSizeValue = null;
    private String mSearchFilter;


    public SelectFiltersToLocateFragment() {
    }

    public static SelectFiltersToLocateFragment newInstance(int page, String title) {
        SelectFiltersToLocateFragment fragmentFirst = new SelectFiltersToLocateFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSizesList = new HashMap<>();
        mProductsList = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_locate_filters, container, false);

        mProductAutoCompleteTextView = (InstantAutoCompleteTextView) rootView.findViewById(R.id.autoCompleteTextView1);
        mSizeAutoCompleteTextView = (InstantAutoCompleteTextView) rootView.findViewById(R.id.autoCompleteTextView2);
        mFilteredZoneList = new HashMap<>();
        mSearchEditText = (TextView) rootView.findViewById(R.id.searchField);
        // The search field from this layout is always hidden here.
        mSearchEditText.setVisibility(View.GONE);

        // Example: with product "Shirt" and size "M" chosen, focusing the product field again
        // empties both, nulls both values and disables size until a new product is picked.
        mProductAutoCompleteTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (mProductAutoCompleteTextView.getText().length() > 0){
                    mProductAutoCompleteTextView.setText("");
                    mSizeAutoCompleteTextView.setText("");
                    mProductValue = null;
                    mSizeValue = null;
                    mSizeAutoCompleteTextView.setEnabled(false);
                }
            }
        });

        mProductAutoCompleteTextView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // hides the soft keyboard when the "done" button is clicked
                mProductAutoCompleteTextView.clearFocus();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mProductAutoCompleteTextView.getWindowToken(), 0);
            }
            // Returning false leaves the editor action to the default handling as well.
            return false;
        });

        mProductAutoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            // The chosen value is the displayed string, meaning a map value rather than its key.
            mProductValue = (String) parent.getAdapter().getItem(position);
            // Puts the cursor at the start so the beginning of a long name stays visible.
            mProductAutoCompleteTextView.setSelection(0);
            mProductAutoCompleteTextView.clearFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mProductAutoCompleteTextView.getWindowToken(), 0);
            // Any earlier size text is cleared because a new product has been chosen.
            mSizeAutoCompleteTextView.setText("");
            mSizeAutoCompleteTextView.setEnabled(true);
            // setListeners must have been called before a suggestion is picked.
            mLocateTagListener.onProductSelected(mProductValue);
        });

        mSizeAutoCompleteTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Refocusing a filled size field clears only the size and leaves the product as it
                // was.
                if (mSizeAutoCompleteTextView.getText().length() > 0){
                    mSizeAutoCompleteTextView.setText("");
                    mSizeValue = null;
                }
            }
        });

        mSizeAutoCompleteTextView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // hides the soft keyboard when the "done" button is clicked
                mSizeAutoCompleteTextView.clearFocus();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSizeAutoCompleteTextView.getWindowToken(), 0);
            }
            return false;
        });

        mSizeAutoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            mSizeValue = (String) parent.getAdapter().getItem(position);
            mSizeAutoCompleteTextView.setSelection(0);
            mSizeAutoCompleteTextView.clearFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSizeAutoCompleteTextView.getWindowToken(), 0);
            // The listener is called on every size pick, including a pick of the same size again.
            mLocateTagListener.onSizeSelected(mSizeValue);
        });


        return rootView;
    }


    public void setProductsListValues(HashMap<String, String> productsValues) {
        mProductsList = productsValues;

        ArrayList<String> productsList = new ArrayList<String>();
        // The suggestions begin with a blank entry, followed by the map's values in HashMap
        // iteration order, which is not sorted.
        productsList.add("");
        productsList.addAll(productsValues.values());
        for ( String current : productsList ) {

        }
        // The map is stored even when no activity is attached, but the suggestions are installed
        // only when one is.
        if (getActivity() != null) {
            mProductSpinnerAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, productsList);
            // A threshold of 1 shows suggestions after a single typed character.
            mProductAutoCompleteTextView.setThreshold(1);
            mProductAutoCompleteTextView.setAdapter(mProductSpinnerAdapter);
            mProductSpinnerAdapter.notifyDataSetChanged();

        }
    }

    public void setSizesListValues(HashMap<String, String> sizesValues) {
        mSizesList = sizesValues;

        ArrayList<String> sizesList = new ArrayList<String>();
        sizesList.add("");
        sizesList.addAll(sizesValues.values());
        for ( String current : sizesList ) {

        }
        if (getActivity() != null) {
            mProductSpinnerAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, sizesList);
            // Same setup as the product field: blank first entry and suggestions after one
            // character.
            mSizeAutoCompleteTextView.setThreshold(1);
            mSizeAutoCompleteTextView.setAdapter(mProductSpinnerAdapter);
            mProductSpinnerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The listener receives onProductSelected and onSizeSelected from the item-click handlers
     * above.
     */
    public void setListeners(LocateTagListener locateTagListener) {
        this.mLocateTagListener = locateTagListener;
    }

}

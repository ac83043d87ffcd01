/*
 * Shows locate readings as a single-choice list and tells a LocateListAdapterListener which tag
 * code the user picked and which item currently heads the list. updateList may be called off the
 * UI thread: it keeps codes already on screen, adding them with an RSSI of 0 when absent from the
 * new batch, sorts the merged rows and posts the adapter change to the UI thread. setListeners
 * must be called before rows are tapped or updates arrive, because both paths call the listener
 * directly. clearList drops the adapter, so the next updateList builds a fresh one from its input
 * alone.
 */
package evlalix.idinstock.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.LocateListAdapterListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.adapters.LocateListAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ResultsToLocateFragment extends Fragment {

    private Context mContext;
    private LocateListAdapter mLocateListAdapter;
    private ListView mLocateList;

    private LocateListAdapterListener mLocateListAdapterListener;
    private HashMap<String, Object> mSessionValuesList;
    /**
     * -1 means no row is selected; otherwise it holds the position of the row last tapped.
     */
    private int mListPosition = -1;
    /**
     * Code of the selected row; it stays set after a deselect, but the -1 check on mListPosition
     * still lets that same row be picked again.
     */
    private String mTargetKey;

    public ResultsToLocateFragment() {
    }

    /**
     * Page and title go into the arguments bundle; this class does not read them back.
     */
    public static ResultsToLocateFragment newInstance(int page, String title) {
        ResultsToLocateFragment fragmentFirst = new ResultsToLocateFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application context, which outlives the fragment and is later handed to the adapter.
        mContext = App.getContext();
        mSessionValuesList = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.locate_with_context_list, container, false);

        mLocateList = (ListView) rootView.findViewById(R.id.locate_list);
        mLocateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A tap toggles by code. Tap code A and the listener gets A; tap A again and the selection
        // is cleared; tap B and the listener gets B.
        mLocateList.setOnItemClickListener((parent, view, position, id) -> {
            String tappedCode = mLocateListAdapter.getItem(position).getCode();
            // Compares by code rather than by position, because updateList re-sorts the rows and a
            // tag can move to another position between taps.
            if (mListPosition == -1 || !tappedCode.equals(mTargetKey)) {
                mListPosition = position;
                mLocateList.setSelection(mListPosition);
                mTargetKey = tappedCode;
                mLocateListAdapterListener.OnTargetSelected(mTargetKey);
            } else {
                mListPosition = -1;
                // A blank code is what the listener receives when nothing is selected.
                mLocateListAdapterListener.OnTargetSelected("");
                // These steps drop the checked state and reattach the adapter so every row is
                // redrawn unchecked.
                mLocateList.setItemChecked(-1, true);
                mLocateList.clearChoices();
                mLocateList.setAdapter(mLocateListAdapter);
                mLocateListAdapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }


    /**
     * The caller's map is changed in place: vanished codes are added to it before sorting.
     */
    public void updateList(HashMap<String, Item> sessionValues) {


        // On prend la liste de l'adapter avec l'ensemble des codes d'etiquette et on verifie que chaque code
        // est contenu dans les nouvelles valeurs lues. Si un code n'est pas contenu, on le recupere de l'adapter,
        // on lui met un RSSI de 0 et on l'ajoute aux valeurs qui formeront la liste finale.

        if (mLocateListAdapter != null) {
            Item [] oldItems = mLocateListAdapter.getValues();
            for (Item c : oldItems) {
                if (!sessionValues.containsKey(c.getCode())) {
                    // A copy is changed so the Item still held by the adapter keeps its previous
                    // RSSI.
                    Item curItem = new Item(c);
                    curItem.setRssi(0);
                    sessionValues.put(curItem.getCode(), curItem);
                }
            }
        }

        if (getActivity() != null) {

            Item[] items = sessionValues.values().toArray(new Item[0]);
            // Arrays.asList is backed by items, so sorting the list also reorders items. items[0]
            // below is therefore the first row after sorting, in descending order of Item's
            // natural ordering.
            List list = Arrays.asList(items);
            Collections.sort(list);
            Collections.reverse(list);
            Item[] finalItems = (Item[]) list.toArray(new Item[0]);

            if (items.length > 0) {
                System.out.println("Batch read LOCATE SIGNAL : " + items[0].getRssi());
            }

            Item[] finalValue = finalItems;


            // The adapter and ListView are touched only on the UI thread; mLocateList must already
            // exist, so onCreateView has to have run.
            getActivity().runOnUiThread(() -> {
                if ((mLocateListAdapter == null)) {
                    mLocateListAdapter = new LocateListAdapter(mContext, finalValue, mLocateListAdapterListener);
                    mLocateList.setAdapter(mLocateListAdapter);
                } else {
                    mLocateListAdapter.setValues(finalValue);
                    mLocateListAdapter.notifyDataSetChanged();
                }
                // Reports the top row's code and RSSI after every update.
                if (mLocateListAdapter.getItem(0) != null) {
                    mLocateListAdapterListener.OnSortChanged(mLocateListAdapter.getItem(0).getCode(), mLocateListAdapter.getItem(0).getRssi());
                }
            });
        }

    }

    /**
     * Starts the list of a new search: updateList keeps no row of the previous one, nor its
     * selected position.
     */
    public void clearList() {
        mLocateListAdapter = null;
        mListPosition = -1;
    }

    public void setListeners(LocateListAdapterListener locateListAdapterListener){
        this.mLocateListAdapterListener = locateListAdapterListener;
    }

    public void removeListeners(){
        this.mLocateListAdapterListener = null;
    }

}

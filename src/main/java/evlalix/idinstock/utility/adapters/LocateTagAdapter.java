/*
 * List adapter over Item values taken from a HashMap. The values are copied into an ArrayList at
 * construction so rows can be addressed by index. Each row is inflated from a two-line layout and
 * shows an item's code and product name. A separate list of chip strings is kept alongside: it
 * grows through the add overload for string lists, skips duplicates, and getChipCode reads it by
 * index.
 */
package evlalix.idinstock.utility.adapters;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import evlalix.idinstock.R;
import evlalix.idinstock.utility.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocateTagAdapter extends BaseAdapter {
    private HashMap<String,Item> mValues;
    /**
     * Row source for getCount and getItem. Its order is the map's iteration order at construction,
     * followed by whatever add appends. setValues replaces only mValues and leaves this list as it
     * was.
     */
    private final ArrayList mValuesArray = new ArrayList();
    private ArrayList<String> mChipList;
    private Fragment mFragment;

    public LocateTagAdapter(HashMap<String,Item> values, Fragment fragment) {
        mValues = values;
        mValuesArray.addAll(mValues.values());
        mChipList = new ArrayList<>();
        mFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //convertView which we recieve is null so we have to inflate
        //make sure we register all views that are in xml
        View v = convertView;


        // Inflates only when no recycled view is offered. A recycled view is refilled below with
        // the new item's text.
        if (convertView == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(parent.getContext());
            v = vi.inflate(R.layout.textview_layout_2l1c, parent, false);
        }

        //get our object
        Object object = getItem(position);
        Item item = null;
        String chipCode = null;
        boolean isChip = false;
        // Exact class comparison, so a subclass of Item does not match here, unlike with
        // instanceof.
        if(object.getClass().equals(Item.class)) { item=  (Item) object; }

        item.getCode();
        if(item!= null && v!=null) {
            ((TextView) v.findViewById(R.id.textview_field01)).setText( item.getCode());
            // A missing product name is shown as an empty string, so a recycled row does not keep
            // the previous item's name.
            if(item.getProductName()!=null) {
                ((TextView) v.findViewById(R.id.textview_field02)).setText( item.getProductName());
            }
            else {
                ((TextView) v.findViewById(R.id.textview_field02)).setText( "");
            }
            (v.findViewById(R.id.button_suppress_01)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        if(isChip && v!=null) {
            ((TextView) v.findViewById(R.id.textview_field01)).setText( chipCode);
            ((TextView) v.findViewById(R.id.textview_field02)).setText( "");
        }
        return v;
    }

    public void add(HashMap<String,Item> addedValues) {
        // Appends the map's values without checking for items already present, so the same Item
        // can appear twice. The list shows the new rows only after notifyDataSetChanged is called.
        mValuesArray.addAll(addedValues.values());
    }

    public void add(ArrayList<String> addedValues) {
        for (String s : addedValues) {
            // The contains check keeps the chip list free of duplicates. For example, adding
            // ["A","B"] and then ["B","C"] leaves ["A","B","C"].
            if (!mChipList.contains(s)) {
                mChipList.add(s);
            }
        }
    }

    public void getItemAtPosition(int i) {

    }

    //length of the values
    public int getCount() {
        return mValuesArray.size();
    }

    @Override
    public Item getItem(int position) {
        return (Item) mValuesArray.get(position);
    }

    public String getChipCode(int position) {
        // Copies the list to an array only to index it. Positions outside the chip list throw.
        return (String) mChipList.toArray()[position];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    //return the position of the item in the list
    public int getPosition(Map.Entry item) {
        // Counts positions in mValues' own entry order, which need not match the row order of
        // mValuesArray. Returns -1 when no entry equals the given one; entries are equal only when
        // both key and value match.
        int position = 0;
        for (Map.Entry<String, Item> entry : mValues.entrySet()) {
            if (entry.equals(item)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    public HashMap getValues() {
        return mValues;
    }

    public void setValues(HashMap<String,Item> values) {
        this.mValues = values;
    }

    public Fragment getFragment() {
        return mFragment;
    }

}

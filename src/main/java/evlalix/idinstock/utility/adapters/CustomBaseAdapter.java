/*
 * Adapts a string map to a ListView. setList copies the entries into a list whose order fixes the
 * row positions, getItem and getItemId serve rows by position, and getView shows each value and
 * grays out the row that the bound ListView reports as checked.
 */
package evlalix.idinstock.utility.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import evlalix.idinstock.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One row per map entry (id -> label), showing the label. The row checked in the ListView is
 * highlighted.
 */
public class CustomBaseAdapter extends BaseAdapter {

    /**
     * Only its checked position is read, once for every getView call.
     */
    private final ListView mListView;
    /**
     * Holds immutable copies of the entries, so later changes to the source map do not show until
     * setList runs again.
     */
    private final ArrayList<Map.Entry<String, String>> mEntries = new ArrayList<>();

    public CustomBaseAdapter(HashMap<String, String> map, ListView listView) {
        mListView = listView;
        setList(map);
    }

    /**
     * Replaces the rows with a copy of the map's entries; the caller then calls
     * notifyDataSetChanged.
     */
    public void setList(HashMap<String, String> map) {
        mEntries.clear();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Row order follows the HashMap's iteration order, which is not defined and may change
            // when the map is rebuilt.
            mEntries.add(new AbstractMap.SimpleImmutableEntry<>(entry));
        }
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Map.Entry<String, String> getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id may name a different entry after setList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, and both the text and the background are set every time, so
        // no state from an earlier row stays behind.
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.textview_layout_1l1c, parent, false);
        }
        ((TextView) v.findViewById(R.id.textview_1)).setText(getItem(position).getValue());
        // getCheckedItemPosition gives INVALID_POSITION (-1) when nothing is checked; then no row
        // matches and every row stays transparent.
        v.setBackgroundColor(position == mListView.getCheckedItemPosition()
                ? parent.getResources().getColor(R.color.gray) : Color.TRANSPARENT);
        return v;
    }
}

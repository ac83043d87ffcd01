/*
 * Shows the entries of a session map as rows, each with an item code, a product-and-size line and
 * a remove icon. The constructor copies the map's keys and values into two lists, and getCount and
 * getItem read only the value list. getView binds each Item and wires the remove icon to report
 * the adapter type, the session map and the item code to the listener. setValues replaces only the
 * map used by getValues and the remove click, so the rows shown stay the ones copied at
 * construction.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evlalix.idinstock.Listeners.DetailedListAdapterListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Item;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailedCompanyListAdapter extends BaseAdapter {
    /**
     * Filled from the same map as mValuesArray. For a HashMap, the keySet and values iterate in
     * matching order.
     */
    private final ArrayList mKeysArray;
    private final ArrayList mValuesArray;
    private Context mContext;
    private HashMap<String, Object> mSessionValuesList;
    private LayoutInflater mLayoutInflater;
    private DetailedListAdapterListener mDetailedListAdapterListener;
    private String mType;

    public DetailedCompanyListAdapter(Context context, String type, HashMap<String, Object> sessionValuesList, DetailedListAdapterListener detailedListAdapterListener) {
        mContext = context;
        mKeysArray = new ArrayList();
        mValuesArray = new ArrayList();
        mType = type;
        mSessionValuesList = sessionValuesList;
        mKeysArray.addAll(sessionValuesList.keySet());
        // A snapshot: later changes to the passed map do not change the row count or the rows.
        mValuesArray.addAll(sessionValuesList.values());

        mDetailedListAdapterListener = detailedListAdapterListener;

        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mValuesArray.size();
    }

    @Override
    public Item getItem(int position) {
        // Every value must be an Item (or subclass), or this cast throws ClassCastException.
        return (Item) mValuesArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public String getType() {
        return mType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.textview_layout_2l1c, parent, false);
            holder = new ViewHolder();
            holder.code = view.findViewById(R.id.textview_field01);
            holder.productSizeName = view.findViewById(R.id.textview_field02);
            holder.suppress = view.findViewById(R.id.button_suppress_01);
            // For "MISSING_TYPE" lists the remove icon is hidden. This is set only when a view is
            // inflated, which works because the type is fixed for the adapter's lifetime.
            if (getType().equals("MISSING_TYPE"))
                holder.suppress.setVisibility(View.GONE);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Object object = getItem(position);
        Item clickedItem = null;
        // The check needs the exact Item class. For a subclass, clickedItem stays null and a
        // recycled row keeps its previous text and click handler.
        if (object.getClass().equals(Item.class)) {
            clickedItem = ((Item) object);
        }
        if (clickedItem != null && view != null) {
            // Fill holder with data
            holder.code.setText(clickedItem.getCode());
            // Only the product name is checked: product "Shirt" with a null size shows "Shirt -
            // null".
            if (clickedItem.getProductName() != null)
                holder.productSizeName.setText(clickedItem.getProductName() + " - " + clickedItem.getSizeName());
            else
                holder.productSizeName.setText("");

            Item finalClickedItem = clickedItem;
            // The listener is reattached on each bind, so a recycled row removes its current item,
            // not the one it showed before.
            holder.suppress.setOnClickListener(v -> {
                HashMap<String, Item> valuesToUpdate = (HashMap<String, Item>) mSessionValuesList.clone();
                valuesToUpdate.remove(finalClickedItem.getCode());
                // The listener gets the adapter's current session map as it is, so any removal
                // from the data must happen on the listener's side.
                mDetailedListAdapterListener.OnRemoveIconClick(mType, mSessionValuesList, finalClickedItem.getCode());
            });
        }

        return view;
    }

    /**
     * Returns the live map, not a copy, so callers' changes affect what later remove clicks pass
     * on.
     */
    public HashMap getValues() {
        return this.mSessionValuesList;
    }

    public void setValues(HashMap<String, Object> valuesList) {
        this.mSessionValuesList = valuesList;
    }

    /**
     * Caches the row's views in the view tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView code;
        TextView productSizeName;
        ImageView suppress;
    }
}

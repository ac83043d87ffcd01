package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evlalix.idinstock.Listeners.LocateListAdapterListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter over an Item array. Each row shows the code, the product and size names, and the signal
 * value. The remove icon reports the item's code to the listener.
 */
public class LocateListAdapter extends BaseAdapter {
    private Context mContext;
    private final ArrayList mKeysArray;
    private LocateListAdapterListener mLocateListAdapterListener;
    private Item[] items;
    private HashMap<String, Item> sessionValues;

    private LayoutInflater mLayoutInflater = null;

    class ViewHolder {
        TextView code;
        TextView productSizeName;
        TextView rssiSignal;
        ImageView suppress;
    }

    public Item[] getValues() {
        return items;
    }
    /**
     * This replaces the array the rows read from. Call notifyDataSetChanged afterwards so the list
     * redraws.
     */
    public void setValues(Item[] items) {
        this.items = items;
    }

    public LocateListAdapter(Context context, Item[] items, LocateListAdapterListener locateListAdapterListener) {
        mContext = context;
        mKeysArray = new ArrayList();
        mLocateListAdapterListener = locateListAdapterListener;

        this.items = items;
        mLayoutInflater  = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HashMap<String, Item> getSessionValues() {
        return sessionValues;
    }
    public void setSessionValues(HashMap<String, Item> sessionValues) {
        this.sessionValues = sessionValues;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //convertView which we recieve is null so we have to inflate
        //make sure we register all views that are in xml
        View vi = convertView;
        ViewHolder holder;

        // Rows are inflated once and keep their view lookups in a ViewHolder stored as the tag.
        // Recycled rows reuse that holder.
        if (convertView == null) {
            vi = mLayoutInflater.inflate(R.layout.textview_layout_2l1c, parent, false);
            holder = new ViewHolder();
            holder.code = (TextView) vi.findViewById(R.id.textview_field01);
            holder.productSizeName = (TextView) vi.findViewById(R.id.textview_field02);
            holder.rssiSignal = (TextView) vi.findViewById(R.id.rssi_signal);
            holder.suppress = (ImageView) vi.findViewById(R.id.button_suppress_01);

            vi.setTag(holder);
        } else {
            //if its old one that already exist we save baby a lot of cpu time
            holder = (ViewHolder) vi.getTag();
        }

        //get our object
        final Item item = getValue(position);
        if(item!= null && vi!=null) {
            holder.code.setText(item.getCode() + "");
            holder.productSizeName.setText(item.getProductName() + " - " + item.getSizeName());
            holder.rssiSignal.setVisibility(View.VISIBLE);
            holder.rssiSignal.setText(item.getRssi() + "");
            // The click listener is set again on every bind, so a recycled row reports the code of
            // the item it shows now.
            holder.suppress.setOnClickListener((View v) -> {
                //suppress item: the row goes first, so a list rebuilt from these rows leaves it out
                List<Item> rest = new ArrayList<>(Arrays.asList(items));
                rest.remove(item);
                items = rest.toArray(new Item[0]);
                mLocateListAdapterListener.OnRemoveIconClick(item.getCode());
            });
        }
        return vi;
    }

    //length of the values
    public int getCount() {
        // A null array is treated as an empty list.
        if(items == null) { return 0; }
        return items.length;
    }

    //return the object at the specified location
    public Item getItem(int position) {
        // Returns null only for an empty array. Otherwise position must be below getCount.
        if(items.length > 0){return items[position];}
        else{return null;}
    }

    /**
     * Unlike getItem, there is no empty check here. position must be below getCount.
     */
    public Item getValue(int position) {
        return items[position];
    }

    /**
     * Ids are not stable: every row reports 0.
     */
    public long getItemId(int i) {
        return 0;
    }

    //return the position of the item in the list
    public int getPosition(Map.Entry item) {
        List<Item> keys = Arrays.asList(items);
        return keys.indexOf(item.getValue());
    }

}

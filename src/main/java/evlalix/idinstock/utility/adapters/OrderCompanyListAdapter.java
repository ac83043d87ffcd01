/*
 * List adapter showing one row per ordered product, keyed by TripleKey. Each row sets the ordered
 * quantity beside the number of grouped items found for that key. The constructor copies the order
 * keys and values into parallel ArrayLists, so row i pairs mOrderKeysArray[i] with
 * mOrderValuesArray[i] in the order map's iteration order. Each row's delete icon prunes a clone
 * of the session values, may drop the order entry depending on the key, then passes the key to the
 * listener.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evlalix.idinstock.Listeners.GroupedCompanyListAdapterListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.TripleKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrderCompanyListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Parallel snapshots of mOrderValues taken in the constructor. removeOrderValue edits the map
     * only, so these lists keep their constructor-time contents.
     */
    private final ArrayList mOrderKeysArray;
    private final ArrayList mOrderValuesArray;
    /**
     * Snapshots of the grouped map in its own iteration order, which need not line up with the
     * order rows. For that reason getGroupSize looks groups up by key and not by position.
     */
    private final ArrayList mGroupedKeysArray;
    private final ArrayList mGroupedValuesArray;
    private GroupedCompanyListAdapterListener mGroupedListAdapterListener;

    /**
     * Session contents held by string key; the delete handler tests its values for Item and
     * Container. The handler works on a shallow clone instead of on this map.
     */
    private HashMap<String,Object> mSessionValuesList;
    private HashMap<TripleKey,GroupItem> mGroupedValues;
    private HashMap<TripleKey,Integer> mOrderValues;

    private LayoutInflater mLayoutInflater = null;

    class ViewHolder {
        TextView productName;
        TextView code;
        TextView sizeName;
        TextView need;
        TextView count;
        ImageView suppress;
    }

    public OrderCompanyListAdapter(Context context, HashMap<String, Object> sessionValuesList, HashMap<TripleKey,GroupItem> groupValues, HashMap<TripleKey, Integer> orderValues, GroupedCompanyListAdapterListener groupedListAdapterListener) {
        mContext = context;
        mOrderKeysArray = new ArrayList();
        mOrderValuesArray = new ArrayList();
        mGroupedKeysArray = new ArrayList();
        mGroupedValuesArray = new ArrayList();
        mOrderValues = orderValues;
        mGroupedValues = groupValues;
        mSessionValuesList = sessionValuesList;
        // keySet and values of the same unmodified HashMap iterate in matching order. That is what
        // lets index i of a key list pair with index i of the matching value list.
        mGroupedKeysArray.addAll(mGroupedValues.keySet());
        mGroupedValuesArray.addAll(mGroupedValues.values());
        mOrderKeysArray.addAll(mOrderValues.keySet());
        mOrderValuesArray.addAll(mOrderValues.values());
        mGroupedListAdapterListener = groupedListAdapterListener;
        mLayoutInflater  = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //convertView which we recieve is null so we have to inflate
        //make sure we register all views that are in xml
        View vi = convertView;
        ViewHolder holder;

        // Inflates and caches the six views only for fresh rows. Recycled rows reuse the holder
        // stored in the view's tag.
        if (convertView == null) {
            vi = mLayoutInflater.inflate(R.layout.textview_layout_1l3c, parent, false);
            holder = new ViewHolder();
            holder.productName = (TextView)vi.findViewById(R.id.layout2_field01);
            holder.code = (TextView) vi.findViewById(R.id.layout2_field02);
            holder.sizeName = (TextView) vi.findViewById(R.id.textview_field05b);
            holder.need = (TextView)vi.findViewById(R.id.textview_field06);
            holder.count = (TextView) vi.findViewById(R.id.textview_field07);
            holder.suppress = (ImageView) vi.findViewById(R.id.button_suppress_03);
            vi.setTag(holder);
        } else {
            //if its old one that already exist we save baby a lot of cpu time
            holder = (ViewHolder) vi.getTag();
        }


        //get our object
        final TripleKey tripleKey = getItem(position);
        // Read by position from the parallel value list, so it is the quantity ordered for
        // tripleKey. It is final so the click handler below can capture it.
        final Integer orderValue = getOrderValue(position);
        // Looked up by key instead of by position, because the grouped map's order differs from
        // the order map's. The result is 0 when the key has no group or its group is empty.
        Integer size = getGroupSize(tripleKey);

        getValues(position);
        if(tripleKey != null && vi!=null) {

            // Only key1 and key2 are displayed. The delete handler compares key1 with product
            // names and key2 with size names.
            holder.productName.setText(tripleKey.getKey1());
            holder.sizeName.setText(tripleKey.getKey2());
            holder.need.setText(orderValue.toString());
            holder.count.setText(size +"");

            holder.suppress.setOnClickListener((View v) -> {
                // Works on a shallow clone, so entries can be dropped through the iterator while
                // the session map itself stays as it is.
                HashMap<String, Object> itemHashMap = (HashMap) mSessionValuesList.clone();

                // The all-"Unknown" key groups unidentified entries. This branch strips entries
                // whose product, size and company are all "Unknown", or that lack any of the
                // three, and then always drops the order row.
                if (tripleKey.equals(new TripleKey("Unknown", "Unknown", "Unknown"))) {

                    Iterator<HashMap.Entry<String, Object>> itr = itemHashMap.entrySet().iterator();

                    while (itr.hasNext()) {

                        HashMap.Entry<String, Object> entry = itr.next();
                        if (entry.getValue() instanceof Item) {

                            // Exact class check, so only values whose class is Item itself enter
                            // this block.
                            if (entry.getValue().getClass().equals(Item.class)) {

                                Item item = (Item) entry.getValue();

                                if (item.getProductName() != null && item.getSizeName() != null && item.getCompanyName() != null) {

                                    if (item.getProductName().equals("Unknown") && item.getSizeName().equals("Unknown") && item.getCompanyName().equals("Unknown")) {
                                        itr.remove();
                                    }
                                } else {
                                    // An Item missing any of the three names is also treated as
                                    // unknown and removed.
                                    itr.remove();
                                }
                            }

                        }
                        // Containers get the same unknown test as plain Items: all three names
                        // "Unknown", or any of them missing.
                        if (entry.getValue() instanceof Container) {
                            Container item = (Container) entry.getValue();

                            if (item.getProductName() != null && item.getSizeName() != null && item.getCompanyName() != null) {

                                if (item.getProductName().equals("Unknown") && item.getSizeName().equals("Unknown") && item.getCompanyName().equals("Unknown")) {
                                    itr.remove();
                                }
                            } else {
                                itr.remove();
                            }
                        }
                    }
                    removeOrderValue(tripleKey);
                } else {
                    // Any other key removes entries whose product and size equal key1 and key2.
                    // Company must be non-null but is not compared, so the same product and size
                    // under two companies are both removed.
                    Iterator<HashMap.Entry<String, Object>> itr = itemHashMap.entrySet().iterator();

                    while (itr.hasNext()) {
                        HashMap.Entry<String, Object> entry = itr.next();

                        if(entry.getValue() instanceof Item) {
                            if( entry.getValue().getClass().equals(Item.class)) {

                                Item item = (Item) entry.getValue();

                                if (item.getProductName() != null && item.getSizeName() != null && item.getCompanyName() != null) {

                                    if (item.getProductName().equals(tripleKey.getKey1()) && item.getSizeName().equals(tripleKey.getKey2())) {
                                        itr.remove();
                                    }
                                }
                            }
                        }

                        if(entry.getValue() instanceof Container) {
                            Container item = (Container) entry.getValue();

                            if (item.getProductName() != null && item.getSizeName() != null && item.getCompanyName() != null) {

                                if (item.getProductName().equals(tripleKey.getKey1()) && item.getSizeName().equals(tripleKey.getKey2())) {
                                    itr.remove();
                                }
                            }
                        }

                    }

                    // The order row is dropped only when the ordered quantity is 0. With a
                    // quantity such as 3 it stays, and only the clone has been pruned.
                    if(orderValue==0) {
                        removeOrderValue(tripleKey);
                    }
                }

                // Runs after either branch and passes only the key to the listener.
                mGroupedListAdapterListener.OnRemoveIconClick(tripleKey);
            });
        }
        return vi;
    }

    //length of the order values
    public int getCount() {
        // Counts order rows only, so a grouped entry without an order gets no row.
        return mOrderValuesArray.size();
    }

    //return the object at the specified location
    public TripleKey getItem(int position) {
        return (TripleKey) mOrderKeysArray.get(position);
    }

    public GroupItem getValues(int position) {
        // Returns null for an empty list or for a position past its end, instead of throwing.
        if(mGroupedValuesArray.size()>0 && position<mGroupedValuesArray.size()) {
            return ((GroupItem) mGroupedValuesArray.get(position));
        }
        return null;
    }

    public Integer getOrderValue(int position) { return (Integer) mOrderValuesArray.get(position); }

    /**
     * Linear scan over the grouped map that compares keys with equals. It returns the item count
     * of the matching group, for example 4 for a group holding four items, or 0 when no key
     * matches or the list is empty.
     */
    public Integer getGroupSize(TripleKey key) {
        for (HashMap.Entry<TripleKey,GroupItem> groupItem :
                mGroupedValues.entrySet()) {

            if(groupItem.getKey().equals(key)) {
                if(groupItem.getValue().getItemsList().size()>0) {
                    return groupItem.getValue().getItemsList().size();
                }
            }
        }

        return 0;
    }

    public long getItemId(int i) {
        return 0;
    }

    public void removeOrderValue(TripleKey key) {

        // Iterates a clone so that removing from mOrderValues inside the loop does not throw
        // ConcurrentModificationException.
        HashMap<TripleKey,Integer> clonedSessionOrderValues = (HashMap)mOrderValues.clone();

        for (HashMap.Entry<TripleKey, Integer> entry :
                clonedSessionOrderValues.entrySet()) {
            if(entry.getKey().equals(key)) {
                mOrderValues.remove(key);
                // Called inside the loop, but map keys are unique, so it fires at most once per
                // call.
                notifyDataSetChanged();
            }
        }
    }
}

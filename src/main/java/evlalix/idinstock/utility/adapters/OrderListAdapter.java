/*
 * Backs a list view with one row per order entry. The constructor copies the order map's keys and
 * values into two lists, and the grouped map's into two more; getCount, getItem and getOrderValue
 * all read the order lists by row position. Each row shows the key's first two parts, the ordered
 * quantity, and the number of grouped items that getGroupSize counts for the same key. Tapping a
 * row's remove icon hands the key to the listener only when that count is above zero.
 * removeOrderValue drops a key from the shared order map and from both order lists, then asks the
 * list to redraw.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evlalix.idinstock.Listeners.GroupedListAdapterListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.TripleKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists one row per order entry keyed by TripleKey. Keys and values of both maps are copied into
 * lists in the constructor; removeOrderValue keeps the order lists in step with the order map.
 */
public class OrderListAdapter extends BaseAdapter {

  /**
   * Keeps a row's child views on the row's tag, so a recycled row skips the findViewById lookups.
   */
  class ViewHolder {
    TextView code;
    TextView count;
    TextView need;
    TextView productName;
    TextView sizeName;
    ImageView suppress;
  }

  private HashMap<String, Integer> mGroupedSizeList;
  private LayoutInflater mLayoutInflater = null;
  private Context mContext;
  /**
   * Filled one after the other from the same unchanged map, so index i here pairs with index i in
   * mOrderValuesArray; removeOrderValue keeps that pairing by removing the same index from both.
   */
  private final ArrayList mOrderKeysArray;
  private final ArrayList mOrderValuesArray;
  private final ArrayList mGroupedKeysArray;
  private final ArrayList mGroupedValuesArray;
  /**
   * Held by reference, not copied, so removeOrderValue also removes the entry from the caller's
   * map.
   */
  private HashMap<TripleKey, Integer> mOrderValues;
  private HashMap<TripleKey, GroupItem> mGroupedValues;
  private HashMap<String, Item> mSessionValuesList;
  private GroupedListAdapterListener mGroupListAdapterListener;

  public OrderListAdapter(Context context,
      HashMap<String, Item> sessionValues,
      HashMap<TripleKey, GroupItem> groupValues, HashMap<TripleKey, Integer> orderValues,
      GroupedListAdapterListener groupListAdapterListener) {
    super();

    mContext = context;

    mOrderKeysArray = new ArrayList<>();
    mOrderValuesArray = new ArrayList<>();

    mGroupedKeysArray = new ArrayList<>();
    mGroupedValuesArray = new ArrayList<>();

    mOrderValues = orderValues;
    mGroupedValues = groupValues;
    mSessionValuesList = sessionValues;

    mGroupedKeysArray.addAll(mGroupedValues.keySet());
    mGroupedValuesArray.addAll(mGroupedValues.values());

    mOrderKeysArray.addAll(mOrderValues.keySet());
    mOrderValuesArray.addAll(mOrderValues.values());

    mGroupListAdapterListener = groupListAdapterListener;

    mLayoutInflater = (LayoutInflater) mContext
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  }

  @Override
  public int getCount() {
    return mOrderValuesArray.size();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View v = convertView;
    final ViewHolder viewHolder;
    // A null convertView means no row is available for reuse, so a new one is inflated and its
    // holder is stored as its tag.
    if (convertView == null) {
      v = mLayoutInflater.inflate(R.layout.textview_layout_1l3c, parent, false);

      viewHolder = new ViewHolder();

      viewHolder.productName = (TextView) v.findViewById(R.id.layout2_field01);
      viewHolder.code = (TextView) v.findViewById(R.id.layout2_field02);
      viewHolder.sizeName = (TextView) v.findViewById(R.id.textview_field05b);
      viewHolder.need = (TextView) v.findViewById(R.id.textview_field06);
      viewHolder.count = (TextView) v.findViewById(R.id.textview_field07);
      viewHolder.suppress = (ImageView) v.findViewById(R.id.button_suppress_03);

      v.setTag(viewHolder);

    } else {
      viewHolder = (ViewHolder) v.getTag();
    }

    final TripleKey pairKey = getItem(position);
    final Integer orderValue = getOrderValue(position);
    // Example: if the grouped entry for this key holds 3 items, the count column shows 3; if there
    // is no matching entry, it shows 0 and the remove icon does nothing.
    final Integer groupValues = getGroupSize(pairKey);
    GroupItem groupedValues = getValues(position);

    viewHolder.productName.setText(pairKey.getKey1().toString());
    viewHolder.sizeName.setText(pairKey.getKey2().toString());

    viewHolder.need.setText(orderValue.toString());
    viewHolder.count.setText(groupValues.toString());

    // The listener is set on every bind and captures this row's key and count, so a recycled row
    // acts on the entry it now shows.
    viewHolder.suppress.setOnClickListener(view -> {
      final HashMap<String, Item> sessionValues = (HashMap<String, Item>) mSessionValuesList.clone();
      if (groupValues > 0) {
        mGroupListAdapterListener.OnRemoveIconClick(pairKey);
      }
    });

    return v;

  }

  public GroupItem getValues(int position) {

    // Returns null instead of throwing when the position is past the end of the grouped list,
    // which need not be as long as the order list.
    if (mGroupedValuesArray.size() > 0 && position < mGroupedValuesArray.size()) {
      return (GroupItem) mGroupedValuesArray.get(position);
    } else {
      return null;
    }
  }

  public Integer getOrderValue(int position) {
    return (Integer) mOrderValuesArray.get(position);
  }

  public Integer getGroupSize(TripleKey pairKey) {
    // Walks every grouped entry, comparing keys with equals; an entry whose items list is empty
    // gives 0, the same as a missing key.
    for (Map.Entry<TripleKey, GroupItem> entry : mGroupedValues.entrySet()) {
      if (entry.getKey().equals(pairKey)) {
        if (entry.getValue().getItemsList().size() > 0) {
          return entry.getValue().getItemsList().size();
        }
      }
    }
    return 0;
  }

  public void removeOrderValue(TripleKey pairKey) {
    // Loops over a copy because mOrderValues is changed inside the loop; removing from the map
    // being iterated would throw ConcurrentModificationException.
    HashMap<TripleKey, Integer> orderValues = (HashMap<TripleKey, Integer>) mOrderValues.clone();
    for (Map.Entry<TripleKey, Integer> entry : orderValues.entrySet()) {
      if (entry.getKey().equals(pairKey)) {
        mOrderValues.remove(pairKey);
        // indexOf uses equals, as the map does; an index of -1 leaves both lists untouched.
        int index = mOrderKeysArray.indexOf(pairKey);
        if (index >= 0) {
          mOrderKeysArray.remove(index);
          mOrderValuesArray.remove(index);
        }
        notifyDataSetChanged();
      }
    }
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public TripleKey getItem(int position) {
    return (TripleKey) mOrderKeysArray.get(position);
  }

}

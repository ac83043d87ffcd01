/*
 * Lists groups of session entries keyed by a TripleKey, one row per group showing product, size,
 * the first member's container code and the member count. The constructor copies the grouped map's
 * keys and values into parallel lists. getItem returns the key and getValues the GroupItem at a
 * position, and setGroupedValues rebuilds both lists from a new map. The remove icon filters a
 * clone of the session map by the group's key, then passes the group key to the listener. An
 * adapter of type "MISSING_TYPE" hides the remove icon.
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

public class GroupedCompanyListAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private final ArrayList mGroupedValuesArray;
	private final ArrayList mGroupedKeysArray;
	/**
	 * Grouped map that the two position lists are copied from; replaced by setGroupedValues.
	 */
	private HashMap<TripleKey,GroupItem> mGroupedValues;
	private String mType;
	private HashMap<String, Object> mSessionValuesList;
	private GroupedCompanyListAdapterListener mGroupedListAdapterListener;
	private int position;

	public GroupedCompanyListAdapter(Context context, String type, HashMap<String, Object> sessionValuesList, HashMap<TripleKey,GroupItem> groupedValues, GroupedCompanyListAdapterListener groupListAdapterListener) {
		mContext = context;
		mGroupedKeysArray = new ArrayList();
		mGroupedValuesArray = new ArrayList();

		mGroupedValues = groupedValues;
		mGroupedKeysArray.addAll(mGroupedValues.keySet());
		mGroupedValuesArray.addAll(mGroupedValues.values());

		mType = type;
		mSessionValuesList = sessionValuesList;
		mGroupedListAdapterListener = groupListAdapterListener;

		// The inflater is created only with a non-null context, and getView needs it to inflate
		// new rows.
		if (mContext != null)
		{
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public int getCount() {
		return mGroupedValuesArray.size();
	}

	@Override
	public TripleKey getItem(int position) {
		// The key and value at one position come from the same map copy, so they belong to the
		// same group.
		return (TripleKey) mGroupedKeysArray.get(position);
	}

	public GroupItem getValues(int position) {
		return (GroupItem) mGroupedValuesArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		ViewHolder holder;
		
		if (convertView==null) {
			//Layout
			rowView = mLayoutInflater.inflate(R.layout.textview_layout_1l2c, parent, false);
			//Holder
			holder = new ViewHolder();
			holder.productName = (TextView) rowView.findViewById(R.id.layout_field01);
			holder.code = (TextView) rowView.findViewById(R.id.layout_field02);
			holder.sizeName = (TextView) rowView.findViewById(R.id.textview_field03);
			holder.count = (TextView) rowView.findViewById(R.id.textview_field04);
			holder.suppress = (ImageView) rowView.findViewById(R.id.button_suppress_02);

			// Missing type do not has the suppress button
			if (getType().equals("MISSING_TYPE"))
			{
				holder.suppress.setVisibility(View.GONE);
			}

			rowView.setTag(holder);
			
		} else {
			rowView=convertView;
			holder = (ViewHolder) rowView.getTag();
		}

		final TripleKey tripleKey = getItem(position);
		GroupItem groupItem = getValues(position);
		if (tripleKey == null || rowView == null)
		{
			return rowView;
		}

		// key1 is shown as the product and key2 as the size; the casts need both keys to hold
		// text.
		holder.productName.setText((CharSequence) tripleKey.getKey1());
		holder.sizeName.setText((CharSequence) tripleKey.getKey2());
		// Only the group's first member is checked: a Container fills the code column with its
		// code, anything else leaves it blank. get(0) needs each group to have at least one
		// member.
		if (groupItem.getItemsList().get(0) instanceof Container) {
			holder.code.setText(((Container)groupItem.getItemsList().get(0)).getCode());
		} else {
			holder.code.setText("");
		}
		// Example: a group with three members shows "3".
		holder.count.setText("" + groupItem.getItemsList().size());

		holder.suppress.setOnClickListener(v ->
		{
			Iterator iterator;
			Map.Entry entry;

			final TripleKey groupKey = tripleKey;
			HashMap<String, Object> values = (HashMap<String, Object>)mSessionValuesList.clone();

			// Compared with a key built from three "Unknown" strings, so the match depends on
			// TripleKey's equals.
			if (groupKey.equals(new TripleKey("Unknown", "Unknown", "Unknown")))
			{
				//Iterate the session values to delete the unknown or incomplete entries
				for(iterator = values.entrySet().iterator();iterator.hasNext();)
				{
					entry = (Map.Entry)iterator.next();
					// Containers are excluded here so that each Container is judged only by the
					// block below.
					if (entry.getValue() instanceof Item && !(entry.getValue() instanceof Container))
					{
						Item itemEntry = (Item)entry.getValue();
						if (itemEntry.getProductName() != null && itemEntry.getSizeName() != null)
						{
							if (itemEntry.getProductName().equals("Unknown") &&
									itemEntry.getSizeName().equals("Unknown"))
							{
								iterator.remove();
							}
						}
						else
						{
							iterator.remove();
						}
					}
					
					if (entry.getValue() instanceof Container) {
						Container containerEntry = (Container)entry.getValue();
						if (containerEntry.getProductName() != null && containerEntry.getSizeName() != null)
						{
							if (containerEntry.getProductName().equals("Unknown") &&
									containerEntry.getSizeName().equals("Unknown"))
							{
								iterator.remove();
							}
						}
						else
						{
							iterator.remove();
						}
					}
				}
			}
			else
			{
				//Iterate the session values to delete the item entry whose values match the group values
				for(iterator = values.entrySet().iterator();iterator.hasNext();)
				{
					entry = (Map.Entry)iterator.next();
					if (entry.getValue() instanceof Item && !(entry.getValue() instanceof Container))
					{
						Item itemEntry = (Item)entry.getValue();
						if (itemEntry.getProductName() != null && itemEntry.getSizeName() != null && itemEntry.getCompanyName() != null)
						{
							if (groupKey.getKey3() != null)
							{
								if (itemEntry.getProductName().equals(groupKey.getKey1()) &&
										itemEntry.getSizeName().equals(groupKey.getKey2()) &&
										itemEntry.getCompanyName().equals(groupKey.getKey3()))
								{
									iterator.remove();
								}
							}
							else
							{
								if (itemEntry.getProductName().equals(groupKey.getKey1()) &&
										itemEntry.getSizeName().equals(groupKey.getKey2()))
								{
									iterator.remove();
								}
							}
						}
					}
					
					if (entry.getValue() instanceof Container) {
						Container containerEntry = (Container)entry.getValue();
						if (containerEntry.getProductName() != null && containerEntry.getSizeName() != null && containerEntry.getCompanyName() != null) {
							if (groupKey.getKey3() != null) {
								if (containerEntry.getProductName().equals(groupKey.getKey1()) &&
										containerEntry.getSizeName().equals(groupKey.getKey2()) &&
										containerEntry.getCompanyName().equals(groupKey.getKey3())) {
									iterator.remove();
								}
							}
							else {
								if (containerEntry.getProductName().equals(groupKey.getKey1()) &&
										containerEntry.getSizeName().equals(groupKey.getKey2())) {
									iterator.remove();
								}
							}
						}
					}
				}
			}

			//Process the outcomes of the remove icon click
			mGroupedListAdapterListener.OnRemoveIconClick(groupKey);
		});

		return rowView;
	}

	/**
	 * ViewHolder implementation for findViewById
	 */
	class ViewHolder {
		TextView productName;
		TextView code;
		TextView sizeName;
		TextView count;
		ImageView suppress;
	}
	
	public String getType() {
		return mType;
	}

	/**
	 * The map is untyped, so keys must be TripleKey and values GroupItem or the casts in getItem
	 * and getValues fail. Both lists are cleared and refilled together to stay aligned. No redraw
	 * is triggered here; notifyDataSetChanged must be called for that.
	 */
	public void setGroupedValues(HashMap groupedValues) {
		mGroupedValues = groupedValues;
		mGroupedKeysArray.clear();
		mGroupedValuesArray.clear();
		mGroupedKeysArray.addAll(mGroupedValues.keySet());
		mGroupedValuesArray.addAll(mGroupedValues.values());
	}
}

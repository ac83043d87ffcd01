/*
 * Shows one row per group with product, size and member count, reading keys and GroupItems from
 * parallel lists copied from the grouped map in the constructor. The remove icon passes the row's
 * TripleKey straight to the listener and does no matching itself. The remove icon stays visible
 * whatever the type.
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
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.TripleKey;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupedListAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private final ArrayList mGroupedValuesArray;
	private final ArrayList mGroupedKeysArray;
	private HashMap<TripleKey,GroupItem> mGroupedValues;
	private String mType;
	private HashMap<String, Object> mSessionValuesList;
	private GroupedCompanyListAdapterListener mGroupedListAdapterListener;

	public GroupedListAdapter(Context context, String type, HashMap<String, Object> sessionValuesList, HashMap<TripleKey,GroupItem> groupValues, GroupedCompanyListAdapterListener groupedListAdapterListener) {
		mContext = context;
		mGroupedKeysArray = new ArrayList();
		mGroupedValuesArray = new ArrayList();

		mGroupedValues = groupValues;
		mType = type;
		mGroupedKeysArray.addAll(mGroupedValues.keySet());
		mGroupedValuesArray.addAll(mGroupedValues.values());

		mSessionValuesList = sessionValuesList;
		mGroupedListAdapterListener = groupedListAdapterListener;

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
			// The layout's code column is not looked up or bound by this adapter.
			holder.productName = (TextView) rowView.findViewById(R.id.layout_field01);
			holder.sizeName = (TextView) rowView.findViewById(R.id.textview_field03);
			holder.count = (TextView) rowView.findViewById(R.id.textview_field04);
			holder.suppress = (ImageView) rowView.findViewById(R.id.button_suppress_02);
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

		// toString needs key1 and key2 to be non-null.
		holder.productName.setText(tripleKey.getKey1().toString());
		holder.sizeName.setText(tripleKey.getKey2().toString());
		// The count is the number of members in the group, shown as text.
		holder.count.setText("" + groupItem.getItemsList().size());
		// Reattached on each bind so a recycled row reports the key of the group it now shows.
		holder.suppress.setOnClickListener(v ->
		{
			//Process the outcomes of the remove icon click
			mGroupedListAdapterListener.OnRemoveIconClick(tripleKey);
		});

		return rowView;
	}

	/**
	 * ViewHolder implementation for findViewById
	 */
	class ViewHolder {
		TextView productName;
		TextView sizeName;
		TextView count;
		ImageView suppress;
	}
	
	public String getType() {
		return mType;
	}
}

/*
 * Shows the entries of a session map as a flat list of rows, each with a code, a product-and-size
 * line and a remove icon. The constructor copies the map's keys and values into two parallel
 * lists, and getCount, getItem and getView read those lists by position. A row is filled only when
 * its value is an Item or a Container. Tapping the remove icon deletes that code from the shared
 * session map and hands the type, the reduced map and the code to the listener. setValues swaps
 * the map that removals act on but leaves the row lists as built.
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
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.Item;

import java.util.ArrayList;
import java.util.HashMap;

/**
* Class for the Detailed list second column adapter
*/
public class DetailedListAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Values of the session map in its iteration order; row n shows element n. Keys and values
	 * line up because both lists were filled from the same map in one step.
	 */
	private final ArrayList mValuesArray;
	private final ArrayList mKeysArray;
	private String mType;
	/**
	 * The caller's map itself, held by reference, so removals made by the remove icon change the
	 * caller's data.
	 */
	private HashMap<String, Object> mSessionValuesList;
	private DetailedListAdapterListener mDetailedListAdapterListener;

	public DetailedListAdapter(Context context, String type, HashMap<String, Object> sessionValuesList, DetailedListAdapterListener detailedListAdapterListener) {
		mContext = context;

		mKeysArray = new ArrayList();
		mValuesArray = new ArrayList();
		mType = type;
		mSessionValuesList = sessionValuesList;

		//Add the hashmap values to the array
		mKeysArray.addAll(sessionValuesList.keySet());
		mValuesArray.addAll(sessionValuesList.values());

		mDetailedListAdapterListener = detailedListAdapterListener;

		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mValuesArray.size();
	}

	@Override
	public Object getItem(int position) {
		return mValuesArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart by position only.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		ViewHolder holder;
		// A recycled row keeps its ViewHolder in the tag, so the view lookups run once per
		// inflated row.
		if (convertView==null) {
			// Layout
			rowView = mLayoutInflater.inflate(R.layout.textview_layout_2l1c, parent, false);
			// Holder
			holder = new ViewHolder();
			holder.code = (TextView) rowView.findViewById(R.id.textview_field01);
			holder.productSizeName = (TextView) rowView.findViewById(R.id.textview_field02);
			holder.suppress = (ImageView) rowView.findViewById(R.id.button_suppress_01);

			// Missing type do not has the suppress button
			if (getType().equals("MISSING_TYPE"))
			{
				// Hidden only at inflation; the type is fixed per adapter, so recycled rows from
				// this adapter keep the same visibility.
				holder.suppress.setVisibility(View.GONE);
			}

			rowView.setTag(holder);
		} else {
			rowView=convertView;
			holder = (ViewHolder) rowView.getTag();
		}

		//Set the object values
		Object obj = getItem(position);
		// A null value returns the row without filling it.
		if (obj == null || rowView == null) {
			return rowView;
		}
		
		if (obj instanceof Item) {
			final Item item = (Item)obj;
			holder.code.setText(item.getCode());

			// Example: product "Shirt" and size "M" show "Shirt - M". With no product name the
			// line is set to empty text.
			if (item.getProductName() != null) {
				holder.productSizeName.setText(item.getProductName() + " - " + item.getSizeName());
			}
			else {
				holder.productSizeName.setText("");
			}

			// The listener is reattached on each bind, so a recycled row reports the item now
			// shown. The code is removed from the session map first, and that same map, now
			// without the entry, is passed to the listener.
			holder.suppress.setOnClickListener(v ->
			{
				HashMap<String, Object> values = (HashMap<String, Object>)mSessionValuesList.clone();
				values.remove(item.getCode());
				mSessionValuesList.remove(item.getCode());

				//Process the outcomes of the remove icon click
				mDetailedListAdapterListener.OnRemoveIconClick(mType, mSessionValuesList, item.getCode());
			});
		}

		// Containers get the same text filling and removal handling as Items, keyed by the
		// container's code.
		if (obj instanceof Container) {
			final Container container = (Container)obj;
			holder.code.setText(container.getCode());

			if (container.getProductName() != null) {
				holder.productSizeName.setText(container.getProductName() + " - " + container.getSizeName());
			}
			else {
				holder.productSizeName.setText("");
			}

			holder.suppress.setOnClickListener(v ->
			{
				HashMap<String, Object> values = (HashMap<String, Object>)mSessionValuesList.clone();
				values.remove(container.getCode());
				mSessionValuesList.remove(container.getCode());

				//Process the outcomes of the remove icon click
				mDetailedListAdapterListener.OnRemoveIconClick(mType, mSessionValuesList, container.getCode());
			});
		}
		return rowView;
	}

	/**
	 * ViewHolder implementation for findViewById
	 */
	class ViewHolder {
		TextView code;
		TextView productSizeName;
		ImageView suppress;
	}
	
	public String getType() {
		return mType;
	}
	
	/**
	 * Returns the live session map, including any removals made by the remove icon.
	 */
	public HashMap getValues() {
		return mSessionValuesList;
	}

	public void setValues(HashMap<String, Object> sessionValuesList) {
		mSessionValuesList = sessionValuesList;
	}
}

/*
 * Feeds an expandable list where each group row is a container and its children are the Items in
 * that container's content. The constructor copies the container map and the single-item map into
 * key and value lists. Groups are read by position from the container values, and children from
 * the group's content list. Group and child rows each carry a remove icon that reports the type
 * and codes to the listener rather than changing data here. Observers register with this adapter's
 * own DataSetObservable, and notifyDataSetChanged and notifyDataSetInvalidated broadcast to them
 * so attached lists redraw.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import evlalix.idinstock.Listeners.ContainerListAdapterListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;

import java.util.ArrayList;
import java.util.HashMap;

/**
* Class for the Detailed expandable list
*/
public class ExpandableDetailedListAdapter implements ExpandableListAdapter {

	/**
	 * Holds the registered list observers; the register, unregister and notify methods all go
	 * through getDataSetObservable.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();
	private Context mContext;
	private String mType;
	private LayoutInflater mLayoutInflater;
	/**
	 * Keys in the same order as the matching value lists, since each pair was filled from one map
	 * in one step.
	 */
	private final ArrayList<String> mContainersKeysArray, mSingleValuesKeysArray;
	/**
	 * Group position n reads element n here, for counts, headers and children alike.
	 */
	private final ArrayList<Container> mContainersValuesArray;
	/**
	 * Items from the single-value map, in that map's iteration order.
	 */
	private final ArrayList<Item> mSingleValuesArray;
	private HashMap<String, Item> mSessionValuesList, mListDataSingleValues;
	private HashMap<String, Container> mListDataContainers;
	private HashMap<String, GroupItem>  mSessionValuesInContainersList;
	private ContainerListAdapterListener mContainerListAdapterListener;

	//Constructor for this class
	public ExpandableDetailedListAdapter(
			Context context,
			String type,
			HashMap<String, Container> listDataContainers,
			HashMap<String, Item> listDataValues,
			ContainerListAdapterListener containerListAdapterListener) {
		mContext = context;
		mType = type;
		mListDataContainers = listDataContainers;
		mListDataSingleValues = listDataValues;
		mContainersKeysArray = new ArrayList();
		mContainersValuesArray = new ArrayList();
		mSingleValuesKeysArray = new ArrayList();
		mSingleValuesArray = new ArrayList();

		//Populate the arrays from the hashmaps
		mContainersKeysArray.addAll(mListDataContainers.keySet());
		mContainersValuesArray.addAll(mListDataContainers.values());
		mSingleValuesKeysArray.addAll(mListDataSingleValues.keySet());
		mSingleValuesArray.addAll(mListDataSingleValues.values());

		mContainerListAdapterListener = containerListAdapterListener;

		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		getDataSetObservable().registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		getDataSetObservable().unregisterObserver(observer);
	}

	@Override
	public Item getChild(int groupPosition, int childPosition) {
		// Every element of a container's content must be an Item, or this throws. The child
		// position must be below getChildrenCount for that group.
		return mContainersValuesArray.get(groupPosition).getContent().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are the child position, so they are unique only within one group.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// Child and group are fetched before inflation so the click listener below captures the
		// ones for this position.
		final Item child = getChild(groupPosition, childPosition);
		final Container group = getGroup(groupPosition);

		// With no recycled view a new row is inflated with a null parent. No holder is cached, so
		// the four lookups below run on every call.
		if (convertView == null) {

			LayoutInflater infalInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_item, null);
		}

		TextView childCodeField = (TextView) convertView.findViewById(R.id.item_field_code);
		TextView childProductField = (TextView) convertView.findViewById(R.id.item_field_product);
		TextView childSizeField = (TextView) convertView.findViewById(R.id.item_field_size);
		ImageView childSuppressIcon = (ImageView) convertView.findViewById(R.id.item_button_suppress);

		childCodeField.setText(child.getCode());
		childProductField.setText(child.getProductName());
		childSizeField.setText(child.getSizeName());

		// A new listener replaces any left on a recycled view, so a click always reports the
		// current group and child codes.
		childSuppressIcon.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				mContainerListAdapterListener.OnRemoveContentClick(mType, group.getCode(), child.getCode());
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count is the size of the group container's content list, read fresh on each
		// call.
		return mContainersValuesArray.get(groupPosition).getContent().size();
	}

	@Override
	public Container getGroup(int groupPosition) {
		return mContainersValuesArray.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mContainersValuesArray.size();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are positions, which is also why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final Container group = getGroup(groupPosition);

		if (convertView == null) {

			LayoutInflater infalInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.expand_list, null);
		}

		ImageView expandIcon = (ImageView) convertView.findViewById(R.id.expand_icon);
		TextView groupCodeHeader = (TextView) convertView.findViewById(R.id.expand_field_code);
		TextView groupProductHeader = (TextView) convertView.findViewById(R.id.expand_field_product);
		TextView groupSizeHeader = (TextView) convertView.findViewById(R.id.expand_field_size);
		View expandSpan = convertView.findViewById(R.id.expand_span);
		ImageView groupSupppressIcon = (ImageView) convertView.findViewById(R.id.expand_button_suppress);

		// An empty container hides the chevron with INVISIBLE, which keeps its space in the row.
		if (getChildrenCount(groupPosition) == 0) {
			expandIcon.setVisibility(View.INVISIBLE);
		}
		else {
			expandIcon.setVisibility(View.VISIBLE);
			// Expanded groups show the down chevron and collapsed groups the up chevron.
			if (isExpanded)
			{
				expandIcon.setImageResource(R.drawable.ic_chevron_down);
			}
			else
			{
				expandIcon.setImageResource(R.drawable.ic_chevron_up);
			}
		}
		groupCodeHeader.setText(group.getCode());
		groupProductHeader.setText(group.getProductName());
		groupSizeHeader.setText(group.getSizeName());

		//Avoid the text highlight on tap
		groupCodeHeader.setOnClickListener(v -> {});    
		//Disable the default action to open the list, since it will be intercepted by the special listener setup
		expandSpan.setOnClickListener(v -> {});
		// The group remove icon reports only the type and container code; the listener decides
		// what is removed.
		groupSupppressIcon.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				mContainerListAdapterListener.OnRemoveContainerClick(mType, group.getCode());
			}
		});

		return convertView;
	}

	// To override to receive the indicator click event
	public void OnIndicatorClick(boolean expand, int group)
	{    	
	}

	// To override to receive the text click event
	public void OnTextClick()
	{
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row can be selected.
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Broadcasts a change to all registered observers so attached lists query the counts and views
	 * again.
	 */
	public void notifyDataSetChanged() {
		getDataSetObservable().notifyChanged();
	}

	public void notifyDataSetInvalidated() {
		getDataSetObservable().notifyInvalidated();
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}  

	/**
	 * Protected so subclasses share the same observable as the register and notify methods.
	 */
	protected DataSetObservable getDataSetObservable() {
		return dataSetObservable;
	}
	
	protected HashMap<String, Item> getValues() {
		return mSessionValuesList;
	}

	public String getType() {
		return mType;
	}
}

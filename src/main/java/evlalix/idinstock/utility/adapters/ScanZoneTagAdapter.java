/*
 * Lists zones from a map as checkable rows, ordered by the Zone values' own comparison, with each
 * zone's name followed by its company name in parentheses. The constructor copies the map's keys
 * into one list, which is used only for the row count. It copies the map's entries, sorted by
 * entriesSortedByValues, into another list that getItem reads by position. Tapping a row passes
 * the zone's id and the zone itself to the listener.
 */
package evlalix.idinstock.utility.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import evlalix.idinstock.Listeners.SelectFragmentsListener;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class ScanZoneTagAdapter extends BaseAdapter {

  class ViewHolder {
    CheckedTextView zoneName;
  }

  private LayoutInflater mLayoutInflater = null;
  private Context mContext;
  private final ArrayList mZonesKeysArray;
  private final ArrayList mZonesValuesArray;
  private HashMap<String, Zone> mZonesValues;
  private SelectFragmentsListener mSelectZoneInListListener;

  public ScanZoneTagAdapter(Context context, HashMap<String, Zone> zonesValues,
      SelectFragmentsListener selectZoneInListListener) {
    super();

    mContext = context;

    mZonesKeysArray = new ArrayList<>();
    mZonesValuesArray = new ArrayList<>();

    mZonesValues = zonesValues;

    mZonesKeysArray.addAll(mZonesValues.keySet());
    mZonesValuesArray.addAll(entriesSortedByValues(zonesValues));

    mSelectZoneInListListener = selectZoneInListListener;

    mLayoutInflater = (LayoutInflater) mContext
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Because the comparator never returns 0, the TreeSet keeps every entry, including entries with
   * equal values. Example: when two zones compare equal, both appear, and the one added later
   * sorts after the one added earlier.
   */
  static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(
      Map<K, V> map) {

    SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<Map.Entry<K, V>>(
        (e1, e2) -> {
          int res = e1.getValue().compareTo(e2.getValue());
          return res != 0 ? res : 1; // Special fix to preserve items with equal values
        }
    );

    sortedEntries.addAll(map.entrySet());

    return sortedEntries;
  }

  @Override
  public int getCount() {
    // Both lists come from the same map, so the key count equals the number of sorted entries that
    // getItem reads.
    return mZonesKeysArray.size();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View v = convertView;
    final ViewHolder viewHolder;
    if (convertView == null) {
      v = mLayoutInflater.inflate(R.layout.textview_layout_1l1c, parent, false);

      viewHolder = new ViewHolder();
      viewHolder.zoneName = (CheckedTextView) v.findViewById(R.id.textview_1);
      v.setTag(viewHolder);

    } else {

      viewHolder = (ViewHolder) v.getTag();

    }

    final Map.Entry<String, Zone> zone = getItem(position);
    viewHolder.zoneName
        .setText(zone.getValue().getName() + " (" + zone.getValue().getCompanyName() + ")");

    // The click listener is set again on every bind, so a recycled row reports the zone it now
    // shows and not the one it was first built for.
    v.setOnClickListener(view -> {
      mSelectZoneInListListener.OnItemScanned(zone.getValue().getId(), zone.getValue());
    });

    return v;
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public Map.Entry<String, Zone> getItem(int position) {
    return (Map.Entry<String, Zone>) mZonesValuesArray.get(position);
  }
}

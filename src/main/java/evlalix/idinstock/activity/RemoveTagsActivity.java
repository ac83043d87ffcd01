package evlalix.idinstock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.APIListener;
import evlalix.idinstock.Listeners.ContainerListAdapterListener;
import evlalix.idinstock.Listeners.DetailedListAdapterListener;
import evlalix.idinstock.Listeners.GroupedCompanyListAdapterListener;
import evlalix.idinstock.Listeners.ListAdapterListener;
import evlalix.idinstock.Listeners.PostRequestListener;
import evlalix.idinstock.Listeners.ScanFragmentListener;
import evlalix.idinstock.Listeners.SimpleAPIRequestListener;
import evlalix.idinstock.R;
import evlalix.idinstock.fragment.ScanFragment;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.StatusMonitor;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.adapters.RemoveTagsPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* 
	Removes tags from the system.
*/
public class RemoveTagsActivity extends SuperEBActivity {
    /**
     * Request code shared by launchLocateActivityWithTargetsArray and onActivityResult.
     */
    static final int FILTER_TARGETS = 1;
	
	public static String TAG = "RemoveTagsActivity";
	private FragmentPagerAdapter adapterViewPager;
	private APIListener mAPIListener;
	private boolean mDoFetchServerData = true;
	private ViewPager vpPager;
    private ScanFragmentListener mScanFragmentListener; 
	private DetailedListAdapterListener mDetailedListAdapterListener;
	private GroupedCompanyListAdapterListener mGroupedListAdapterListener;
	private GroupedCompanyListAdapterListener mOrderListAdapterListener;
	private GroupedCompanyListAdapterListener mAnomalyListAdapterListener;
	private ListAdapterListener mListAdapterListener;
	private ContainerListAdapterListener mContainerListAdapterListener;
    private ScanFragment scanFragment;
    private Context mContext;
	// Variables used to do keep state in the session lists.
	private HashMap<String, Object> mSessionValuesList;
	/**
	 * mSessionValuesList holds every code read. Identified items are also placed in exactly one of
	 * the valid or anomaly maps, and the counter always shows the size of mSessionValuesList.
	 */
	private HashMap<String, Object> mSessionValuesValidList;
	private HashMap<String, Object> mSessionValuesAnomalyList;
    /**
     * Codes are added on each new read and removed only when a server response names them.
     */
    HashMap<String, Object> mSessionValuesListToIdentify;
	/**
	 * Group maps are keyed by product and size names and rebuilt from the flat maps after every
	 * change, never edited in place.
	 */
	private HashMap<TripleKey, GroupItem> mSessionGroupValuesList;
	private HashMap<TripleKey, GroupItem> mSessionGroupValuesAnomalyList;
    private PostRequestListener mPostRequestListener;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_tags);
        initToolbar();
        // Get application context.
        mContext = App.getContext();
        // Create a HashMap instance for the lists that are used in the session .
		mSessionValuesList = new HashMap<>();
        mSessionValuesValidList = new HashMap<>();
        mSessionValuesAnomalyList = new HashMap<>();
        mSessionValuesListToIdentify = new HashMap<>();
		mSessionGroupValuesList = new HashMap<>();
		mSessionGroupValuesAnomalyList = new HashMap<>();
        // Get reference to the Reader instance
        mNordicReader = ((App) App.getApplication()).getNordicReader();
        // Set the ReadType to READ_STREAM
        Reader.setReadType("READ_STREAM");
        // Set the ViewPager with the custom adapter
        vpPager = (ViewPager) findViewById(R.id.pager);
        adapterViewPager = new RemoveTagsPagerAdapter(getSupportFragmentManager(), mContext);
        vpPager.setAdapter(adapterViewPager);
        // Get reference to the current ScanFragment.
        scanFragment = (ScanFragment) adapterViewPager.getItem(0);
        // Define listeners for the ScanFragment.
        mScanFragmentListener = new ScanFragmentListener() {
			// Empty interface implementation.
			@Override
			public void OnButtonAddContainerClick() {}

			@Override
			public void OnButtonEditContainerClick(Object containerToUpdate) {}

			// Empty interface implementation.
			@Override
			public void OnExpressCheck(boolean checked) {};

			@Override
			public void OnLoadingMissingList() {};

			// Empty interface implementation.
			@Override
			public void OnItemSelected(GroupItem groupItem) {
			};

			@Override
			public void OnButtonClearClick() {
				// Clear NordicReader
				mNordicReader.clearView();
				// Clear the HashMaps
				mSessionValuesList.clear();
				mSessionValuesListToIdentify.clear();
				mSessionValuesValidList.clear();
				mSessionValuesAnomalyList.clear();
				mSessionGroupValuesList.clear();
				mSessionGroupValuesAnomalyList.clear();
				// Initialize the HashMaps
				mSessionValuesList = new HashMap<String, Object>();
				mSessionValuesValidList = new HashMap<String, Object>();
				mSessionValuesAnomalyList = new HashMap<String, Object>();
				mSessionGroupValuesList = new HashMap<TripleKey, GroupItem>();
				mSessionGroupValuesAnomalyList = new HashMap<TripleKey, GroupItem>();
				// Replace the adapter content with the emptied HashMaps
				scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
				scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
				// Update the counter
				scanFragment.updateCounter(mSessionValuesList.size());
			}

			// Removes the given items from the total map and from the partition matching the type,
			// then rebuilds that partition's groups. An unknown type changes no map, but the
			// detailed list is still emptied and the counter refreshed.
			@Override
			public void OnButtonClearItemsClick(String type, HashMap<String, Object> itemsToRemove) {
                switch (type) {
                    case "GROUP_TYPE":
                        // Sequentially remove all newly Items in itemsToRemove
                        for (Object entryToRemove : itemsToRemove.values()) {
                            mSessionValuesList.remove(((Item)entryToRemove).getCode());
                            mSessionValuesValidList.remove(((Item)entryToRemove).getCode());
                        }
                        // Populate mSessionGroupValues with each GroupItem
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        // Load both Lists that use the Adapter with the new values
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    case "ANOMALY_TYPE":
                        // Sequentially remove all newly Items in itemsToRemove
                        for (Object entryToRemove : itemsToRemove.values()) {
                            mSessionValuesList.remove(((Item)entryToRemove).getCode());
                            mSessionValuesAnomalyList.remove(((Item)entryToRemove).getCode());
                        }
                        // Populate mSessionGroupValues with each GroupItem
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        // Load both Lists that use the Adapter with the new values
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                }
                // Empty the detailed list
                scanFragment.updateDetailedAdapter(new HashMap<>(), type);
                // Update the counter
                scanFragment.updateCounter(mSessionValuesList.size());
			}

			@Override
			public void OnButtonClearGroupItemsClick(String type) {
				switch (type) {
                    case "GROUP_TYPE":
                    // Any type other than ANOMALY_TYPE lands here. Valid keys are removed from the
                    // total map before the valid map is cleared, because after clear() there would
                    // be no keys left to remove.
                    default:
                        // Remove all valid items from the session list
                        for (String key : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(key);
                        }
                        // Reset GroupItem.
                        mSessionValuesValidList.clear();
                        mSessionValuesValidList = new HashMap<>();
                        mSessionGroupValuesList.clear();
                        mSessionGroupValuesList = new HashMap<>();
                        // Load both Lists that use the Adapter with the new values.
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    case "ANOMALY_TYPE":
                        // Remove all anomaly items from the session list
                        for (String key : mSessionValuesAnomalyList.keySet()) {
                            mSessionValuesList.remove(key);
                        }
                        // Reset GroupItem.
                        mSessionValuesAnomalyList.clear();
                        mSessionValuesAnomalyList = new HashMap<>();
                        mSessionGroupValuesAnomalyList.clear();
                        mSessionGroupValuesAnomalyList = new HashMap<>();
                        // Populate mSessionGroupValuesAnomalyList with each GroupItem
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        // Load both Lists that use the Adapter with the new values
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                }
                // Update the counter
                scanFragment.updateCounter(mSessionValuesList.size());
			}

			// The two checks are independent. When the server is reachable but the user is not
			// authenticated, the log-in screen is launched and deletePayload() is still called.
			@Override
			public void OnButtonSendClick() {
				// Launch log in screen if server is online but user has not been authenticated.
				if (StatusMonitor.isReachable && !StatusMonitor.isUserAuthenticated) {
					launchActivity(LogInActivity.class);
				}
				// Check server status and call deletePayload if it's online
				if (!StatusMonitor.isReachable) {
					runOnUiThread(() -> {
                        Toast.makeText(mContext, R.string.server_not_reachable, Toast.LENGTH_SHORT).show();
                    });
				} else {
					deletePayload();
				}
			}
		};


		// ADAPTERS LISTENERS
		mDetailedListAdapterListener = new DetailedListAdapterListener() {
			// Wraps the single item in a one-item GroupItem, with -1 as in the other GroupItem
			// constructions here. This lets the locate activity receive the same kind of extra as
			// a group long click.
			@Override
			public void OnLongClick(Object value, String type) {
                // Get targets from the ListView (1st Fragment of the ViewPager)
                Item item = (Item)value;
                ArrayList<Object> groupArray = new ArrayList<>();
                groupArray.add(item);
                GroupItem groupValues = new GroupItem(item.getProductId(), item.getSizeId(), item.getCompanyId(),
                        item.getProductName(), item.getSizeName(), item.getCompanyName(), -1, groupArray);
                // Launch Activity and give it all targets to investigate
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, type);
			}

			// index is the item's code, the same key used in the session maps. groupValues is the
			// detailed list's own map. It is trimmed too and handed back so the detail view shows
			// only what is left.
			@Override
			public void OnRemoveIconClick(String type, HashMap<String, Object> groupValues, String index) {
				// Perform specific actions depending on the type of view in which we are
				switch (type) {
                    case "GROUP_TYPE":
                        // Remove the specific item by its index
                        mSessionValuesList.remove(index);
                        mSessionValuesValidList.remove(index);
                        // Populate mSessionGroupValues with each GroupItem
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        // Load both Lists that use the Adapter with the new values
                        scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    case "ANOMALY_TYPE":
                        mSessionValuesList.remove(index);
                        mSessionValuesAnomalyList.remove(index);
                        // Populate mSessionGroupValuesAnomaly with each GroupItem
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        // Load both Lists that use the Adapter with the new values
                        scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                    default:
                        // Remove the specific item by its index
                        mSessionValuesList.remove(index);
                        // Populate mSessionGroupValues with each GroupItem
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesList);
                        // Load both Lists that use the Adapter with the new values
                        scanFragment.updateAdapter(mSessionValuesList, mSessionGroupValuesList);
                        break;
                }

				// Finally remove the desired item from the values list
				groupValues.remove(index);
				// Update the counter
				scanFragment.updateCounter(mSessionValuesList.size());
				// Finally we load the ExpandableListView that uses a DetailedListAdapter
				scanFragment.updateDetailedAdapter(groupValues, type);
			}
		};

		// ADAPTERS LISTENERS
		mGroupedListAdapterListener= new GroupedCompanyListAdapterListener() {
			@Override
			public void OnLongClick(TripleKey groupIndex) {
				// Get targets from the ListView (1st Fragment of the ViewPager)
				GroupItem groupValues = mSessionGroupValuesList.get(groupIndex);
				// Launch Activity that presents context information about the targets
				launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues, "GROUP_TYPE");
			}

			// Each item's code is removed from the total and valid maps. The groups are then
			// rebuilt from the valid map instead of deleting one key, so the group map always
			// matches the valid map.
			@Override
			public void OnRemoveIconClick(TripleKey groupIndex) {
				// Look for the array of items that is located in the specific index, groupIndex
				GroupItem groupToRemove = mSessionGroupValuesList.get(groupIndex);
				// Sequentially remove all items from the Lists that are displayed (mSessionValuesList and its
				// analogues) that equal groupValues!
				for (Object entryToRemove : groupToRemove.getItemsList()) {
					mSessionValuesList.remove(((Item)entryToRemove).getCode());
                    mSessionValuesValidList.remove(((Item)entryToRemove).getCode());
				}
				// Reset GroupItem.
				mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
				// Load both Lists that use the Adapter with the new values.
				scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
				// Update the counter.
				scanFragment.updateCounter(mSessionValuesList.size());
			}

			@Override
			public void OnClick(TripleKey position) {
				// Do nothing.
			}
		};


        // ADAPTERS LISTENERS
        mAnomalyListAdapterListener= new GroupedCompanyListAdapterListener() {
            @Override
            public void OnLongClick(TripleKey groupIndex) {
                // Get targets from the ListView (1st Fragment of the ViewPager)
                GroupItem groupValues = mSessionGroupValuesAnomalyList.get(groupIndex);
                // Launch Activity that presents context information about the targets
                launchLocateActivityWithTargetsArray(LocateWithContextActivity.class, groupValues,
                        "ANOMALY_TYPE");
            }

            @Override
            public void OnRemoveIconClick(TripleKey groupIndex) {
                // Look for the array of items that is located in the specific index, groupIndex
                GroupItem groupToRemove = mSessionGroupValuesAnomalyList.get(groupIndex);
                // Sequentially remove all items from the Lists that are displayed (mSessionValuesList and its
                // analogues) that equal groupValues!
                for (Object entryToRemove : groupToRemove.getItemsList()) {
                    mSessionValuesList.remove(((Item)entryToRemove).getCode());
                    mSessionValuesAnomalyList.remove(((Item)entryToRemove).getCode());
                }
                // Reset GroupItem.
                mSessionGroupValuesAnomalyList = formatSessionGroupValues(mSessionValuesAnomalyList);
                // Load both Lists that use the Adapter with the new values.
                scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                // Update the counter.
                scanFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnClick(TripleKey position) {
                // Do nothing.
            }
        };


        // ADAPTERS LISTENERS
        mOrderListAdapterListener= new GroupedCompanyListAdapterListener() {
            // The order and container listeners do nothing but are still created, so setListeners
            // never receives null for them.
            @Override
            public void OnLongClick(TripleKey groupIndex) {
                // Do nothing.
            }

            @Override
            public void OnRemoveIconClick(TripleKey groupIndex) {
                // Do nothing.
            }

            @Override
            public void OnClick(TripleKey position) {
                // Do nothing.
            }
        };


        // ADAPTERS LISTENERS
        mContainerListAdapterListener = new ContainerListAdapterListener() {
			@Override
			public void OnClick(TripleKey groupIndex) {
				// Do nothing.
			}

			@Override
			public void OnContainerLongClick(TripleKey groupIndex) {
				// Do nothing.
			}

			@Override
			public void OnContentLongClick(TripleKey groupIndex) {
				// Do nothing.
			}

			@Override
			public void OnRemoveContainerClick(String type, String index) {
				// Do nothing.
			}

			@Override
			public void OnRemoveContentClick(String type, String parentIndex, String childIndex) {
				// Do nothing.
			}
		};

		// LISTENER ATTACHING!
        scanFragment.setListeners(mScanFragmentListener, mGroupedListAdapterListener, mOrderListAdapterListener, mAnomalyListAdapterListener, mDetailedListAdapterListener, mContainerListAdapterListener);


		// ONPAGECHANGELISTENER
		vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Only page 0 forces stream mode. Other pages leave the current read type unchanged.
			@Override
			public void onPageSelected(int position) {
				// Only set the reader to Stream Mode if we are on the first fragment of the viewpager
				if (position == 0) {
					// Set the reader to stream mode
					Reader.setReadType("READ_STREAM");
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Only when the activity is freshly created (savedInstanceState == null)
		// the reader is set to stream mode here.
		if (savedInstanceState == null) {
			// Set the reader to stream mode.
			Reader.setReadType("READ_STREAM");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Get the reader settings for this activity.
		getActivityReaderPreset(this);
		SuperEBActivity.activityVisible = true;

		// The reader listener is added here and removed in onPause, so updateView receives reads
		// only while the activity is in the foreground.
		if(mNordicReader != null) {
			mNordicReader.addListener(this);
		}
		// We only have to account to stream mode if we are currently
		// at the 1st fragment of the pager
		if (vpPager.getCurrentItem() == 0) {
			// Set after getActivityReaderPreset(), so on page 0 stream mode is the last read type
			// applied here.
			Reader.setReadType("READ_STREAM");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SuperEBActivity.activityVisible = false;
		if(mNordicReader != null) {
			mNordicReader.removeListener(this);
		}
	}

	/**
	 * Checked in order: close the open drawer, then leave the detail view on page 0, and only then
	 * finish.
	 */
	@Override
	public void onBackPressed() {
		// If the drawer left menu is expanded, then we collapse it by calling super
		if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
			super.onBackPressed();
			// If we are swiped on the 1st viewpager's fragment and the fragment is
			// not displaying the normal list, then we collapse the contextual info screen
			// into the normal list view.
		} else if (vpPager.getCurrentItem() == 0 && !scanFragment.isOnMainList()) {
			scanFragment.showMainList();
			// We just quit the activity if none of these
			// cases are true.
		} else {
			finish();
		}
	}

	/**
	 * The locate activity returns the codes to drop in "result" and the list they belong to in
	 * "result_type". Codes no longer in a map are ignored by HashMap.remove.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result that comes from the locate activity holds the codes to remove.
		switch (requestCode) {
			case FILTER_TARGETS:
				// Only handle a successful result
				if (resultCode == RESULT_OK) {
					ArrayList<String> result = data.getStringArrayListExtra("result");
					String type = data.getStringExtra("result_type");
					HashMap<String, Object> removedValues = new HashMap<String, Object>();
					// Iterate through each target in the result list.
					switch (type) {
                        // Codes are removed from both the total and the valid map, then the valid
                        // groups are rebuilt from what remains.
                        case "GROUP_TYPE":
                            // First we add the values to be removed in a new array
                            // after that we execute code that accounts for a resulting update
                            // of the list
                            for (String entry : result) {
                                removedValues.put(entry, mSessionValuesList.get(entry));
                                mSessionValuesList.remove(entry);
								mSessionValuesValidList.remove(entry);
                            }
                            // Sync the Hashmap with the ListView Adapter
                            // Populate mSessionGroupValues with each GroupItem
                            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                            // Load both Lists that use the Adapter with the new values
                            scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
                            break;
                        // Same as above, but for the anomaly map and its groups.
                        case "ANOMALY_TYPE":
                            // Remove all filtered targets from the List!
                            for (String entry : result) {
                                mSessionValuesAnomalyList.remove(entry);
                                mSessionValuesList.remove(entry);
                            }
                            // Populate mSessionGroupValuesAnomaly with each GroupItem
                            mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                            // Load both Lists that use the Adapter with the new values
                            scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                            break;
                    }
					// Update counter
					scanFragment.updateCounter(mSessionValuesList.size());
				}
				break;
		}	
    }

	/**
	 * startActivityForResult with FILTER_TARGETS routes the answer to onActivityResult. GroupItem
	 * must be Serializable or Parcelable for this putExtra call to compile.
	 */
	protected void launchLocateActivityWithTargetsArray(Class cls, GroupItem groupValues, String type) {
		Intent intent = new Intent(RemoveTagsActivity.this, cls);
		intent.putExtra("TARGET_GROUP", groupValues);
		intent.putExtra("TARGET_TYPE", type);
		startActivityForResult(intent, FILTER_TARGETS);
	}


    // Updates the view with data received from the reader.
	// note that currently we only do for RFID.	
    @Override
    public void updateView(final String topic, final Object details) {
		runOnUiThread(() -> {
            switch (topic) {
                case "RFID": {
                    // Only the "RFID" topic is handled, and its details must be an ArrayList of
                    // code strings. Other topics are ignored.
                    ArrayList<String> eventData = (ArrayList<String>) details;
                    // Iterate exposed values from event
                    for (String entry : eventData) {
                        // If we don't have the target already on the list!
                        if (!mSessionValuesList.containsKey(entry)) {
                            // A code already in the session map is skipped, so repeated reads
                            // neither add an entry nor raise the counter. The placeholder carries
                            // only the code until the server answers.
                            Item newItemEntry = new Item(false, false, entry,null, null, null,
                                    null, null, null, -1, 0, null, null, null, null,
                                    null, null, null,
                                    null);
                            mSessionValuesList.put(entry, newItemEntry);
                            // Codes wait here until a server response names them. At 30 or more
                            // pending codes, a copy is sent at once. Below that, a Timer sends a
                            // copy 2000 ms later. For example, an event leaving 12 codes pending
                            // waits 2 s, while one leaving 30 pending goes out immediately. Each
                            // event below the threshold schedules its own Timer.
                            mSessionValuesListToIdentify.put(entry, newItemEntry);
                        }
                    }
                    // Update counter of items read.
                    scanFragment.updateCounter(mSessionValuesList.size());
                    // Fetch information about the tags.
                    if (mDoFetchServerData) {
                        // Configure timer to launch the interrogation request that fetches
                        // data from the server regarding the still unidentified tags
                        // that still remain!
                        final Timer launchInterrogation = new Timer();
                        // If there are 30 or more values in the List, we call
                        // the interrogation now!
                        if (mSessionValuesListToIdentify.size() >= 30) {
                            // ClonedValues that will be used in this interrogation
                            HashMap<String, Item> clonedValues =
                                    (HashMap<String, Item>)mSessionValuesListToIdentify.clone();
                            // Call interrogation
                            interrogate(clonedValues);
                            // Stop the timer from running!
                            launchInterrogation.cancel();
                            // or instead, schedule the interrogation to be run 2 seconds from
                            // now.
                        } else {
                            // Do the interrogation with remaining targets that have not been identified
                            // after a few seconds.
                            launchInterrogation.schedule(
                                    new TimerTask() {
                                        // Runs 2000 ms after scheduling and ends its Timer, then
                                        // copies on the UI thread whatever is pending at that
                                        // moment, including codes read after it was scheduled. In
                                        // the immediate branch, cancel() ends the thread the unused
                                        // Timer started.
                                        @Override
                                        public void run() {
                                            launchInterrogation.cancel();
                                            runOnUiThread(() -> {
                                                // ClonedValues that will be used in this interrogation
                                                HashMap<String, Item> clonedValues =
                                                        (HashMap<String, Item>)mSessionValuesListToIdentify.clone();
                                                // Call interrogation
                                                interrogate(clonedValues);
                                            });
                                        }
                                    }, 2000);
                        }
                    }
                    break;
                }
            }			
        });  
	}

	/**
	 * Sends {"details":"default","identifiers":[{"code":...}]} to items/content. mAPIListener is
	 * replaced on every call. Results are merged into the session maps rather than replacing them.
	 */
	public void interrogate(HashMap<String, Item> payload) {
		final HashMap<String, Item> responseValues = new HashMap<String, Item>();
		// mAPIListener that is passed to API.getScanData().
		mAPIListener = new APIListener() {
			@Override
			public void getUpdatedList(JSONObject updatedList) {
				// Transform JSONObject into Item entries
				try {
					// getJSONArray throws JSONException when a key is missing. The catch below
					// then skips every later array, but entries already parsed are still applied
					// after the catch.
					if (updatedList.getJSONArray("items").length() > 0) {
						for (int index = 0; index < updatedList.getJSONArray("items").length(); index++) {
							// Transform entry into an Item instance.
							JSONObject entryJson = updatedList.getJSONArray("items").getJSONObject(index);

							// Only the first identifier's code is used as the key. An empty
							// identifiers array throws and ends parsing as described above.
							String code = entryJson.getJSONArray("identifiers").getJSONObject(0).getString("code");
							String id = entryJson.getString("id");
							String productId = entryJson.getJSONObject("productSize").getJSONObject("product").getString("id");
							String sizeId = entryJson.getJSONObject("productSize").getJSONObject("size").getString("id");
                            String companyId = entryJson.optString("companyId", "");
							// We account for the condition where the JSONObject has a null field
							String companyName;
							// isNull is true both for a missing key and for JSON null. In those
							// cases the company object is not read and the name becomes "Unknown".
							if (entryJson.isNull("companyId")) {
								companyName = "Unknown";
							} else {
								companyName = entryJson.getJSONObject("company").getString("name");
							}

							String productName = entryJson.getJSONObject("productSize").getJSONObject("product").getString("name");
							String sizeName = entryJson.getJSONObject("productSize").getJSONObject("size").getString("name");
							int cycles = entryJson.getInt("cycles");
                            String currentZone = entryJson.getString("currentZoneId");
							String createdAt = entryJson.getString("createdAt");
							String lastMoveTime = entryJson.getString("lastMoveTime");
							Item item = new Item(false, true, code, id, productId, sizeId,
                                    companyId, productName, sizeName, cycles, 0, companyName, currentZone,
                                    null, null, null,
									createdAt, lastMoveTime, null);
							// Keyed by code, so an entry in a later array with the same code
							// replaces this one.
							responseValues.put(code, item);
						}
					}

					if (updatedList.getJSONArray("containers").length() > 0) {
						for (int index = 0; index < updatedList.getJSONArray("containers").length(); index++) {
							// Transform entry into an Item instance.
							JSONObject entryJson = updatedList.getJSONArray("containers").getJSONObject(index);

							String code = entryJson.getJSONArray("identifiers").getJSONObject(0).getString("code");
							String id = entryJson.getString("id");
							String productId = entryJson.getJSONObject("productSize").getJSONObject("product").getString("id");
							String sizeId = entryJson.getJSONObject("productSize").getJSONObject("size").getString("id");
							String companyId = entryJson.optString("companyId", "");
							// We account for the condition where the JSONObject has a null field
							String companyName;
							if (entryJson.isNull("companyId")) {
								companyName = "Unknown";
							} else {
								companyName = entryJson.getJSONObject("company").getString("name");
							}

							String productName = entryJson.getJSONObject("productSize").getJSONObject("product").getString("name");
							String sizeName = entryJson.getJSONObject("productSize").getJSONObject("size").getString("name");
							int cycles = entryJson.getInt("cycles");
							String currentZone = entryJson.getString("currentZoneId");
							String createdAt = entryJson.getString("createdAt");
							String lastMoveTime = entryJson.getString("lastMoveTime");
							Item item = new Item(false, true, code, id, productId, sizeId,
									companyId, productName, sizeName, cycles, 0, companyName, currentZone,
									null, null, null,
									createdAt, lastMoveTime, null);
							responseValues.put(code, item);
						}
					}


					// Unknown codes are plain strings. Setting both product and size names to
					// "Unknown" is what later routes them into the anomaly map.
					if (updatedList.getJSONArray("unknownCodes").length() > 0) {
						for (int index = 0; index < updatedList.getJSONArray("unknownCodes").length(); index++) {
							// Transform entry into an Item instance.
							String code = updatedList.getJSONArray("unknownCodes").getString(index);
							Item unknownCode = new Item(false, true, code, null, null, null,
									null, "Unknown", "Unknown", -1, 0,
									"Unknown", null, null, null, null,
									null, null, null);
							// We create a new full object with the tagID and type exposed
							responseValues.put(code, unknownCode);
						}
					}

					if (updatedList.getJSONArray("unknownObjects").length() > 0) {
						for (int index = 0; index < updatedList.getJSONArray("unknownObjects").length(); index++) {
							// Transform entry into an Item instance.
							String id = updatedList.getJSONArray("unknownObjects").getJSONObject(index).getString("id");
							String code = updatedList.getJSONArray("unknownObjects").getJSONObject(index).getString("code");
							Item unknownObject = new Item(false, true, code, id, null, null,
									null, "Unknown", "Unknown", -1, 0,
									"Unknown", null, null, null, null,
									null, null, null);
							// We create a new full object with the objectID and tagID-code exposed
							responseValues.put(code, unknownObject);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// After we fetched a new updated list, we use this code
				// to update the UI!
				// Iterate over each new value obtained
				// and replace the original values on the List with Items obtained
				for (Map.Entry<String, Item> updatedEntry : responseValues.entrySet()) {
                    // Only codes named in the response leave the pending map. Codes the server
                    // left out stay pending and are sent again by the next interrogation.
                    mSessionValuesListToIdentify.remove(updatedEntry.getKey());
					// Codes no longer in the session list are not added back.
					if (!mSessionValuesList.containsKey(updatedEntry.getKey())) {
						continue;
					}
					mSessionValuesList.put(updatedEntry.getKey(), updatedEntry.getValue());
					// We sort the values in two different maps. One goes for Anomaly Map, other for Valid Map
					if (updatedEntry.getValue().getProductName().equals("Unknown") && updatedEntry.getValue().getSizeName().equals("Unknown")) {
						// An item goes to the anomaly map only when both names are exactly
						// "Unknown". An item with only one "Unknown" name counts as valid.
						mSessionValuesAnomalyList.put(updatedEntry.getKey(), updatedEntry.getValue());
					} else {
						mSessionValuesValidList.put(updatedEntry.getKey(), updatedEntry.getValue());
					}
				}
				// Populate mSessionGroupValues with each GroupItem
				mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
				mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
				// Load both Lists that use the Adapter with the new values
				scanFragment.updateAdapter(mSessionValuesValidList, mSessionGroupValuesList);
				scanFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
				scanFragment.updateCounter(mSessionValuesList.size());
			}
		};
		// Build the payload with the codes to identify
		String payloadString = new String();
		JSONObject jsonPayload = new JSONObject();
		JSONArray identifiers = new JSONArray();
		try {
			// Tag identifiers
			for (Map.Entry<String, Item> entry : payload.entrySet() ) {
				JSONObject containerCode = new JSONObject();
				// The code is read from the Item value, not from the map key.
				containerCode.put("code", entry.getValue().getCode());
				identifiers.put(containerCode);
			}
			// Details key with default value
			jsonPayload.put("details", "default");
			jsonPayload.put("identifiers", identifiers);
			payloadString = jsonPayload.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The response is handled by mAPIListener above, which rebuilds both group maps and
		// refreshes both lists and the counter.
		API.getScanData(new SimpleAPIRequestListener(this), payloadString, mAPIListener, "items/content");
	}


	public HashMap<TripleKey, GroupItem> formatSessionGroupValues(HashMap<String, Object> values) {
		HashMap<String, Item> clonedValues = (HashMap<String, Item>)values.clone();
		HashMap<TripleKey, GroupItem> newSessionGroupValuesList = new HashMap<TripleKey, GroupItem>();
		// Iterate through all items in Item ArrayList to see how many different
		// product/size combinations exist
		for (Map.Entry<String, Item> entry : clonedValues.entrySet()) {
			// Items with a null product or size name are skipped. Placeholders created in
			// updateView have null names, so codes still awaiting the server never appear in any
			// group.
			if (entry.getValue().getProductName() != null && entry.getValue().getSizeName() != null) {
				if (entry.getValue().getProductName() == "Unknown" && entry.getValue().getSizeName() == "Unknown") {
					if (newSessionGroupValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {
						GroupItem unknownGroup = newSessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));
						unknownGroup.add(entry.getValue());
					} else {
						ArrayList<Object> newItemsList = new ArrayList<Object>();
						newItemsList.add(entry.getValue());
						GroupItem newGroup = new GroupItem(null, null, null, entry.getValue().getProductName(), entry.getValue().getSizeName(), entry.getValue().getCompanyName(), -1, newItemsList);
						newSessionGroupValuesList.put(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()), newGroup);
					}
				} else {
					// If we have already a GroupItem with such a combination, we will just
					// append the whole item to the individual list values
					if (newSessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName())) != null) {
						GroupItem groupToUpdate = newSessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));
						groupToUpdate.add(entry.getValue());
					} else {
						ArrayList<Object> newItemsList = new ArrayList<Object>();
						newItemsList.add(entry.getValue());
						// The group's ids and company come from the first item of that
						// product/size pair. HashMap iteration order is unspecified, so which item
						// that is can vary. For example, items A/M, A/M and B/L give two groups
						// holding 2 and 1 items.
						GroupItem newGroup = new GroupItem(entry.getValue().getProductId(), entry.getValue().getSizeId(), entry.getValue().getCompanyId(), entry.getValue().getProductName(), entry.getValue().getSizeName(), entry.getValue().getCompanyName(), -1, newItemsList);
						newSessionGroupValuesList.put(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()), newGroup);
					}
				}
			}
		}
		return newSessionGroupValuesList;
	}


	// Variant of formatSessionGroupValues() for the anomaly list: groups are
	// built without product/size/company ids.
	public HashMap<TripleKey, GroupItem> formatSessionGroupValuesAnomaly(HashMap<String, Object> values) {
		HashMap<String, Item> clonedValues = (HashMap<String, Item>)values.clone();
		HashMap<TripleKey, GroupItem> newSessionGroupValuesList = new HashMap<TripleKey, GroupItem>();
		// Iterate through all items in Item ArrayList to see how many different
		// product/size combinations exist
		for (Map.Entry<String, Item> entry : clonedValues.entrySet()) {
			if (entry.getValue().getProductName() != null && entry.getValue().getSizeName() != null) {
				if (newSessionGroupValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {
					GroupItem unknownGroup = newSessionGroupValuesList.get(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()));
					unknownGroup.add(entry.getValue());
				} else {
					ArrayList<Object> newItemsList = new ArrayList<Object>();
					newItemsList.add(entry.getValue());
					GroupItem newGroup = new GroupItem(null, null, null, entry.getValue().getProductName(), entry.getValue().getSizeName(), entry.getValue().getCompanyName(), -1, newItemsList);
					newSessionGroupValuesList.put(new TripleKey<>(entry.getValue().getProductName(), entry.getValue().getSizeName()), newGroup);
				}
			}
		}
		return newSessionGroupValuesList;
	}


	/**
	 * Asks for confirmation, then sends every code in mSessionValuesList to items/All. This
	 * includes codes never identified, since their placeholders are Items too. After a 2xx
	 * response a dialog shows, and the activity finishes 3000 ms later unless the user dismisses
	 * the dialog first.
	 */
	public void deletePayload() {
        // Initialize handler
        final Handler resultHandler = new Handler();
        // Alertdialog setup
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert);
        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert);
        // After the request ends, this logic executes
        resultBuilder.setTitle(R.string.response)
                .setMessage(R.string.delete_ok)
                .setCancelable(true);
        final AlertDialog resultMessage = resultBuilder.create();
		// Implement Postrequest for deleting items
		mPostRequestListener = new PostRequestListener() {
			@Override
			public void onPostRequestStarted() {}

			@Override
			public void onPostRequestEnded(int responseCode) {
                // Display result to the user
                // Valid response
                if (responseCode >= 200 && responseCode < 300) {
                    // We make the user know via an alert that the delete was sucessfull,
                    // then we close this activity
                    // Finally we dismiss the dialogs after 3 seconds!
                    // Get the Dialog
                    resultMessage.show();
                    // Reference to the Runnable
                    final AlertDialog theDialog = resultMessage;
                    // Here we define with a runnable
                    Runnable theRunnable = () -> {
                        // Dismiss if it is showing
                        if (theDialog.isShowing()) {
                            // Dismiss the dialog!
                            theDialog.dismiss();
                            // Finish activity
                            finish();
                        }
                    };
                    // When the dialog is dismissed, we remove the pending callback
                    resultMessage.setOnDismissListener(dialog -> resultHandler.removeCallbacks(theRunnable));
                    // This will dismiss the dialog three seconds after it is shown
                    // only if it was not manually dismissed by the user!
                    resultHandler.postDelayed(theRunnable, 3000);
                    // Invalid response
                } else {
					// Notify user
					runOnUiThread(() -> {
                        Toast.makeText(mContext, "An unknown error has occurred", Toast.LENGTH_LONG).show();
                    });
                }
			}
		};
        // Show questioning dialog to the user
        confirmBuilder.setTitle(R.string.confirmation)
                .setMessage(R.string.confirm_delete)
            .setPositiveButton(R.string.yes, (dialog, which) -> {
                // Prepare JSONObject with all tags
                JSONObject payload = new JSONObject();
                try {
                    // JSONArray of tags
                    JSONArray itemsList = new JSONArray();
                    // Format code into a JSONArray
                    for (Map.Entry<String, Object> entry : mSessionValuesList.entrySet()) {
                        // JSONObject that gets furtherly added to the main JSONArray
                        JSONObject entryCode = new JSONObject();
                        // Values, when instances of Item class
                        if (entry.getValue() instanceof Item) {
                            // An entry that is neither an Item nor a Container adds an empty
                            // object to the array.
                            entryCode.put("code", ((Item)entry.getValue()).getCode());
                        }
                        // Values, when instances of Container class
                        if (entry.getValue() instanceof Container) {
                            entryCode.put("code", ((Container)entry.getValue()).getCode());
                        }
                        // Add JSONObject to JSONArray
                        itemsList.put(entryCode);
                    }
                    // Populate the JSONObject payload with the full array
                    payload.put("identifiers", itemsList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Request the deletion of all tags
                API.deletePayload(payload, "items/All", mPostRequestListener);
            })
            .setNegativeButton(R.string.no, (dialog, which) -> {
                // Do nothing
            }).show();
	}

}

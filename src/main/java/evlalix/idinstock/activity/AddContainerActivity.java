/*
 * Builds or edits a container's content from RFID reads. Tag codes from the reader are registered
 * at once as placeholders. They are then sent to the items/content lookup and sorted into a valid
 * map or an anomaly map. Both maps are grouped by product and size for the fragment. A single-read
 * callback looks up the target container and then switches the reader to READ_STREAM; a
 * CONTAINER_UPDATE extra preloads that container instead. The session maps are fields shared by
 * the reader callbacks, the API response lambdas and the fragment's clear and remove listeners;
 * each change regroups the maps and pushes them, with the counter, to the fragment. Confirming
 * returns the valid items, stamped with the container id, and the container with RESULT_OK.
 */
package evlalix.idinstock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.APIListener;
import evlalix.idinstock.Listeners.AddContainerFragmentListener;
import evlalix.idinstock.Listeners.AddContainerListener;
import evlalix.idinstock.Listeners.GetJsonResponseInterface;
import evlalix.idinstock.Listeners.GetResponseInterface;
import evlalix.idinstock.Listeners.GroupedCompanyListAdapterListener;
import evlalix.idinstock.Listeners.ScanFragmentListener;
import evlalix.idinstock.Listeners.SimpleAPIRequestListener;
import evlalix.idinstock.R;
import evlalix.idinstock.fragment.AddContainerFragment;
import evlalix.idinstock.utility.API;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.StatusMonitor;
import evlalix.idinstock.utility.TripleKey;
import evlalix.idinstock.utility.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContainerActivity extends SuperEBActivity {

    static final int FILTER_TARGETS = 1;
    public static String TAG = "Locate Tag Activity";
    private static String NO_TARGET = "no target";

    private Context mContext;
    private AddContainerFragment addContainerFragment;
    private StatusMonitor statusMonitor;

    /**
     * Every code read in this session, keyed by code. A code first holds a bare placeholder Item
     * and is replaced by the identified entry when the server answers. Its size is the counter
     * shown by the fragment. updateView treats any code missing from this map as new, so removing
     * a code lets the next read of that tag queue it for lookup again.
     */
    private HashMap<String, Object> mSessionValuesList;
    /**
     * Identified items accepted into the container, keyed by code. This class puts only Item
     * values here, and this map is the only source of the CONTENT result.
     */
    private HashMap<String, Object> mSessionValuesValidList;
    /**
     * Identified entries kept out of the result: codes the server marks unknown, and items whose
     * product and size are not on the order list.
     */
    private HashMap<String, Object> mSessionValuesAnomalyList;
    /**
     * Entries are removed from this map as the server identifies their codes.
     */
    private HashMap<String, Object> mSessionValuesListToIdentify;

    /**
     * Derived from mSessionValuesValidList by formatSessionGroupValues. It is rebuilt from scratch
     * after each change rather than patched in place.
     */
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesList;
    private HashMap<TripleKey, GroupItem> mSessionGroupValuesAnomalyList;
    /**
     * Ordered quantities keyed by product name and size name, taken from the ORDER_LIST extra. It
     * stays null when the extra is absent. When it is non-empty, interrogate accepts an item as
     * valid only if its product and size key is present here.
     */
    private HashMap<TripleKey, Integer> mSessionOrderValuesList;

    /**
     * The container being filled. It comes from CONTAINER_UPDATE or from the single-read lookup,
     * and it must be set before confirmation, which reads its id.
     */
    private Container mContainer;
    private Container containerUpdate;

    /**
     * Gates the server lookup in updateView. When it is false, RFID reads are only counted and
     * never identified. No code in this class assigns it after initialisation.
     */
    private boolean mDoFetchServerData = true;

    private AddContainerFragmentListener mAddContainerFragmentListener;
    private GroupedCompanyListAdapterListener mGroupedListAdapterListener;
    private GetResponseInterface mGetResponseProductsInterface;
    private GetJsonResponseInterface mGetJsonResponseInterface;
    private GetResponseInterface mGetResponseSizesInterface;
    private AddContainerListener mAddContainerListener;

    /**
     * Reassigned by every request. Each request keeps the object passed to it, so a later
     * assignment does not redirect the response of a request already sent.
     */
    private APIListener mAPIListener;

    private int previousPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_container);
        initToolbar();

        //initialisation
        statusMonitor = new StatusMonitor();
        mContext = App.getContext();
        addContainerFragment = (AddContainerFragment) getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        mGenericReader = ((App) App.getApplication()).getNordicReader();
        // The read type starts as READ_ONCE. It moves to READ_STREAM once a container is known,
        // either below from CONTAINER_UPDATE or in updateSingleView.
        Reader.setReadType("READ_ONCE");

        mSessionValuesList = new HashMap<>();
        mSessionValuesValidList = new HashMap<>();
        mSessionValuesAnomalyList = new HashMap<>();
        mSessionGroupValuesAnomalyList = new HashMap<>();
        mSessionValuesListToIdentify = new HashMap<>();
        mSessionGroupValuesList = new HashMap<>();

        final Intent intent = getIntent();

        // Callbacks for the fragment's validate and cancel buttons. These are the two exits that
        // set an explicit result.
        mAddContainerFragmentListener = new AddContainerFragmentListener() {
            @Override
            public void OnButtonValidateContentClick() {
                AlertDialog.Builder dialogConfirm = new AlertDialog.Builder(AddContainerActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                AlertDialog.Builder dialogReturn = new AlertDialog.Builder(AddContainerActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                dialogReturn.setTitle(R.string.response)
                        .setMessage("Modifications successful")
                        .setCancelable(true);
                dialogReturn.create();
                dialogConfirm.setTitle(R.string.confirmation)
                        .setMessage("Confirm new content?")
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            // Runs only after the user confirms. Every valid entry is cast to
                            // Item, which holds because this class puts only Items in the valid
                            // map. Each item gets mContainer's id before it is added to the
                            // CONTENT list, so a container must have been loaded or found first.
                            Intent returnIntent = new Intent();
                            ArrayList<Item> returnArray = new ArrayList<>();
                            for (Object entry : mSessionValuesValidList.entrySet()) {
                                ((Map.Entry<String, Item>) entry).getValue().setContainerId(mContainer.getId());
                                returnArray.add(((Map.Entry<String, Item>) entry).getValue());
                            }
                            Bundle b = new Bundle();
                            b.putParcelableArrayList("CONTENT", returnArray);
                            b.putParcelable("CONTAINER", mContainer);
                            returnIntent.putExtras(b);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                        })
                        .show();
            }

            @Override
            public void OnButtonCancelContentClick() {
                // The empty intent carries no data, so the caller only sees RESULT_CANCELED.
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        };

        ScanFragmentListener FragmentListener = new ScanFragmentListener() {
            @Override
            public void OnButtonClearClick() {

            }

            @Override
            public void OnButtonClearItemsClick(String groupType, HashMap<String, Object> itemsList) {
            }

            @Override
            public void OnButtonClearGroupItemsClick(String groupType) {
                // Each case first removes the cleared codes from mSessionValuesList. This makes
                // the counter drop and makes those tags count as new for updateView, so reading
                // them again sends them for lookup again. Fresh maps are then pushed to the
                // fragment.
                switch (groupType) {
                    case "GROUP_TYPE":
                        for (String key : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(key);
                        }
                        mSessionValuesValidList.clear();
                        mSessionValuesValidList = new HashMap<>();
                        mSessionGroupValuesList.clear();
                        mSessionGroupValuesList = new HashMap<>();
                        addContainerFragment.updateContentValues(mSessionValuesValidList, mSessionGroupValuesList);
                        break;
                    // Same as GROUP_TYPE, with one addition: the order adapter is refreshed so the
                    // ordered quantities are shown against the now empty content.
                    case "ORDER_TYPE":
                        for (String key : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(key);
                        }
                        mSessionValuesValidList.clear();
                        mSessionValuesValidList = new HashMap<>();
                        mSessionGroupValuesList.clear();
                        mSessionGroupValuesList = new HashMap<>();
                        addContainerFragment.updateContentValues(mSessionValuesValidList, mSessionGroupValuesList);
                        addContainerFragment.updateOrderAdapter(mSessionOrderValuesList);
                        break;
                    // Only the anomaly side is reset. Regrouping the emptied map gives an empty
                    // group map, and the valid content is left as it was.
                    case "ANOMALY_TYPE":
                        for (String key : mSessionValuesAnomalyList.keySet()) {
                            mSessionValuesList.remove(key);
                        }
                        mSessionValuesAnomalyList.clear();
                        mSessionValuesAnomalyList = new HashMap<>();
                        mSessionGroupValuesAnomalyList.clear();
                        mSessionGroupValuesAnomalyList = new HashMap<>();
                        mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                        addContainerFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                        break;
                    // Any other group type clears the valid content exactly like GROUP_TYPE.
                    default:
                        for (String key : mSessionValuesValidList.keySet()) {
                            mSessionValuesList.remove(key);
                        }
                        mSessionValuesValidList.clear();
                        mSessionValuesValidList = new HashMap<>();
                        mSessionGroupValuesList.clear();
                        mSessionGroupValuesList = new HashMap<>();
                        addContainerFragment.updateContentValues(mSessionValuesValidList, mSessionGroupValuesList);
                }
                // The counter is the size of mSessionValuesList. It counts placeholders and
                // anomalies as well as valid items.
                addContainerFragment.updateCounter(mSessionValuesList.size());
            }

            @Override
            public void OnButtonSendClick() {

            }

            @Override
            public void OnButtonAddContainerClick() {

            }

            @Override
            public void OnButtonEditContainerClick(Object containerToPatch) {

            }

            @Override
            public void OnItemSelected(GroupItem groupItem) {

            }

            @Override
            public void OnExpressCheck(boolean isActive) {

            }

            @Override
            public void OnLoadingMissingList() {

            }
        };

        mGroupedListAdapterListener = new GroupedCompanyListAdapterListener() {
            @Override
            public void OnClick(TripleKey key) {

            }

            @Override
            public void OnLongClick(TripleKey key) {
                GroupItem tmpGroup = mSessionGroupValuesList.get(key);
            }

            @Override
            public void OnRemoveIconClick(TripleKey key) {
                // Removes every member of the tapped group from both the session map and the valid
                // map by its code, whether the member is an Item or a Container. The group map is
                // then rebuilt from what remains. Example: removing the (Shirt, M) group holding
                // codes c1 and c2 drops both codes, leaves (Pants, L) untouched and lowers the
                // counter by 2.
                GroupItem groupToRemove = mSessionGroupValuesList.get(key);
                for (Object entryToRemove : groupToRemove.getItemsList()) {
                    if (groupToRemove.getItemsList() != null) {
                        if (entryToRemove instanceof Item) {
                            mSessionValuesList.remove(((Item) entryToRemove).getCode());
                            mSessionValuesValidList.remove(((Item) entryToRemove).getCode());
                        }
                        if (entryToRemove instanceof Container) {
                            mSessionValuesList.remove(((Container) entryToRemove).getCode());
                            mSessionValuesValidList.remove(((Container) entryToRemove).getCode());
                        }
                    }
                }
                // The group map is rebuilt from the valid map rather than by deleting the key, so
                // it always matches the map it is derived from.
                mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                addContainerFragment.updateContentValues(mSessionValuesValidList, mSessionGroupValuesList);
                addContainerFragment.updateCounter(mSessionValuesList.size());
                System.out.println("-----------TEST : " + String.valueOf(mSessionValuesList));
            }
        };

        GroupedCompanyListAdapterListener OrderListAdapterListener = new GroupedCompanyListAdapterListener() {
            @Override
            public void OnClick(TripleKey key) {

            }

            @Override
            public void OnLongClick(TripleKey key) {

            }

            @Override
            public void OnRemoveIconClick(TripleKey key) {
                // Works like the content-list removal, but it ignores a key with no group. It also
                // refreshes the order adapter so the ordered quantities reflect the smaller
                // content.
                GroupItem groupToRemove = mSessionGroupValuesList.get(key);
                if (groupToRemove != null) {
                    for (Object entryToRemove : groupToRemove.getItemsList()) {
                        if (entryToRemove instanceof Item) {
                            mSessionValuesList.remove(((Item) entryToRemove).getCode());
                            mSessionValuesValidList.remove(((Item) entryToRemove).getCode());
                        }
                        if (entryToRemove instanceof Container) {
                            mSessionValuesList.remove(((Container) entryToRemove).getCode());
                            mSessionValuesValidList.remove(((Container) entryToRemove).getCode());
                        }
                    }
                    mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                    addContainerFragment.updateContentValues(mSessionValuesValidList, mSessionGroupValuesList);
                    addContainerFragment.updateOrderAdapter(mSessionOrderValuesList);
                    addContainerFragment.updateCounter(mSessionValuesList.size());
                }
            }
        };

        GroupedCompanyListAdapterListener AnomalyListAdapterListener = new GroupedCompanyListAdapterListener() {
            @Override
            public void OnClick(TripleKey key) {

            }

            @Override
            public void OnLongClick(TripleKey key) {

            }

            @Override
            public void OnRemoveIconClick(TripleKey key) {
                // Anomaly groups are looked up in the anomaly group map, and their codes leave the
                // anomaly map instead of the valid map. The regrouping uses the anomaly formatter,
                // which also groups entries that have no product or size name.
                GroupItem groupToRemove = mSessionGroupValuesAnomalyList.get(key);
                if (groupToRemove != null) {
                    for (Object entryToRemove : groupToRemove.getItemsList()) {
                        if (entryToRemove instanceof Item) {
                            mSessionValuesList.remove(((Item) entryToRemove).getCode());
                            mSessionValuesAnomalyList.remove(((Item) entryToRemove).getCode());
                        }
                        if (entryToRemove instanceof Container) {
                            mSessionValuesList.remove(((Container) entryToRemove).getCode());
                            mSessionValuesAnomalyList.remove(((Container) entryToRemove).getCode());
                        }
                    }
                    mSessionGroupValuesAnomalyList = formatSessionGroupValuesAnomaly(mSessionValuesAnomalyList);
                    addContainerFragment.updateAnomalyAdapter(mSessionValuesAnomalyList, mSessionGroupValuesAnomalyList);
                    addContainerFragment.updateCounter(mSessionValuesList.size());
                    System.out.println("-----------TEST : " + String.valueOf(mSessionValuesList));
                }
            }
        };

        addContainerFragment.setListeners(mAddContainerFragmentListener, mGroupedListAdapterListener, OrderListAdapterListener, AnomalyListAdapterListener, FragmentListener);

        //récupérer valeurs envoyées par l'intent
        if (intent.getParcelableExtra("CONTAINER_UPDATE") != null) {
            // The existing container's content seeds only the valid map, not mSessionValuesList.
            // Its items therefore are not counted, and reading one of those tags sends it for
            // lookup, which puts the same code back into the valid map.
            containerUpdate = intent.getParcelableExtra("CONTAINER_UPDATE");
            mContainer = containerUpdate;
            ArrayList<Item> content = mContainer.getContent();
            for (Item itemEntry : content) {
                mSessionValuesValidList.put(itemEntry.getCode(), itemEntry);
            }
            // The target container is already known, so reads no longer need to identify it.
            Reader.setReadType("READ_STREAM");
            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
            addContainerFragment.updateContainerValues(containerUpdate);
            addContainerFragment.updateContentValues(mSessionValuesValidList, mSessionGroupValuesList);
        }

        if (intent.getSerializableExtra("ORDER_LIST") != null) {
            // The cast is unchecked, so the extra must really be a HashMap keyed by TripleKey with
            // Integer values.
            mSessionOrderValuesList = (HashMap<TripleKey, Integer>) intent.getSerializableExtra("ORDER_LIST");
            addContainerFragment.updateOrderAdapter(mSessionOrderValuesList);
        }

        // This check runs last, so DELIVERY_EXPRESS resets the read type to READ_ONCE even after a
        // CONTAINER_UPDATE has set READ_STREAM.
        if (intent.getStringExtra("DELIVERY_EXPRESS") != null) {
            Reader.setReadType("READ_ONCE");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mNordicReader.setEPCToTrace("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reader preset is applied before the activity registers as a listener. This
        // registration is paired with removeListener in onPause, so reader events reach this
        // activity only while it is resumed.
        this.getActivityReaderPreset(this);
        if (null != mNordicReader) {
            mNordicReader.addListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mNordicReader) {
            // Clears the traced EPC as onStart does and unregisters from the reader, which undoes
            // the registration made in onResume.
            mNordicReader.setEPCToTrace("");
            mNordicReader.removeListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // When the drawer is open, the superclass handles the key. Otherwise a sub-list returns to
        // the main list, and only the main list finishes the activity. Finishing here sets no
        // result, so the caller receives Android's default RESULT_CANCELED.
        if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        } else {
            if (!addContainerFragment.isOnMainList()) {
                addContainerFragment.showMainList();
            } else {
                finish();
            }
        }
    }

    @Override
    public void updateViewWithRssi(HashMap<String, Integer> eventData) {

    }

    @Override
    public void updateMapView(HashMap<String, Item> eventData) {
    }

    @Override
    public void updateSingleView(String eventData) {
        // Looks up a single read code through items/content and treats the answer as a container.
        // The local updatedParams map is never used.
        System.out.println("###############UPDATE SINGLE READ :" + eventData);
        HashMap<String, Object> updatedParams = new HashMap<>();
        mAPIListener = updatedList -> {
            System.out.println("###############UPDATED :" + String.valueOf(updatedList));
            if (updatedList != null) {
                try {
                    // Only the first returned container is adopted. Its content is merged into
                    // the valid map, and the reader then switches to stream mode.
                    if (updatedList.getJSONArray("containers").length() > 0) {
                        // Each content entry takes its code from the first identifier, an empty
                        // company id when companyId is absent, and the company name "Unknown" when
                        // companyId is null. Its last argument is the container's id, which links
                        // the item to this container.
                        JSONObject containerEntry = updatedList.getJSONArray("containers").getJSONObject(0);
                        System.out.println("############CONTAINER : " + containerEntry);
                        ArrayList<Item> containerContent = new ArrayList<>();
                        Item item;
                        for (int y = 0; y < containerEntry.getJSONArray("content").length(); y++) {
                            JSONObject contentEntry = containerEntry.getJSONArray("content").getJSONObject(y);
                            item = new Item(false,true,
                                    contentEntry.getJSONArray("identifiers").getJSONObject(0).getString("code"),
                                    contentEntry.getString("id"),
                                    contentEntry.getJSONObject("productSize").getJSONObject("product").getString("id"),
                                    contentEntry.getJSONObject("productSize").getJSONObject("size").getString("id"),
                                    contentEntry.optString("companyId",""),
                                    contentEntry.getJSONObject("productSize").getJSONObject("product").getString("name"),
                                    contentEntry.getJSONObject("productSize").getJSONObject("size").getString("name"),
                                    contentEntry.getInt("cycles"),
                                    0,
                                    contentEntry.isNull("companyId") ? "Unknown" : contentEntry.getJSONObject("company").getString("name"),
                                    contentEntry.getString("currentZoneId"),
                                    null,
                                    null,
                                    null,
                                    contentEntry.getString("createdAt"),
                                    contentEntry.getString("lastMoveTime"),
                                    containerEntry.getString("id"));
                            containerContent.add(item);
                            // The put replaces by code, so an item already in the valid map, for
                            // example from CONTAINER_UPDATE, is overwritten rather than
                            // duplicated.
                            mSessionValuesValidList.put(contentEntry.getJSONArray("identifiers").getJSONObject(0).getString("code"), item);
                        }
                        // The container's company id becomes an empty string and its company name
                        // "Unknown" when companyId is null. The parsed content list goes inside
                        // the container.
                        mContainer = new Container(false,
                                false,
                                containerEntry.getJSONArray("identifiers").getJSONObject(0).getString("code"),
                                containerEntry.getString("id"),
                                containerEntry.getJSONObject("productSize").getJSONObject("product").getString("id"),
                                containerEntry.getJSONObject("productSize").getJSONObject("size").getString("id"),
                                containerEntry.isNull("companyId") ? "" : containerEntry.getJSONObject("company").getString("id"),
                                containerEntry.getJSONObject("productSize").getJSONObject("product").getString("name"),
                                containerEntry.getJSONObject("productSize").getJSONObject("size").getString("name"),
                                containerEntry.getInt("cycles"),
                                -1,
                                containerEntry.isNull("companyId") ? "Unknown" : containerEntry.getJSONObject("company").getString("name"),
                                containerEntry.getString("currentZoneId"),
                                containerEntry.getString("destinationZoneId"),
                                null,
                                null,
                                containerEntry.getString("createdAt"),
                                containerEntry.getString("lastMoveTime"),
                                containerContent);
                        Toast.makeText(mContext, "Container found : " + mContainer.getCode(), Toast.LENGTH_SHORT).show();
                        // Regrouping after the merge makes the content list show the found
                        // container's items together with those already accepted.
                        mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
                        addContainerFragment.updateContainerValues(mContainer);
                        addContainerFragment.updateContentValues(mSessionValuesValidList, mSessionGroupValuesList);
                        Reader.setReadType("READ_STREAM");
                    } else {
                        if (getIntent().getStringExtra("DELIVERY_EXPRESS") != null) {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The request body for a read code "X1" is an object with details set to "default" and
        // identifiers set to [{"code":"X1"}]. If building it throws, an empty string is sent
        // instead.
        JSONObject jsonPayload = new JSONObject();
        JSONArray identifiers = new JSONArray();
        JSONObject containerCode = new JSONObject();
        String payloadString = new String();
        try {
            containerCode.put("code", eventData);
            identifiers.put(containerCode);
            jsonPayload.put("details", "default");
            jsonPayload.put("identifiers", identifiers);
            payloadString = jsonPayload.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is asynchronous, and mAPIListener runs when its response arrives.
        API.getScanData(new SimpleAPIRequestListener(this), payloadString, mAPIListener, "items/content");
    }

    @Override
    public void updateView(String fragmentName, final Object eventData) {
        // The whole handler runs on the UI thread, and the timer path below also goes back through
        // runOnUiThread. This keeps the session maps and the fragment updates on the main thread.
        runOnUiThread(() -> {
            switch (fragmentName) {
                case "RFID":
                    ArrayList<String> codesToIdentify = new ArrayList<>();

                    // The RFID event data must be an ArrayList of code strings; the cast is
                    // unchecked.
                    ArrayList<String> tmpEventData = (ArrayList<String>) eventData;
                    for (String entry : tmpEventData) {
                        // A placeholder is inserted at once, before any answer, so the same tag
                        // read again while its lookup is pending is not queued a second time.
                        // Example: read [A, B], then [B, C] before the reply; the second batch
                        // sends only C.
                        if (!mSessionValuesList.containsKey(entry)) {
                            codesToIdentify.add(entry);
                            Item newItemEntry = new Item(false, false, entry, null, null, null, null, null, null, -1, 0, null, null, null, null, null, null, null, null);
                            mSessionValuesList.put(entry, newItemEntry);
                        }
                    }

                    // The counter rises right away with the placeholders, before the server has
                    // identified anything.
                    addContainerFragment.updateCounter(mSessionValuesList.size());

                    if (mDoFetchServerData) {
                        Timer launchInterrogation = new Timer();
                        // Large batches are looked up at once and small ones after a delay.
                        // Example: 35 new codes go out now; 12 new codes go out 2000 ms later.
                        // Each call has its own list and timer, so small batches are not merged
                        // with each other.
                        if (codesToIdentify.size() >= 30) {
                            interrogate(codesToIdentify);
                            // A java.util.Timer starts its thread when constructed, so the timer
                            // that this path does not use is cancelled to end that thread.
                            launchInterrogation.cancel();
                        } else {
                            TimerTask interrogateTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // This runs once on the Timer's background thread: it ends
                                    // that thread and starts the lookup from the main thread.
                                    launchInterrogation.cancel();
                                    runOnUiThread(() -> interrogate(codesToIdentify));
                                }
                            };
                            // The delay is 2000 ms. The task sends exactly the codes collected by
                            // this call.
                            launchInterrogation.schedule(interrogateTask, 2000);
                        }
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Sends the given codes to items/content. The response lambda turns known items and unknown
     * codes into Items and drops codes that the server reports as containers. It then sorts each
     * Item into the valid or anomaly map and regroups both maps for the fragment.
     */
    public void interrogate(ArrayList<String> payload) {
        // Parsed entries are collected here first and applied to the session maps only after
        // parsing ends.
        HashMap<String, Object> newSessionValuesList = new HashMap<>();
        mAPIListener = updatedList -> {
            if (updatedList != null) {
                try {
                    System.out.println("-------UPDATEDLIST : " + String.valueOf(updatedList));
                    // A JSONException anywhere in the response stops parsing. Entries collected
                    // before the error are still applied by the loop below; the other codes sent
                    // leave the session, so a later read queues them again.
                    if (updatedList.has("items") && updatedList.getJSONArray("items").length() > 0) {
                        Item item;
                        for (int i = 0; i < updatedList.getJSONArray("items").length(); i++) {
                            JSONObject itemJson = updatedList.getJSONArray("items").getJSONObject(i);
                            // The code comes from the first identifier only. The company name
                            // falls back to "Unknown" when companyId is null, while the company id
                            // itself falls back to an empty string.
                            String code = itemJson.getJSONArray("identifiers").getJSONObject(0).getString("code");
                            String id = itemJson.getString("id");
                            String productId = itemJson.getJSONObject("productSize").getJSONObject("product").getString("id");
                            String sizeId = itemJson.getJSONObject("productSize").getJSONObject("size").getString("id");
                            String companyId = itemJson.optString("companyId", "");
                            String companyName = (itemJson.isNull("companyId") ? "Unknown" : itemJson.getJSONObject("company").getString("name"));
                            String productName = itemJson.getJSONObject("productSize").getJSONObject("product").getString("name");
                            String sizeName = itemJson.getJSONObject("productSize").getJSONObject("size").getString("name");
                            int cycles = itemJson.getInt("cycles");
                            String currentZone = itemJson.getString("currentZoneId");
                            String createdAt = itemJson.getString("createdAt");
                            String lastMoveTime = itemJson.getString("lastMoveTime");

                            item = new Item(false, true, code, id, productId, sizeId, companyId, productName, sizeName, cycles, 0,
                                    companyName, currentZone, "", "", "", createdAt, lastMoveTime, "");
                            newSessionValuesList.put(code, item);
                        }
                    }
                    // Unknown codes come back as plain strings. Each becomes an Item named Unknown
                    // for both product and size, and the sorting below sends those Items to the
                    // anomaly map.
                    if (updatedList.has("unknownCodes") && updatedList.getJSONArray("unknownCodes").length() > 0) {
                        Item item;
                        String code;
                        for (int i = 0; i < updatedList.getJSONArray("unknownCodes").length(); i++) {
                            code = updatedList.getJSONArray("unknownCodes").getString(i);
                            item = new Item(false, true, code, null, null, null, null, "Unknown", "Unknown", 0, 0, "Unknown"
                                    , null, "", "", "", null, null, "");
                            newSessionValuesList.put(code, item);
                        }
                    }
                    // Unknown objects carry an identifiers array; the code from the first
                    // identifier gets the same Unknown placeholder.
                    if (updatedList.has("unknownObjects") && updatedList.getJSONArray("unknownObjects").length() > 0) {
                        Item item;
                        String code;
                        for (int i = 0; i < updatedList.getJSONArray("unknownObjects").length(); i++) {
                            code = updatedList.getJSONArray("unknownObjects").getJSONObject(i).getJSONArray("identifiers").getJSONObject(0).getString("code");
                            item = new Item(false, true, code, null, null, null, null, "Unknown", "Unknown", 0, 0, "Unknown"
                                    , null, "", "", "", null, null, "");
                            newSessionValuesList.put(code, item);
                        }
                    }
                    // A read code that turns out to be a container is removed from the session map
                    // and added to no other map, so it leaves the counter and a later read queues
                    // it again.
                    if (updatedList.has("containers") && updatedList.getJSONArray("containers").length() > 0) {
                        for (int i = 0; i < updatedList.getJSONArray("containers").length(); i++) {
                            mSessionValuesList.remove(updatedList.getJSONArray("containers")
                                    .getJSONObject(i)
                                    .getJSONArray("identifiers")
                                    .getJSONObject(0)
                                    .getString("code"));
                        }
                        addContainerFragment.updateCounter(mSessionValuesList.size());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    for (String code : payload) {
                        if (!newSessionValuesList.containsKey(code)) {
                            mSessionValuesList.remove(code);
                        }
                    }
                }
            }

            // Every value collected above is an Item built in this lambda. Each entry replaces its
            // placeholder in mSessionValuesList. A code sent in the request that the answer does
            // not mention stays as a placeholder and is not sent again, because it is already in
            // the session map.
            for (Map.Entry<String, Object> updatedEntry : newSessionValuesList.entrySet()) {
                mSessionValuesListToIdentify.remove(updatedEntry.getKey());
                if (updatedEntry.getValue() instanceof Zone || updatedEntry.getValue() instanceof Container) {
                    mSessionValuesList.remove(updatedEntry.getKey());
                } else {
                    if (updatedEntry.getValue() instanceof Item) {
                        Item itemEntry = (Item) updatedEntry.getValue();
                        // With a non-empty order list, an item whose (product, size) key is not
                        // ordered is an anomaly; otherwise Unknown/Unknown is an anomaly and the
                        // rest are valid. Example: orders {(Shirt, M): 5}; Shirt/M is valid,
                        // Pants/L is an anomaly, and Unknown/Unknown is an anomaly through the
                        // first test.
                        if (mSessionOrderValuesList != null && mSessionOrderValuesList.size() > 0) {
                            if (mSessionOrderValuesList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName())) == null) {
                                mSessionValuesAnomalyList.put(updatedEntry.getKey(), updatedEntry.getValue());
                            }else{
                            if (itemEntry.getProductName().equals("Unknown") && itemEntry.getSizeName().equals("Unknown")) {
                                mSessionValuesAnomalyList.put(updatedEntry.getKey(), updatedEntry.getValue());
                            } else {
                                mSessionValuesValidList.put(updatedEntry.getKey(), updatedEntry.getValue());
                            }
                            }
                            mSessionValuesList.put(updatedEntry.getKey(), updatedEntry.getValue());
                        } else {
                            // Without an order list, only the Unknown/Unknown placeholders become
                            // anomalies, and every named item is valid.
                            if (itemEntry.getProductName().equals("Unknown") && itemEntry.getSizeName().equals("Unknown")) {
                                mSessionValuesAnomalyList.put(updatedEntry.getKey(), updatedEntry.getValue());
                            } else {
                                mSessionValuesValidList.put(updatedEntry.getKey(), updatedEntry.getValue());
                            }
                            mSessionValuesList.put(updatedEntry.getKey(), updatedEntry.getValue());
                        }
                    }
                }
            }
            // Both group maps are rebuilt after each response. The anomaly map here goes through
            // the valid-list formatter, so anomaly entries with no product or size name get no
            // group in this pass.
            mSessionGroupValuesList = formatSessionGroupValues(mSessionValuesValidList);
            mSessionGroupValuesAnomalyList = formatSessionGroupValues(mSessionValuesAnomalyList);
            addContainerFragment.updateContentValues(mSessionValuesValidList, mSessionGroupValuesList);
            addContainerFragment.updateAnomalyAdapter(mSessionValuesAnomalyList,mSessionGroupValuesAnomalyList);
            // The order adapter is refreshed only when the intent supplied an order list.
            if (mSessionOrderValuesList != null) {
                addContainerFragment.updateOrderAdapter(mSessionOrderValuesList);
            }
            addContainerFragment.updateCounter(mSessionValuesList.size());
        };
        String payloadString = new String();
        JSONObject jsonPayload = new JSONObject();
        JSONArray identifiers = new JSONArray();
        try {
            // Every code becomes its own identifier object. Example: ["A1", "B2"] gives
            // identifiers [{"code":"A1"},{"code":"B2"}], with details set to "default".
            for (String entry : payload) {
                JSONObject containerCode = new JSONObject();
                containerCode.put("code", entry);
                identifiers.put(containerCode);
            }
            jsonPayload.put("details", "default");
            jsonPayload.put("identifiers", identifiers);
            payloadString = jsonPayload.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        API.getScanData(new SimpleAPIRequestListener(this), payloadString, mAPIListener,"items/content");
    }

    /**
     * Groups entries by their (product name, size name) key and returns a new map, leaving the
     * argument unchanged. Example: c1 Shirt/M, c2 Shirt/M and c3 Pants/L give two groups: (Shirt,
     * M) with c1 and c2, and (Pants, L) with c3. Items and Containers follow the same rules.
     */
    public HashMap<TripleKey, GroupItem> formatSessionGroupValues(HashMap<String, Object> values) {
        // The loop iterates over a shallow copy. The entries themselves are shared with the
        // caller's map.
        HashMap<String, Object> clonedValues = (HashMap<String, Object>) values.clone();
        HashMap<TripleKey, GroupItem> newSessionGroupValuesList = new HashMap<>();

        for (Map.Entry<String, Object> entry : clonedValues.entrySet()) {

            //formatage des valeurs réponse
            if (entry.getValue() instanceof Item) {
                Item itemEntry = (Item) entry.getValue();
                // An entry with no product name or no size name is skipped entirely. Bare
                // placeholders from updateView are of this kind.
                if (itemEntry.getProductName() != null && itemEntry.getSizeName() != null) {
                    // Entries that pass this test form the Unknown group, which carries null
                    // product, size and company ids and takes its company name from its first
                    // member.
                    if (itemEntry.getProductName() == "Unknown" && itemEntry.getSizeName() == "Unknown") {
                        if (newSessionGroupValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {
                            GroupItem unknownGroup = newSessionGroupValuesList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()));
                            unknownGroup.add(entry.getValue());
                        } else {
                            ArrayList<Object> newItemsList = new ArrayList<>();
                            newItemsList.add(entry.getValue());
                            GroupItem newGroup = new GroupItem(null, null, null, itemEntry.getProductName(), itemEntry.getSizeName(),
                                    itemEntry.getCompanyName(), -1, newItemsList);
                            newSessionGroupValuesList.put(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()), newGroup);
                        }
                    }else {
                        // A group created here takes its ids and company from the first entry met
                        // for that key. HashMap iteration order is unspecified, so when members
                        // differ in company, the group's company may come from any of them.
                        if (newSessionGroupValuesList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName())) != null) {
                                GroupItem groupToUpdate = newSessionGroupValuesList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()));
                                groupToUpdate.add(entry.getValue());
                            } else {
                                ArrayList<Object> newItemsList = new ArrayList<>();
                                newItemsList.add(entry.getValue());
                                GroupItem newGroup = new GroupItem(itemEntry.getProductId(), itemEntry.getSizeId(), itemEntry.getCompanyId(),
                                        itemEntry.getProductName(), itemEntry.getSizeName(),
                                        itemEntry.getCompanyName(), -1, newItemsList);
                                newSessionGroupValuesList.put(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()), newGroup);
                            }
                        }
                }
            }
            // Containers follow the same rules as Items and share the same keys, so an Item and a
            // Container with the same product and size land in one group.
            if (entry.getValue() instanceof Container) {
                Container containerEntry = (Container) entry.getValue();
                if (containerEntry.getProductName() != null && containerEntry.getSizeName() != null) {
                    if (containerEntry.getProductName() == "Unknown" && containerEntry.getSizeName() == "Unknown") {
                        if (newSessionGroupValuesList.get(new TripleKey<>("Unknown", "Unknown")) != null) {
                            GroupItem unknownGroup = newSessionGroupValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()));
                            unknownGroup.add(entry.getValue());
                        } else {
                            ArrayList<Object> newItemsList = new ArrayList<>();
                            newItemsList.add(entry.getValue());
                            GroupItem newGroup = new GroupItem(null, null, null, containerEntry.getProductName(), containerEntry.getSizeName(),
                                    containerEntry.getCompanyName(), -1, newItemsList);
                            newSessionGroupValuesList.put(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()), newGroup);
                        }
                    }else {
                        if (newSessionGroupValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName())) != null) {
                                GroupItem groupToUpdate = newSessionGroupValuesList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()));
                                groupToUpdate.add(entry.getValue());
                            } else {
                                ArrayList<Object> newItemsList = new ArrayList<>();
                                newItemsList.add(entry.getValue());
                                GroupItem newGroup = new GroupItem(containerEntry.getProductId(), containerEntry.getSizeId(), containerEntry.getCompanyId(),
                                        containerEntry.getProductName(), containerEntry.getSizeName(),
                                        containerEntry.getCompanyName(), -1, newItemsList);
                                newSessionGroupValuesList.put(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()), newGroup);
                        }
                    }
                }
            }
        }
        return newSessionGroupValuesList;
    }

    /**
     * Works like formatSessionGroupValues but without the name check or the Unknown case. Every
     * Item or Container is grouped, a null name becomes part of its key, and each group takes the
     * ids of its first entry.
     */
    protected HashMap<TripleKey, GroupItem> formatSessionGroupValuesAnomaly(HashMap<String, Object> values) {
        HashMap<String, Object> clonedValues = (HashMap<String, Object>) values.clone();
        HashMap<TripleKey, GroupItem> newSessionGroupValuesAnomalyList = new HashMap<>();

        for (Map.Entry<String, Object> entry : clonedValues.entrySet()) {

            //formatage des valeurs réponse
            if (entry.getValue() instanceof Item) {
                Item itemEntry = (Item) entry.getValue();
                if (newSessionGroupValuesAnomalyList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName())) != null) {
                    GroupItem groupToUpdate = newSessionGroupValuesAnomalyList.get(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()));
                    groupToUpdate.add(entry.getValue());
                } else {
                    ArrayList<Object> newItemsList = new ArrayList<>();
                    newItemsList.add(entry.getValue());
                    GroupItem newGroup = new GroupItem(itemEntry.getProductId(), itemEntry.getSizeId(), itemEntry.getCompanyId(),
                            itemEntry.getProductName(), itemEntry.getSizeName(),
                            itemEntry.getCompanyName(), -1, newItemsList);
                    newSessionGroupValuesAnomalyList.put(new TripleKey<>(itemEntry.getProductName(), itemEntry.getSizeName()), newGroup);
                }
            }
            if (entry.getValue() instanceof Container) {
                Container containerEntry = (Container) entry.getValue();
                if (newSessionGroupValuesAnomalyList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName())) != null) {
                    GroupItem groupToUpdate = newSessionGroupValuesAnomalyList.get(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()));
                    groupToUpdate.add(entry.getValue());
                } else {
                    ArrayList<Object> newItemsList = new ArrayList<>();
                    newItemsList.add(entry.getValue());
                    GroupItem newGroup = new GroupItem(containerEntry.getProductId(), containerEntry.getSizeId(), containerEntry.getCompanyId(),
                            containerEntry.getProductName(), containerEntry.getSizeName(),
                            containerEntry.getCompanyName(), -1, newItemsList);
                    newSessionGroupValuesAnomalyList.put(new TripleKey<>(containerEntry.getProductName(), containerEntry.getSizeName()), newGroup);
                }
            }
        }
        return newSessionGroupValuesAnomalyList;
    }

    /**
     * Returns a new map holding only the entries whose count is not zero, and leaves the argument
     * untouched. Example: {(Shirt, M): 2, (Pants, L): 0} gives {(Shirt, M): 2}.
     */
    public HashMap<TripleKey, Integer> clearSessionOrderValues(HashMap<TripleKey, Integer> sessionOrderValues) {
        HashMap<TripleKey, Integer> clonedValues = (HashMap<TripleKey, Integer>) sessionOrderValues.clone();
        HashMap<TripleKey, Integer> newSessionOrderValues = new HashMap<>();
        for (Map.Entry<TripleKey, Integer> entry : clonedValues.entrySet()) {
            if (entry.getValue() != 0) {
                newSessionOrderValues.put(entry.getKey(), entry.getValue());
            }
        }
        return newSessionOrderValues;
    }

    /**
     * Stores the listener in mAddContainerListener; no code in this class invokes it.
     */
    public void setListeners(AddContainerListener listener) {
        mAddContainerListener = listener;
    }
}

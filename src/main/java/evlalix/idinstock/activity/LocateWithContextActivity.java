/*
 * Lets the user pick one code from a group of items passed in by the calling activity and trace it
 * with the RFID reader, showing its signal strength in a progress bar, while also letting codes be
 * removed from the group. onCreate reads the group from the intent, builds a code-to-item map, and
 * hands two listeners to the pager's first fragment. Fragment events drive the activity: selecting
 * a target sets the reader's trace EPC, the start button starts or stops the TraceTagController,
 * and removals are sent back to the caller as the activity result. Trace readings arrive through
 * the controller listener and through updateView, and both feed the scaled RSSI to the fragment.
 * Leaving the foreground stops tracing, clears the target and finishes the activity.
 */
package evlalix.idinstock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.nordicid.nurapi.NurEventIOChange;

import evlalix.idinstock.App;
import evlalix.idinstock.Listeners.APIListener;
import evlalix.idinstock.Listeners.LocateListAdapterListener;
import evlalix.idinstock.Listeners.LocateTagListener;
import evlalix.idinstock.R;
import evlalix.idinstock.fragment.LocateGroupFragment;
import evlalix.idinstock.utility.Container;
import evlalix.idinstock.utility.GroupItem;
import evlalix.idinstock.utility.Item;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.TraceAntennaSelector;
import evlalix.idinstock.utility.TraceTagController;
import evlalix.idinstock.utility.adapters.LocateGroupPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class LocateWithContextActivity extends SuperEBActivity {

    public static String TAG = "Locate Targets List Activity";

    // general variables
    private Context mContext;
    /**
     * Code currently being traced; null means no target, and startTrace then refuses to start with
     * a toast.
     */
    private String mTargetKey = null;
    /**
     * Value of the TARGET_TYPE extra, returned unchanged to the caller as result_type.
     */
    private String mListType = null;

    // values of the group to locate
    private ArrayList<String> mCodesToLocate; // codes to locate
    /**
     * Keyed by item code; removals delete entries from it, and the fragment's list is refreshed
     * from it.
     */
    private HashMap<String,Item> mSessionValuesList; //all codes

    // pager and adapter to pass objects on to fragments
    private ViewPager vpPager;
    /**
     * Fragment at pager position 0; every UI update made by this activity goes to it.
     */
    private LocateGroupFragment locateGroupFragment;
    private FragmentPagerAdapter adapterViewPager;

    // listeners for the list adapter and the locate fragment
    private LocateListAdapterListener mLocateListAdapterListener;
    private LocateTagListener mLocateTagListener;

    // the object that monitors the trace tag status
    private TraceTagController mTraceController;
    private APIListener mAPIListener;

    /**
     * Codes removed so far, in removal order; a non-empty list means the caller gets RESULT_OK
     * with this list.
     */
    private ArrayList<String> mCodesToRemove;

    // will contain group to locate
    private GroupItem mSessionGroupToLocate = null;

    /**
     * Reused for every result, so the result_type extra put in onCreate stays attached to each
     * removal update.
     */
    private Intent mResultIntent;

    // class that selects the antenna to use when tracing a tag
    private TraceAntennaSelector mTraceAntennaSelector = new TraceAntennaSelector();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locate_with_context);
        initToolbar();

        mContext = App.getContext();

        mSessionValuesList = new HashMap<>(); //this contains all items of the group
        mCodesToLocate = new ArrayList<>(); // this contains codes of items belonging within this group
        mCodesToRemove = new ArrayList<>();
        mResultIntent = new Intent();
        // The read type is set to trace before the selector and pager start, and it is set again
        // whenever page 0 is reselected.
        Reader.setReadType("READ_TRACE");
        try {
            // A failure here is only printed, and the activity still opens.
            mTraceAntennaSelector.begin(NordicReader.GetNurApi());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get values from the calling activity
        mSessionGroupToLocate = getIntent().getExtras().getParcelable("TARGET_GROUP");
        mListType = getIntent().getStringExtra("TARGET_TYPE");
        mResultIntent.putExtra("result_type", mListType);
        // populate list of code belonging to the group
        ArrayList<Object> itemsArray = mSessionGroupToLocate.getItemsList();
        // Each entry is cast to Item, so the list is expected to hold Item instances only. A
        // duplicate code appears twice in mCodesToLocate, but the map keeps only the last item
        // with that code.
        for (int i = 0; i < itemsArray.size(); i++) {
            Item itemEntry = (Item) itemsArray.get(i);
            if (itemEntry instanceof Item){
                mCodesToLocate.add(itemEntry.getCode()); // this array only contains codes of items belonging to the group
                mSessionValuesList.put(itemEntry.getCode(), itemEntry);
            }
            if (itemEntry instanceof Container){
                mCodesToLocate.add(((Container)itemEntry).getCode());
                mSessionValuesList.put(((Container)itemEntry).getCode(), itemEntry);
            }
        }

        // Getting reference to the ViewPager
        Bundle bundle = getIntent().getExtras();
        vpPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is built from the same TARGET_GROUP extra that filled the map above.
        adapterViewPager = new LocateGroupPagerAdapter(getSupportFragmentManager(),(GroupItem) bundle.getParcelable("TARGET_GROUP"));
        vpPager.setAdapter(adapterViewPager);
         // Position 0 is the locate fragment; it receives the listeners below and all later
         // progress and list updates.
         locateGroupFragment = (LocateGroupFragment) adapterViewPager.getItem(0);

        // create listener for the locate list adapter
        mLocateListAdapterListener = new LocateListAdapterListener() {
            @Override
            public void OnRemoveIconClick(String codeToRemove) {
                // If the removed code is the current target, the target is cleared, the fragment
                // shows the text "no target" and the reader stops tracing it.
                if (codeToRemove.equals(mTargetKey)){
                    mTargetKey = null;
                    locateGroupFragment.updateTargetText("no target");
                    mNordicReader.setEPCToTrace("");
                }
                // Removed codes accumulate: removing A and then B makes the result list [A, B].
                // The whole list is put again each time, so the latest result always carries every
                // removal.
                mCodesToRemove.add(codeToRemove);
                mResultIntent.putStringArrayListExtra("result",mCodesToRemove);
                setResult(Activity.RESULT_OK,mResultIntent);
                // Only the map shrinks; mCodesToLocate still holds the removed code.
                mSessionValuesList.remove(codeToRemove);
                locateGroupFragment.updateListAdapter(mSessionValuesList);
            }
            @Override
            public void OnTargetSelected(String targetCode) {
                // A blank or whitespace-only code clears both the target and the reader's trace
                // EPC, so no empty value is traced.
                if (!targetCode.trim().isEmpty()){
                    mTargetKey = targetCode;
                    mNordicReader.setEPCToTrace(mTargetKey);
                }else{
                    mTargetKey = null;
                    mNordicReader.setEPCToTrace("");
                }
            }
            @Override
            public void OnSortChanged(String type,int sortMode) {
            }
        };

        // create listener for selection of the LocateGroupFragment
        mLocateTagListener = new LocateTagListener() {
            @Override
            public void onButtonGetListClick() {
            }
            @Override
            public void onProductSelected(String key) {
            }
            @Override
            public void onSizeSelected(String key) {
            }
            @Override
            public void onItemClick(String code, String description) {
            }

            @Override
            public void onButtonStartClick(boolean status) {
                // true starts a trace of mTargetKey; false stops any trace in progress.
                if (status){ //start scanning
                    startTrace();
                }else{
                    stopTrace();
                }
            }

            @Override
            public void onEditTextDoneClick(String key) {
            }

            @Override
            public void onButtonClearClick() {
            }
        };
        locateGroupFragment.setListeners(mLocateListAdapterListener, mLocateTagListener);
        vpPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {
                    }
                    @Override
                    public void onPageSelected(int i) {
                        // Only a return to page 0 restores the trace read type; other pages leave
                        // the read type unchanged here.
                        if (i == 0){
                            Reader.setReadType("READ_TRACE");
                        }
                    }
                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                }
        );
        // Created after the fragment is set up, because its events write straight to
        // locateGroupFragment.
        mTraceController = new TraceTagController(NordicReader.GetNurApi());
        mTraceController.setListener(new TraceTagController.TraceTagListener() {
            @Override
            public void traceTagEvent(TraceTagController.TracedTagInfo data) {
                System.out.print("LocateTagFragment//Scaled Rssi : " + data.toString());
                final int scaledRssi = data.scaledRssi;
                // The scaled value goes to the progress bar unchanged; stopTrace resets the bar to
                // 0.
                locateGroupFragment.showProgressBar(scaledRssi);
            }
            @Override
            public void readerDisconnected() {
                // Losing the reader ends any running trace.
                stopTrace();
            }

            @Override
            public void readerConnected() {
            }

            @Override
            public void IOChangeEvent(NurEventIOChange event) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With the navigation drawer open, back goes to the default handling; otherwise the
        // activity simply finishes.
        if (mDrawer != null && mDrawer.isDrawerOpen(mLeftNavMenu)) {
            super.onBackPressed();
        }else{
            finish();
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // With no removals, the result is replaced by RESULT_CANCELED and an empty intent, so the
        // caller gets no result_type. After any removal, the RESULT_OK set in OnRemoveIconClick is
        // kept.
        if (mCodesToRemove.size() == 0){
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getActivityReaderPreset(this);
        // A trace left running is stopped on resume, so tracing only restarts after a new start
        // press.
        if(mTraceController.isTracingTag()){
            stopTrace();
        }

        if (mNordicReader != null){
            // Registering is what routes reader updates into updateView.
            mNordicReader.addListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mTraceController.isTracingTag()){
            stopTrace();
        }

        if (mNordicReader != null){
            // The trace target is cleared so other screens' trigger presses trace nothing.
            mNordicReader.setEPCToTrace("");
            mNordicReader.removeListener(this);
        }
        // The activity finishes whenever it is paused, so leaving it in any way ends the locate
        // session and delivers the result.
        finish();
    }

    @Override
    public void updateView(String key, Object response) {
        // The fragment is updated on the UI thread. Only TRACE_TAG is handled, and its response
        // must be a TracedTagInfo.
        runOnUiThread(()->{
            switch(key){
                case "TRACE_TAG":
                    TraceTagController.TracedTagInfo sData = (TraceTagController.TracedTagInfo)response;
                    int scaledRssi = sData.scaledRssi;
                    locateGroupFragment.showProgressBar(scaledRssi);
                    break;
            }
        });
    }

    private void startTrace(){
        try {
            // Checks run in order. An active trace makes the call do nothing; otherwise a missing
            // target or a disconnected reader each shows a toast instead of starting a trace.
            if (!mTraceController.isTracingTag() ) {
                if (mTargetKey == null) {
                    runOnUiThread(() -> Toast.makeText(mContext, "Select EPC to locate from list", Toast.LENGTH_SHORT).show());
                } else if (!NordicReader.GetNurApi().isConnected()) {
                    runOnUiThread(() -> Toast.makeText(mContext, "Reader not connected", Toast.LENGTH_SHORT).show());
                } else {
                    // If startTagTrace returns false, the toast reports an invalid EPC.
                    if (mTraceController.startTagTrace(mTargetKey)) {
                        runOnUiThread(() -> Toast.makeText(mContext, "Scanning", Toast.LENGTH_SHORT).show());
                    } else {
                        runOnUiThread(() -> Toast.makeText(this, "Invalid EPC", Toast.LENGTH_SHORT).show());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the reader calls becomes one generic toast.
            runOnUiThread(() -> Toast.makeText(mContext, "Reader error", Toast.LENGTH_SHORT).show());
        }
    }

    private void stopTrace(){
        try {
            // Only an active trace is stopped, and the bar is zeroed so no old strength stays on
            // screen.
            if (mTraceController.isTracingTag()) {
                mTraceController.stopTagTrace();
                locateGroupFragment.showProgressBar(0);
            }
        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(mContext, "Reader error", Toast.LENGTH_LONG).show());
        }
    }
    /**
     * Returns the live map itself, so changes made by a caller affect what later removal updates
     * send to the fragment.
     */
    public HashMap<String,Item> getValues(){
        return mSessionValuesList;
    }
}

/*
 * Provides a reader settings tab with spinners for transmit level and antenna mask, a checkbox
 * plus two seek bars for RSSI filtering, and a second set of spinners holding per-activity
 * presets. onCreate reads the page and title arguments and obtains the shared reader preferences,
 * the NordicReader and the NurApi handle. onCreateView then loads the current reader or saved
 * state into each widget and attaches listeners. Those listeners push changes to NordicReader's
 * static setters and write them through one SharedPreferences editor. RSSI bar positions 0..10 map
 * to filter values by position*5-86, and a 0/0 filter pair means filtering is off.
 */
package evlalix.idinstock.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.nordicid.nurapi.NurApi;
import com.nordicid.nurapi.RssiFilter;

import evlalix.idinstock.App;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.Reader;
import evlalix.idinstock.utility.TraceAntennaSelector;

public class SettingsReaderFragment extends Fragment {

	public static final short MAX_TAGS_PER_LIST = 700;
	private static final String TAG = "Antenna";
	private String mTitle;
	private int mPage;
	private Context mContext;
	private SharedPreferences mReaderPrefs; 
	private TraceAntennaSelector mTraceAntennaSelector;
	/**
	 * Static, so every instance shares it; assigned in onCreate and read in onCreateView as the
	 * fallback source for the TX level and antenna mask when no saved value exists.
	 */
	private static NurApi mApi;

	// Spinners
	private Spinner mTxLevelSpinner, mAntennaMaskSpinner,
	mDeliveryExpeditionLevelSpinner,mDeliveryExpeditionAntennaMaskSpinner, mInventoryLevelSpinner, mInventoryAntennaMaskSpinner, 
	mAddDeleteTagLevelSpinner, mAddDeleteTagAntennaMaskSpinner, mLocateLevelSpinner, mLocateAntennaMaskSpinner;
	private NordicReader mNordicReader;

	/**
	 * Both bars work in positions 0..10; the reader values are derived from them only when a
	 * filter is sent.
	 */
	private SeekBar mMinRssiSeekBar, mMaxRssiSeekBar;
	private CheckBox mRssiCheckBox,mActivityPresetCheckBox;

	// RSSI filter values as SeekBar positions (0..10)
	private int mMinRssiFilter, mMaxRssiFilter;
	private boolean DoFetchServerData = false;


	/**
	 * Packs page and title under the keys "someInt" and "someTitle", which onCreate reads back.
	 * Passing them through setArguments keeps them available when the framework re-creates the
	 * fragment.
	 */
	public static SettingsReaderFragment newInstance(int page, String title) {
		
		SettingsReaderFragment settingsReaderFragment = new SettingsReaderFragment();
		Bundle args = new Bundle();
		args.putInt("someInt", page);
		args.putString("someTitle", title);
		settingsReaderFragment.setArguments(args);
		
		return settingsReaderFragment;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// getArguments is non-null only when the fragment was built through newInstance or given
		// arguments in some other way.
		mPage = getArguments().getInt("someInt", 0);
		mTitle = getArguments().getString("someTitle");
        
        mContext = App.getContext();
        mReaderPrefs = ((App)App.getApplication()).getReaderPrefs();
        mNordicReader = ((App)App.getApplication()).getNordicReader();

		// Sets a static read type on Reader each time this fragment is created, so it affects
		// reading outside this screen too.
		Reader.setReadType("READ_STREAM");
		
		// Any failure while obtaining the API or starting the selector is only printed, and mApi
		// keeps whatever value it had before.
		try {
			mTraceAntennaSelector = new TraceAntennaSelector();
			mApi = NordicReader.GetNurApi();
			mTraceAntennaSelector.begin(mApi);
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // One editor is captured by most of the listeners below; each put is followed by apply(),
        // which persists asynchronously.
        final SharedPreferences.Editor editor = mReaderPrefs.edit();
        
        View rootView = inflater.inflate(R.layout.tab_settings_reader, container, false);

		// Reader settings views
		mTxLevelSpinner = (Spinner) rootView.findViewById(R.id.antenna_power_spinner);
		mAntennaMaskSpinner = (Spinner) rootView.findViewById(R.id.antenna_mode_spinner);
		mRssiCheckBox = (CheckBox) rootView.findViewById(R.id.rssiFilterCheckBox);
		mMinRssiSeekBar = (SeekBar) rootView.findViewById(R.id.minRssiFilterSeekBar);
		mMaxRssiSeekBar = (SeekBar) rootView.findViewById(R.id.maxRssiFilterSeekBar);

		// This OnCheckedChangeListener method is called on checkbox state change.
		mRssiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Positions map linearly: 0 gives -86 and 10 gives -36, each step adding 5. Unchecking
			// sends 0,0, the same pair the code below reads back as filtering off. The values come
			// from the fields, which change only when a drag ends, not from the live bar
			// positions.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Handle checkbox state change
				mMinRssiSeekBar.setEnabled(isChecked);
				mMaxRssiSeekBar.setEnabled(isChecked);
				// Enable Rssi filter
				if (isChecked)
					NordicReader.setRssiFilter(mMinRssiFilter*5-86, mMaxRssiFilter*5-86);
				// Disable Rssi filter
				else
					NordicReader.setRssiFilter(0, 0);
			}
		});

		// Get current RSSI filtering
		RssiFilter rssiFilter = new RssiFilter(NordicReader.getRssiFilter().min, NordicReader.getRssiFilter().max);

		// If RSSI filtering is not set, use default values. SeekBar will be disabled.
		if (rssiFilter.min == 0 && rssiFilter.max == 0) {
			// With no filter set, the fields cover the full range of -86 to -36, but the bars'
			// progress is not changed here.
			mMinRssiFilter = 0;
			mMaxRssiFilter = 10;
			mMinRssiSeekBar.setEnabled(false);
			mMaxRssiSeekBar.setEnabled(false);
		}
		// else if RSSI filtering is set, update UI and enable SeekBar.
		else {
			// The inverse mapping uses integer division and clamps the result to 0..10. For
			// example, -61 gives 25/5 = 5, and -70 gives 16/5 = 3. A value of -100 gives -14/5 =
			// -2, which is clamped to 0.
			mMinRssiFilter = Math.max(0, Math.min(10, (rssiFilter.min+86) / 5));
			mMaxRssiFilter = Math.max(0, Math.min(10, (rssiFilter.max+86) / 5));
			mMinRssiSeekBar.setProgress(mMinRssiFilter);
			mMaxRssiSeekBar.setProgress(mMaxRssiFilter);
			// Setting the checkbox here fires the listener attached above, which sends the snapped
			// grid values back to the reader. The setProgress calls run before the bar listeners
			// exist, so they do not trigger the cross-bar syncing.
			mRssiCheckBox.setChecked(true);
		}

		// On SeekBar progress change we handle a situation where user
		// tries to set min value larger than max value and vice versa.
		// When such situation happens we slide other SeekBar
		// to follow status change of the other one
		mMinRssiSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser)
			{
				// Keeps min <= max by pushing the max bar up along with the min bar. Ticking the
				// checkbox here fires its listener, which sends the stored field values rather
				// than the current bar positions.
				int currentMaxRssi = mMaxRssiSeekBar.getProgress();
				if (progress > currentMaxRssi) {
					mMaxRssiSeekBar.setProgress(progress);
					mMaxRssiSeekBar.setEnabled(true);
					mMinRssiSeekBar.setEnabled(true);

					if (mRssiCheckBox.isChecked() == false)
						mRssiCheckBox.setChecked(true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release both fields are refreshed from the bars and sent; min 2 and max 7
				// become -76 and -51.
				mMinRssiFilter = seekBar.getProgress();
				mMaxRssiFilter = mMaxRssiSeekBar.getProgress();
				NordicReader.setRssiFilter(mMinRssiFilter*5-86, mMaxRssiFilter*5-86);
			}
		});

		mMaxRssiSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser)
			{
				int currentMinRssi = mMinRssiSeekBar.getProgress();
				// Mirrors the min bar by pulling the min bar down, but this path leaves the
				// checkbox state unchanged.
				if (progress < currentMinRssi) {
					mMinRssiSeekBar.setProgress(progress);
					mMaxRssiSeekBar.setEnabled(true);
					mMinRssiSeekBar.setEnabled(true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Same update as the min bar's release handler, reading the min value from the
				// other bar.
				mMinRssiFilter = mMinRssiSeekBar.getProgress();
				mMaxRssiFilter = seekBar.getProgress();
				NordicReader.setRssiFilter(mMinRssiFilter*5-86, mMaxRssiFilter*5-86);
			}
		});

		//Tx Levels click handler
		ArrayAdapter<String> txLevelAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, NordicReader.sTXLevelsValues);
		txLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTxLevelSpinner.setAdapter(txLevelAdapter);
		try {
			// A saved position takes priority. Otherwise the reader's current setup TX level is
			// used directly as an index into NordicReader.sTXLevelsValues. If the API call throws,
			// the field keeps its previous value, which is -1 on first use.
			mTxLevelPosition = mReaderPrefs.contains("readerTxLevel") ? mReaderPrefs.getInt("readerTxLevel", 0) : mApi.getSetupTxLevel();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The listener is attached after this call, but Spinner still reports its initial
		// selection once laid out. The restored position therefore reaches the reader and the
		// preferences as well.
		mTxLevelSpinner.setSelection(mTxLevelPosition);
		txLevelAdapter.notifyDataSetChanged();
		
		mTxLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
			{
				try {
					// The reader is updated before the preference is stored, so a throwing setter
					// leaves the saved value untouched.
					NordicReader.setsCurrentTXLevel(position);
					editor.putInt("readerTxLevel", position);
				    editor.apply();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//Antenna Mask click handler
		ArrayAdapter<String> antennaMaskAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, NordicReader.sAntennasName);
		antennaMaskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAntennaMaskSpinner.setAdapter(antennaMaskAdapter);
		try {
			// Same choice as the TX level: the saved position if present, otherwise the reader's
			// setup antenna mask used as a position in NordicReader.sAntennasName.
			mAntennaMaskPosition = mReaderPrefs.contains("readerAntennaMask") ? mReaderPrefs.getInt("readerAntennaMask", 0) : mApi.getSetupAntennaMaskEx();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAntennaMaskSpinner.setSelection(mAntennaMaskPosition);
		antennaMaskAdapter.notifyDataSetChanged();
		
		mAntennaMaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) 
			{
				try
				{
					NordicReader.setsCurrentAntennaMaskEx(position);
					
					// This local editor shadows the shared one for this handler only.
					SharedPreferences.Editor editor = mReaderPrefs.edit();
					editor.putInt("readerAntennaMask", position);
				    editor.apply();
				}
				catch (Exception e) { 
					e.printStackTrace();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Without a connected reader the two main spinners are disabled but still display the
		// loaded positions. The preset spinners below stay enabled.
		if (!NordicReader.getIsReaderConnected())
		{
			mTxLevelSpinner.setEnabled(false);
			mAntennaMaskSpinner.setEnabled(false);
		}
		
		mActivityPresetCheckBox = (CheckBox) rootView.findViewById(R.id.activityPresetCheckBox);
		mDeliveryExpeditionLevelSpinner = (Spinner) rootView.findViewById(R.id.deliveryPresetAntennaPowerSpinner);
		mDeliveryExpeditionAntennaMaskSpinner = (Spinner) rootView.findViewById(R.id.deliveryPresetAntennaModeSpinner);
		mInventoryLevelSpinner = (Spinner) rootView.findViewById(R.id.inventoryPresetAntennaPowerSpinner);
		mInventoryAntennaMaskSpinner = (Spinner) rootView.findViewById(R.id.inventoryPresetAntennaModeSpinner);
		mAddDeleteTagLevelSpinner = (Spinner) rootView.findViewById(R.id.newAndDeleteTagPresetAntennaPowerSpinner);
		mAddDeleteTagAntennaMaskSpinner = (Spinner) rootView.findViewById(R.id.newAndDeleteTagPresetAntennaModeSpinner);
		mLocateLevelSpinner = (Spinner) rootView.findViewById(R.id.productLocationPresetAntennaPowerSpinner);
		mLocateAntennaMaskSpinner = (Spinner) rootView.findViewById(R.id.productLocationPresetAntennaModeSpinner);



		// The preset spinners reuse the two adapters, so their item lists and positions match the
		// main spinners exactly.
		mDeliveryExpeditionLevelSpinner.setAdapter(txLevelAdapter);
		mDeliveryExpeditionAntennaMaskSpinner.setAdapter(antennaMaskAdapter);
		mInventoryLevelSpinner.setAdapter(txLevelAdapter);
		mInventoryAntennaMaskSpinner.setAdapter(antennaMaskAdapter);
		mAddDeleteTagLevelSpinner.setAdapter(txLevelAdapter);
		mAddDeleteTagAntennaMaskSpinner.setAdapter(antennaMaskAdapter);
		mLocateLevelSpinner.setAdapter(txLevelAdapter);
		mLocateAntennaMaskSpinner.setAdapter(antennaMaskAdapter);

		// Missing keys fall back to false and position 0. The checkbox state is set before any
		// preset listener is attached.
		mActivityPresetCheckBox.setChecked(mReaderPrefs.getBoolean("activityPreset", false));
		mDeliveryExpeditionLevelSpinner.setSelection(mReaderPrefs.getInt("deliveryPower", 0));
		mDeliveryExpeditionAntennaMaskSpinner.setSelection(mReaderPrefs.getInt("deliveryMode", 0));
		mInventoryLevelSpinner.setSelection(mReaderPrefs.getInt("inventoryPower", 0));
		mInventoryAntennaMaskSpinner.setSelection(mReaderPrefs.getInt("inventoryMode", 0));
		mAddDeleteTagLevelSpinner.setSelection(mReaderPrefs.getInt("addPower", 0));
		mAddDeleteTagAntennaMaskSpinner.setSelection(mReaderPrefs.getInt("addMode", 0));
		mLocateLevelSpinner.setSelection(mReaderPrefs.getInt("locatePower", 0));
		mLocateAntennaMaskSpinner.setSelection(mReaderPrefs.getInt("locateMode", 0));
		

		// The preset flag is saved immediately on every toggle.
		mActivityPresetCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("activityPreset", isChecked);
				editor.apply();
			}
		});
		mDeliveryExpeditionLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Preset positions are stored only while the preset checkbox is ticked; changes
				// made while it is unticked are reloaded from the saved values the next time the
				// view is built. The same gate applies to every preset spinner below.
				if (mActivityPresetCheckBox.isChecked()) {
					System.out.println("DELIVERY LVL POS  :"+position);
					editor.putInt("deliveryPower", position);
					editor.apply();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		mDeliveryExpeditionAntennaMaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Stores the delivery antenna mask position under "deliveryMode", following the
				// same gate.
				if (mActivityPresetCheckBox.isChecked()) {
					System.out.println("DELIVERY ANT POS  :"+position);
					editor.putInt("deliveryMode", position);
					editor.apply();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		mInventoryLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Inventory power and mode are stored under "inventoryPower" and "inventoryMode".
				if (mActivityPresetCheckBox.isChecked()) {
					editor.putInt("inventoryPower", position);
					editor.apply();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		mInventoryAntennaMaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (mActivityPresetCheckBox.isChecked()) {
					editor.putInt("inventoryMode", position);
					editor.apply();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		mAddDeleteTagLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Add/delete tag presets are stored under "addPower" and "addMode".
				if (mActivityPresetCheckBox.isChecked()) {
					editor.putInt("addPower", position);
					editor.apply();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		mAddDeleteTagAntennaMaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (mActivityPresetCheckBox.isChecked()) {
					editor.putInt("addMode", position);
					editor.apply();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		mLocateLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Locate presets are stored under "locatePower" and "locateMode"; these keys must
				// match the ones read at view creation.
				if (mActivityPresetCheckBox.isChecked()) {
					editor.putInt("locatePower", position);
					editor.apply();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		mLocateAntennaMaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (mActivityPresetCheckBox.isChecked()) {
					editor.putInt("locateMode", position);
					editor.apply();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		return rootView;
	}

	
	/**
	 * Both positions start at -1 and are overwritten in onCreateView unless both the preference
	 * lookup and the API fallback fail.
	 */
	int mTxLevelPosition = -1;
	int mAntennaMaskPosition = -1;

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
    public void onPause() {
        super.onPause();
    }
	
	/**
	 * Returns the title taken from the arguments in onCreate; it is null before then.
	 */
	public String getTitle()
	{
		return mTitle;
	}

}

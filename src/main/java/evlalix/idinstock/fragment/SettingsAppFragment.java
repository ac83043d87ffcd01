/*
 * Shows the stored app settings in editable fields and writes them back when the save button is
 * pressed. onCreateView takes the shared preferences from App and fills each field, falling back
 * to API's current address and port and a 10 second refresh when a key was never saved. save
 * checks the refresh period, stores all four values in one editor batch applied in the background,
 * then updates API, so API's getters return the new server at once.
 */
package evlalix.idinstock.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import evlalix.idinstock.App;
import evlalix.idinstock.R;
import evlalix.idinstock.utility.API;

/**
 * App settings ("info" preferences): server address and port, server status refresh period (ms)
 * and simulated reads. Saving also points API at the new server.
 */
public class SettingsAppFragment extends Fragment {

    /**
     * Refresh period shown while API_REFRESH has never been saved: 10000 ms, that is 10 seconds.
     */
    private static final int DEFAULT_REFRESH_MS = 10000;

    private SharedPreferences mPrefs;
    private EditText mAddressEdit, mPortEdit, mRefreshEdit;
    private CheckBox mFakeReadCheckBox;

    /**
     * The page and title go into the arguments under someInt and someTitle; nothing in this class
     * reads them back.
     */
    public static SettingsAppFragment newInstance(int page, String title) {
        SettingsAppFragment settingsAppFragment = new SettingsAppFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        settingsAppFragment.setArguments(args);
        return settingsAppFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_app, container, false);
        // Kept for save(), which writes to this same preferences object.
        mPrefs = ((App) App.getApplication()).getPrefs();

        mAddressEdit = (EditText) rootView.findViewById(R.id.api_address_edit);
        mPortEdit = (EditText) rootView.findViewById(R.id.api_port_edit);
        mRefreshEdit = (EditText) rootView.findViewById(R.id.api_refresh_edit);
        mFakeReadCheckBox = (CheckBox) rootView.findViewById(R.id.fake_read_checkbox);

        // Unsaved keys show what the app uses now.
        mAddressEdit.setText(mPrefs.getString("API_ADDRESS", API.getApiAddress()));
        mPortEdit.setText(mPrefs.getString("API_PORT", API.getApiPort()));
        mRefreshEdit.setText(String.valueOf(mPrefs.getInt("API_REFRESH", DEFAULT_REFRESH_MS)));
        mFakeReadCheckBox.setChecked(mPrefs.getBoolean("FAKE_READ", false));

        rootView.findViewById(R.id.save_app_settings_button).setOnClickListener(v -> save());
        return rootView;
    }

    /**
     * A refresh period that is not a positive number (the status timer cannot run with it) saves
     * nothing.
     */
    private void save() {
        int refresh;
        try {
            // Trimmed, so " 5000 " parses as 5000; text such as "abc" or an empty field ends in
            // the catch and becomes 0, which the check below refuses.
            refresh = Integer.parseInt(mRefreshEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            refresh = 0;
        }
        // Refuses 0 and negatives: "-1" parses, but it is refused here, and returning leaves both
        // the preferences and API unchanged.
        if (refresh <= 0) {
            Toast.makeText(getContext(), "Invalid refresh period", Toast.LENGTH_SHORT).show();
            return;
        }
        String address = mAddressEdit.getText().toString().trim();
        String port = mPortEdit.getText().toString().trim();
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // address and port are stored as trimmed text, empty strings included.
        mPrefs.edit()
                .putString("API_ADDRESS", address)
                .putString("API_PORT", port)
                .putInt("API_REFRESH", refresh)
                .putBoolean("FAKE_READ", mFakeReadCheckBox.isChecked())
                .apply();
        // Done after the preferences are stored, so API and the saved values agree from this point
        // on.
        API.setApiAddress(address);
        API.setApiPort(port);
        Toast.makeText(getContext(), "Settings saved", Toast.LENGTH_SHORT).show();
    }
}

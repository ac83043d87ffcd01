// Stands in for the Nordic ID NurApi Android SDK's device list screen: it lists the stand-in reader
// and returns the chosen one as the SDK's spec string in the extra "SPECSTR".
package com.nordicid.nurapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class NurDeviceListActivity extends Activity {
    public static final int REQUEST_SELECT_DEVICE = 0x800A;
    public static final String SPECSTR = "SPECSTR";

    public static void startDeviceRequest(Activity activity, NurApi api) {
        activity.startActivityForResult(new Intent(activity, NurDeviceListActivity.class),
                REQUEST_SELECT_DEVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String spec = "type=BLE;addr=" + NurApi.readerAddress() + ";name="
                + NurApi.readerName();
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[]{NurApi.readerName() + "\n" + NurApi.readerAddress()}));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(SPECSTR, spec));
            finish();
        });
        setContentView(list);
    }
}

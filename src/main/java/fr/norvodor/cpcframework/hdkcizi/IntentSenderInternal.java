/*
 * Builds an explicit intent for the power-management service in the system service package that
 * CpcOs reports, and starts it with one boolean extra.
 */
package fr.norvodor.cpcframework.hdkcizi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.norvodor.sdk.utils.helpers.CpcOs;

class IntentSenderInternal {

    private static final String TAG = "HdkCiziIntentSender";

    private static Intent getIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(CpcOs.getSystemServicePackage(context),
                "fr.norvodor.service.powermgmt.Cizi");
        intent.setAction("fr.norvodor.intent.powermanagementrequest");
        return intent;
    }

    public static void sendIntent(Context context, String gpio, boolean value) {
        Log.d(TAG, "Send intent " + gpio);
        Intent intent = getIntent(context);
        // The gpio name is the extra key, for example "SCAN_POWER" mapped to true; each call
        // builds a new intent.
        intent.putExtra(gpio, value);

        context.startService(intent);
    }
}

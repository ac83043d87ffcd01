/*
 * Builds an explicit request for the power-management component in the system service package
 * reported by CpcOs. It adds one extra named by the caller and starts the service, returning
 * without waiting for any result. The three overloads differ only in the extra's value: a boolean,
 * a byte, or true for a bare key.
 */
package fr.norvodor.cpcframework.hdkcone;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.norvodor.sdk.utils.helpers.CpcOs;

class IntentSenderInternal {
    private static final String TAG = "HdkConeIntentSender";

    private static Intent getIntent(Context context) {
        // start the hardware service
        Intent serviceIntent = new Intent();

        Log.e(TAG, "Service package : " + CpcOs.getSystemServicePackage(context));

        serviceIntent.setClassName(CpcOs.getSystemServicePackage(context), "fr.norvodor.service.powermgmt.Cone");
        serviceIntent.setAction("fr.norvodor.intent.powermanagementrequest");

        return serviceIntent;
    }

    public static void sendIntent(Context context, String gpio, boolean value) {
        Log.d(TAG, "Send intent " + gpio);
        Intent serviceIntent = getIntent(context);
        serviceIntent.putExtra(gpio, value);
        context.startService(serviceIntent);
    }

    public static void sendIntent(Context context, String gpio, byte value) {
        Log.d(TAG, "Send intent " + gpio);
        Intent serviceIntent = getIntent(context);
        serviceIntent.putExtra(gpio, value);
        context.startService(serviceIntent);
    }

    public static void sendIntent(Context context, String key) {
        Log.d(TAG, "Send intent " + key);
        Intent serviceIntent = getIntent(context);
        // A bare key is sent as true, the same as sendIntent(context, key, true).
        serviceIntent.putExtra(key, true);
        context.startService(serviceIntent);
    }
}

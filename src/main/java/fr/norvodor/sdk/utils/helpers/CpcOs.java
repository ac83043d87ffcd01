package fr.norvodor.sdk.utils.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;
import java.util.Locale;

/**
 * Which device this is, and where its system services are.
 */
public final class CpcOs {

    /** Action the device's power management service answers */
    private static final String POWER_SERVICE_ACTION = "fr.norvodor.intent.powermanagementrequest";

    private CpcOs() {
    }

    public static boolean isCone() {
        return isModel("CONE");
    }

    public static boolean isIntrabet() {
        return isModel("INTRABET");
    }

    public static boolean isCizi() {
        return isModel("CIZI");
    }

    public static boolean isCitEid() {
        return isModel("CITEID");
    }

    /**
     * Build.MODEL without case, spaces or dashes starts with the name, e.g. "C-One e-ID" is a CONE
     */
    private static boolean isModel(String name) {
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "").startsWith(name);
    }

    /**
     * @return package of the device's system service app (power management, Ethernet), null if
     * none is installed
     */
    public static String getSystemServicePackage(Context ctx) {
        return getServicePackage(ctx, POWER_SERVICE_ACTION);
    }

    /**
     * @return package of the first service answering the action, null if none is installed
     */
    public static String getServicePackage(Context ctx, String action) {
        List<ResolveInfo> services = ctx.getPackageManager().queryIntentServices(new Intent(action), 0);
        return services.isEmpty() ? null : services.get(0).serviceInfo.packageName;
    }
}

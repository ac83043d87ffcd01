package fr.norvodor.sdk.utils.helpers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import fr.norvodor.sdk.utils.core.CpcResult.RESULT;

/**
 * USB devices seen by the UsbManager and the permission to use them.
 */
public final class CpcUsb {

    /** Action of the permission answers, with UsbManager.EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED */
    public static final String ACTION_USB_PERMISSION = "fr.norvodor.sdk.utils.helpers.USB_PERMISSION";

    private static final long POLL_MS = 10;

    private CpcUsb() {
    }

    private static UsbManager getManager(Context ctx) {
        return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    private static UsbDevice find(Context ctx, int pid, int vid) {
        for (UsbDevice d : getManager(ctx).getDeviceList().values()) {
            if (d.getProductId() == pid && d.getVendorId() == vid) {
                return d;
            }
        }
        return null;
    }

    /**
     * Waits until the device is present (or absent), at most timeoutMs
     *
     * @return true when the device reached that state
     */
    private static boolean await(Context ctx, int pid, int vid, boolean present, int timeoutMs) {
        long end = SystemClock.uptimeMillis() + timeoutMs;
        while ((find(ctx, pid, vid) != null) != present) {
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            SystemClock.sleep(POLL_MS);
        }
        return true;
    }

    public static int countDevice(Context ctx, int vid, int pid) {
        int n = 0;
        for (UsbDevice d : getManager(ctx).getDeviceList().values()) {
            if (d.getProductId() == pid && d.getVendorId() == vid) {
                n++;
            }
        }
        return n;
    }

    public static boolean isPidConnected(Context ctx, int pid, int vid) {
        return find(ctx, pid, vid) != null;
    }

    /**
     * Registers a receiver of the permission answers
     */
    public static void registerUsbReceiver(Context ctx, BroadcastReceiver receiver) {
        ctx.registerReceiver(receiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    /**
     * Waits for the device then asks for the permission to use it; the answer is broadcast with
     * ACTION_USB_PERMISSION (at once when the permission is already held).
     *
     * @param receiver registered for the answer when not null
     * @return OK when asked, NOT_CONNECTED when the device did not appear within timeoutMs
     */
    public static RESULT getUsbAuthorization(Context ctx, int pid, int vid, BroadcastReceiver receiver,
                                             int timeoutMs) {
        if (!await(ctx, pid, vid, true, timeoutMs)) {
            return RESULT.NOT_CONNECTED;
        }
        if (receiver != null) {
            registerUsbReceiver(ctx, receiver);
        }
        UsbDevice device = find(ctx, pid, vid);
        Intent answer = new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName());
        UsbManager manager = getManager(ctx);
        if (manager.hasPermission(device)) {
            ctx.sendBroadcast(answer.putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } else {
            manager.requestPermission(device,
                    PendingIntent.getBroadcast(ctx, 0, answer, PendingIntent.FLAG_MUTABLE));
        }
        return RESULT.OK;
    }

    /**
     * @return OK once the device is gone, TIMEOUT if still there after timeoutMs
     */
    public static RESULT waitingForDeviceDisconnected(Context ctx, int pid, int vid, int timeoutMs) {
        return await(ctx, pid, vid, false, timeoutMs) ? RESULT.OK : RESULT.TIMEOUT;
    }

    /**
     * @return one line per device: vendor id, product id and name
     */
    public static String getUsbDeviceListLog(Context ctx) {
        StringBuilder sb = new StringBuilder();
        for (UsbDevice d : getManager(ctx).getDeviceList().values()) {
            sb.append(d.getVendorId()).append(':').append(d.getProductId()).append(' ')
                    .append(d.getDeviceName()).append('\n');
        }
        return sb.toString();
    }
}

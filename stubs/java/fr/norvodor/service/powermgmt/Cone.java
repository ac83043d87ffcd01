// Stand-in for the Cone's power management service: each request (one boolean extra naming the
// line) is applied on the line through the framework's hdkcone classes, which keep its state, then
// answered with the setpowerresult broadcast (PIN_VAL 1 for true, 0 for false).
package fr.norvodor.service.powermgmt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import fr.norvodor.cpcframework.hdkcone.Barcode;
import fr.norvodor.cpcframework.hdkcone.ExpansionPort;
import fr.norvodor.cpcframework.hdkcone.TouchScreen;
import fr.norvodor.cpcframework.hdkcone.UsbGpioExpansionPort;

public class Cone extends Service {

    private static final String USB_GPIO = "EXTERNAL_USB_GPIO_";
    private static final String GPIO = "EXTERNAL_GPIO_";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                boolean value = intent.getBooleanExtra(key, false);
                apply(key, value);
                sendBroadcast(new Intent("fr.norvodor.intent.setpowerresult").putExtra("PIN_VAL", value ? 1 : 0));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Sets the line the key names
     */
    protected void apply(String key, boolean value) {
        if (key.startsWith(USB_GPIO)) {
            int pin = Integer.parseInt(key.substring(USB_GPIO.length()));
            UsbGpioExpansionPort.setPin(this, (byte) (1 << (pin - 1)), value);
        } else if (key.startsWith(GPIO)) {
            ExpansionPort.setPin(this, Integer.parseInt(key.substring(GPIO.length())), value);
        } else if (key.equals("SCAN_POWER")) {
            Barcode.setScanPower(this, value);
        } else if (key.equals("SCAN_TRIGGER")) {
            Barcode.setScanTrigger(this, value);
        } else if (key.equals("SCAN_WAKEUP")) {
            Barcode.setScanWakeup(this, value);
        } else if (key.equals("TOUCH_SCREEN_DISABLE")) {
            TouchScreen.disable(this, value);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

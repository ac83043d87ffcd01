// Stand-in for the Cizi's power management service: as the Cone's, with the scan engine lines of
// the framework's hdkcizi Barcode.
package fr.norvodor.service.powermgmt;

import fr.norvodor.cpcframework.hdkcizi.Barcode;

public class Cizi extends Cone {

    @Override
    protected void apply(String key, boolean value) {
        if (key.equals("SCAN_POWER")) {
            Barcode.setScanPower(this, value);
        } else if (key.equals("SCAN_TRIGGER")) {
            Barcode.setScanTrigger(this, value);
        } else if (key.equals("SCAN_WAKEUP")) {
            Barcode.setScanWakeup(this, value);
        } else if (key.equals("SCAN_BUS")) {
            Barcode.setScanBus(this, value);
        }
    }
}

// Stand-in for the serial-port library's SerialPortFinder: lists the tty devices of /dev.
package android_serialport_api;

import java.io.File;

public class SerialPortFinder {

    /**
     * @return paths of the /dev/tty* devices, null if /dev cannot be read
     */
    public String[] getAllDevices() {
        File[] devices = new File("/dev").listFiles((dir, name) -> name.startsWith("tty"));
        if (devices == null) {
            return null;
        }
        String[] paths = new String[devices.length];
        for (int i = 0; i < devices.length; i++) {
            paths[i] = devices[i].getPath();
        }
        return paths;
    }
}

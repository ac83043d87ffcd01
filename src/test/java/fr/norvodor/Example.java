/*
 * Walks through three jobs in the order an app would run them. It powers LED 1 through the
 * power-management builder, switches the scan engine on and reads its good-read line, then opens a
 * serial port on a plugged USB chip and prints what comes back. Each step prints its result
 * instead of asserting it.
 */
package fr.norvodor;

import android.content.Context;

import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmt;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtFactory;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ManufacturersCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.PeripheralTypesCone;
import fr.norvodor.cpcframework.hdkcone.Barcode;
import fr.norvodor.tools.cpcftdiserialcommunication.FtdiSerialCommunication;
import fr.norvodor.tools.serialcommunication.SerialCommunication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A few jobs of the framework called the way an app calls them, on the stand-ins of a Cone:
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context ctx = Bench.app();

        PowerMgmt led = PowerMgmtFactory.get().setContext(ctx)
                .setPeripheralTypes(PeripheralTypesCone.Led).setManufacturers(ManufacturersCone.BuiltIn)
                .setModels(ModelsCone.Led1).setInterfaces(InterfacesCone.ExpansionPort)
                .build(PowerMgmtFactory.Device.CONE);
        led.powerOn();
        Bench.runStartedServices(); // the device's power service handles the request
        System.out.println("LED 1 powered: " + led.get());

        // The scan lines are set directly with no service run in between, and their getters are
        // read straight after.
        Barcode.setScanPower(ctx, true);
        Barcode.setScanTrigger(ctx, true);
        System.out.println("Scan engine powered: " + Barcode.getScanPower(ctx) + ", good read: " + Barcode.getReadGood());

        Bench.plugUsb(0x0403, 0xADA1, "FT230X Basic UART"); // an FTDI serial chip with a loopback plug
        SerialCommunication serial = new FtdiSerialCommunication(ctx);
        // The port is opened by the product name given to plugUsb just above, so the two strings
        // have to match.
        serial.openCom("FT230X Basic UART", 115200);
        serial.sendCom("hello".getBytes(), 5);
        byte[] buf = new byte[16];
        int n = serial.receiveCom(500, buf.length, buf);
        // Only the n bytes received are turned into text; the rest of the 16-byte buffer is
        // ignored.
        System.out.println("Serial link echoed: " + new String(buf, 0, n));
        serial.closeCom();
    }
}

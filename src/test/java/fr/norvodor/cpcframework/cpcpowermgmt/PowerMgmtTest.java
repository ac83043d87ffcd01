/*
 * Builds power managers for peripherals of each supported device family. For each one it checks
 * that powering on and off is reflected by get once the started services have run. Other tests
 * check how the factory picks a family from the build model, how it rejects incomplete or
 * mismatched settings, and how DeviceType detection reports its result through a callback.
 */
package fr.norvodor.cpcframework.cpcpowermgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.norvodor.Bench;
import fr.norvodor.cpcframework.cpcpowermgmt.PowerMgmtFactory.Device;
import fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt.InterfacesCizi;
import fr.norvodor.cpcframework.cpcpowermgmt.cizi.PowerMgmt.ModelsCizi;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.InterfacesCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ManufacturersCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.ModelsCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.PowerMgmt.PeripheralTypesCone;
import fr.norvodor.cpcframework.cpcpowermgmt.cone.utils.DeviceType;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.PowerMgmt.InterfacesIntrabet;
import fr.norvodor.cpcframework.cpcpowermgmt.intrabet.PowerMgmt.ManufacturersIntrabet;
import fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.PowerMgmt.InterfacesVoterDevice;
import fr.norvodor.cpcframework.cpcpowermgmt.voterdevice.PowerMgmt.ManufacturersVoterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PowerMgmtTest {

    /**
     * Sets every parameter but the device family. Each caller then picks the family through
     * build(Device) or, with no argument, leaves it to the factory.
     */
    private static PowerMgmtFactory factory(PowerMgmt.PeripheralTypes type, PowerMgmt.Manufacturers man,
                                            PowerMgmt.Models model, PowerMgmt.Interfaces iface) {
        return PowerMgmtFactory.get().setContext(Bench.app()).setPeripheralTypes(type).setManufacturers(man)
                .setModels(model).setInterfaces(iface);
    }

    /** On, then off: get follows, once the device's power service has run the requests */
    private static void cycle(PowerMgmt power) throws Exception {
        power.powerOn();
        Bench.runStartedServices();
        assertTrue(power.get());
        power.powerOff();
        Bench.runStartedServices();
        assertFalse(power.get());
    }

    @Test
    public void powersPeripheralsOnEachDevice() throws Exception {
        cycle(factory(PeripheralTypesCone.Led, ManufacturersCone.BuiltIn, ModelsCone.Led1,
                InterfacesCone.ExpansionPort).build(Device.CONE));
        cycle(factory(PeripheralTypesCone.RfidSc, ManufacturersCone.Hid, ModelsCone.IClassProx,
                InterfacesCone.ExpansionPort).build(Device.CONE));
        // The USB chip is plugged before the Lf214 cycle and stays plugged for the cycles after
        // it.
        Bench.plugUsb(0x0403, 0x6015, "FT201X USB I2C");
        cycle(factory(PeripheralTypesCone.RfidSc, ManufacturersCone.Elyctis, ModelsCone.Lf214,
                InterfacesCone.ExpansionPort).build(Device.CONE));
        // The factory takes its parameters through the shared PowerMgmt interfaces, so enum values
        // of different families can be mixed, as Cone types with Cizi models here.
        cycle(factory(PeripheralTypesCone.BarcodeReader, ManufacturersCone.Opticon, ModelsCizi.Mdi3100,
                InterfacesCizi.ScannerPort).build(Device.CIZI));
        cycle(factory(PeripheralTypesCone.RfidSc, ManufacturersIntrabet.Gebe, ModelsCone.None,
                InterfacesIntrabet.Pin65).build(Device.INTRABET));
        cycle(factory(PeripheralTypesCone.BarcodeReader, ManufacturersVoterDevice.Opticon, ModelsCone.None,
                InterfacesVoterDevice.Pin18).build(Device.VOTER));
    }

    @Test
    public void picksDeviceByModelAndRefusesWhatItCannotPower() {
        // ShadowBuild sets the build model that Robolectric reports; "Intrabet 2" makes create
        // return the Intrabet implementation.
        ShadowBuild.setModel("Intrabet 2");
        assertTrue(PowerMgmtFactory.create() instanceof fr.norvodor.cpcframework.cpcpowermgmt.intrabet.PowerMgmt);
        ShadowBuild.setModel("Phone");
        // With an unknown model and no family given, building succeeds but powerOn throws.
        PowerMgmt unknown = factory(PeripheralTypesCone.Led, ManufacturersCone.BuiltIn, ModelsCone.Led1,
                InterfacesCone.ExpansionPort).build();
        assertThrows(RuntimeException.class, unknown::powerOn);
        // A manager created with only a context has none of the peripheral settings, and its get
        // throws InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> PowerMgmtFactory.create(Bench.app()).get());
        // The LED model with the Hid manufacturer is a combination the Cone manager refuses on
        // powerOn.
        assertThrows(InvalidParameterException.class, () -> factory(PeripheralTypesCone.Led,
                ManufacturersCone.Hid, ModelsCone.Led1, InterfacesCone.ExpansionPort).build(Device.CONE).powerOn());
    }

    @Test
    public void detectsDeviceVariant() throws Exception {
        List<DeviceType.Type> plain = new CopyOnWriteArrayList<>();
        // Detection answers through the callback, possibly later, hence the await; with nothing
        // plugged it reports C_ONE.
        DeviceType.getDeviceType(Bench.app(), plain::add);
        Bench.await(() -> !plain.isEmpty());
        assertEquals(DeviceType.Type.C_ONE, plain.get(0));
        List<DeviceType.Type> powered = new CopyOnWriteArrayList<>();
        DeviceType.getDeviceType(Bench.app(), powered::add);
        // 1027 and 24592 are 0x0403 and 0x6010. The board is plugged after the request has
        // started, and detection still reports C_ONE_EID.
        Bench.plugUsb(1027, 24592, "FT2232 expansion board"); // answers the power-up, stays after power-down
        Bench.await(() -> !powered.isEmpty());
        assertEquals(DeviceType.Type.C_ONE_EID, powered.get(0));
        List<DeviceType.Type> eid = new CopyOnWriteArrayList<>();
        // No await here: once the EID variant has been found, the callback is expected to run
        // before getDeviceType returns.
        DeviceType.getDeviceType(Bench.app(), eid::add);
        assertEquals(DeviceType.Type.C_ONE_EID, eid.get(0));
    }
}

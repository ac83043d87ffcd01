package fr.norvodor.cpcframework.hdkcone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.askey.simswitchservice.ISimSwitchAPI;

import fr.norvodor.sdk.utils.helpers.CpcOs;

/**
 * Use this class to manage the SIM slot of the phone. It uses the Askey service.
 */

public class Sim {
    /**
     * Unknown is returned for any active-slot value other than 1 or 2.
     */
    public enum Slot {
        One,
        Two,
        Unknown
    }

    private static final String SIM_SWITCH_SERVICE = "com.askey.simswitchservice.SimSwitchService";
    /**
     * This stays null until onServiceConnected runs and is reset to null on disconnect. setActive
     * called before the binding completes throws NullPointerException; getActive returns Unknown.
     */
    private ISimSwitchAPI mISimSwitchAPI = null;
    private Context mContext;


    /**
     * This class manages the binding to the service
     */
    private ServiceConnection sConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mISimSwitchAPI = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Toast.makeText(mContext, "Connected!!!", Toast.LENGTH_SHORT).show();
            mISimSwitchAPI = com.askey.simswitchservice.ISimSwitchAPI.Stub.asInterface(service);
        }
    };

    /**
     * Contructor
     *
     * @param context Application context
     */
    public Sim(Context context) {
        mContext = context;
        Intent mIntent = new Intent(SIM_SWITCH_SERVICE).setPackage(CpcOs.getServicePackage(context, SIM_SWITCH_SERVICE));
        // Binding is asynchronous, so the service interface is not yet available when the
        // constructor returns.
        mContext.bindService(mIntent, sConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Call this function to unbind the service properly
     */
    public void dispose() {
        // This releases the binding made in the constructor.
        mContext.unbindService(sConnection);
    }

    /**
     * Set active SIM slot
     *
     * @param simSlot Slot to set active
     * @throws NullPointerException when the service is not bound
     * @throws RemoteException
     */
    public void setActive(Context context, Slot simSlot) throws NullPointerException, RemoteException {
        // Every slot other than One, including Unknown, selects slot 2.
        int num = (simSlot == Slot.One) ? 1 : 2;
        mISimSwitchAPI.setActiveSim(num);
    }


    /**
     * Get active SIM slot
     *
     * @return Active SIM slot and Unknown if not supported
     */
    public Slot getActive(Context context) {

        // If the service is not bound yet or the remote call throws, 0 remains here and the
        // method returns Unknown.
        int slot = 0;
        Intent intent = new Intent(SIM_SWITCH_SERVICE).setPackage(CpcOs.getServicePackage(context, SIM_SWITCH_SERVICE));
        // A connection of its own, so unbinding it leaves the constructor's binding for dispose.
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
            }
        };
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        try {
            if (mISimSwitchAPI != null) {
                slot = mISimSwitchAPI.getActiveSim();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        context.unbindService(connection);
        switch (slot) {
            case 1:
                return Slot.One;
            case 2:
                return Slot.Two;
        }
        return Slot.Unknown;
    }
}

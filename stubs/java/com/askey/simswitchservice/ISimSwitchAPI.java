// Stand-in for the AIDL interface of Askey's SIM switch service. Its Stub serves callers in the
// same process only (no Binder transactions are marshalled).
package com.askey.simswitchservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISimSwitchAPI extends IInterface {

    void setActiveSim(int slot) throws RemoteException;

    int getActiveSim() throws RemoteException;

    abstract class Stub extends Binder implements ISimSwitchAPI {
        private static final String DESCRIPTOR = "com.askey.simswitchservice.ISimSwitchAPI";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISimSwitchAPI asInterface(IBinder binder) {
            return binder == null ? null : (ISimSwitchAPI) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

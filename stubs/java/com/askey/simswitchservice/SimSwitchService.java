// Stand-in for Askey's SIM switch service: keeps the active slot (1 at start) as it is set.
package com.askey.simswitchservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SimSwitchService extends Service {

    /** The device's setting: it outlives each binding */
    private static int sActiveSim = 1;

    private final ISimSwitchAPI.Stub mBinder = new ISimSwitchAPI.Stub() {
        @Override
        public void setActiveSim(int slot) {
            sActiveSim = slot;
        }

        @Override
        public int getActiveSim() {
            return sActiveSim;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}

/*
 * Picks a serial implementation by platform level and hands it to the caller through a listener.
 * From KitKat on, it binds to a separate serial service and reports the connector once bound.
 * Below that, it creates a direct port wrapper and reports it immediately.
 */
package fr.norvodor.tools.cpcdirectserialcommunication;

import android.content.Context;
import android.os.Build;

import fr.norvodor.sdk.utils.debug.Log;
import fr.norvodor.tools.serialcommunication.OnBindServiceListener;
import fr.norvodor.tools.serialcommunication.OnInstanceCreatedListener;

/**
 * SerialDevice instantiator.
 *
 */
public class SerialFactory {
    private static final String TAG = "SerialFactory";

    /**
     * Creates every necessary element in order to use serial communication
     *
     * @param ctx ctx
     * @param listener Listener
     * @return
     * - true on success.
     * - false if an error occured
     */
    @SuppressWarnings("unused")
    static public boolean getInstance(Context ctx, final OnInstanceCreatedListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final SerialServiceConnector serial = new SerialServiceConnector();
            serial.setOnBindServiceListener(new OnBindServiceListener() {
                @Override
                public void onBindService(boolean isBind) {
                    if (isBind) {
                        listener.OnInstanceCreated(serial);
                    } else {
                        // A false callback comes from a disconnect, and the caller's listener is
                        // not told.
                        Log.e(TAG, "Service died");
                    }
                }
            });
            // True only means the bind request was accepted; the listener fires later, on
            // connection.
            return serial.bind(ctx);
        } else {
            DirectSerialCommunication dsc = new DirectSerialCommunication();
            listener.OnInstanceCreated(dsc);
            return true;
        }
    }
}

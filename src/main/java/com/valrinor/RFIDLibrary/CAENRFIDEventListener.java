package com.valrinor.RFIDLibrary;

import java.util.EventListener;

/**
 * Receives the tag events of a {@link CAENRFIDReceiver}.
 */
public interface CAENRFIDEventListener extends EventListener {
    void CAENRFIDTagNotify(CAENRFIDEvent evt);
}

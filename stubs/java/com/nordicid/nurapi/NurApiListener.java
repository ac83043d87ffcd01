// Stands in for the Nordic ID NurApi SDK's listener of reader events.
package com.nordicid.nurapi;

public interface NurApiListener {
    void triggeredReadEvent(NurEventTriggeredRead event);

    void traceTagEvent(NurEventTraceTag event);

    void programmingProgressEvent(NurEventProgrammingProgress event);

    void nxpEasAlarmEvent(NurEventNxpAlarm event);

    void logEvent(int level, String txt);

    void inventoryStreamEvent(NurEventInventory event);

    void inventoryExtendedStreamEvent(NurEventInventory event);

    void frequencyHopEvent(NurEventFrequencyHop event);

    void epcEnumEvent(NurEventEpcEnum event);

    void disconnectedEvent();

    void deviceSearchEvent(NurEventDeviceInfo event);

    void debugMessageEvent(String event);

    void connectedEvent();

    void clientDisconnectedEvent(NurEventClientInfo event);

    void clientConnectedEvent(NurEventClientInfo event);

    void bootEvent(String event);

    void IOChangeEvent(NurEventIOChange event);

    void autotuneEvent(NurEventAutotune event);

    void tagTrackingScanEvent(NurEventTagTrackingData event);

    void tagTrackingChangeEvent(NurEventTagTrackingChange event);
}

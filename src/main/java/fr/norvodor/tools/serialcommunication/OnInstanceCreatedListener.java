package fr.norvodor.tools.serialcommunication;

/**
 * Receives the serial link once it is ready to use.
 */
public interface OnInstanceCreatedListener {

    void OnInstanceCreated(SerialCommunication serial);
}

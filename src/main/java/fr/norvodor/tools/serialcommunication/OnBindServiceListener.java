package fr.norvodor.tools.serialcommunication;

/**
 * Told when a link served by a service gets bound (true) or loses its service (false).
 */
public interface OnBindServiceListener {

    void onBindService(boolean isBind);
}

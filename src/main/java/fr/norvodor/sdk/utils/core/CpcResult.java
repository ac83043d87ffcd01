/*
 * One enum of result codes that framework calls return, telling success (OK) apart from each kind
 * of failure.
 */
package fr.norvodor.sdk.utils.core;

/**
 * Result codes shared by the framework's calls.
 */
public final class CpcResult {

    private CpcResult() {
    }

    public enum RESULT {
        OK,
        ERROR,
        INVALID_PARAM,
        NO_READER_AVAILABLE,
        OPEN_FAIL,
        ALREADY_OPENED,
        NOT_CONNECTED,
        TIMEOUT,
        USB_NOT_AUTHENTICATED,
        IGNORE,
        FILE_NOT_FOUND,
        PARSE_ERROR
    }
}

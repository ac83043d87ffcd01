// Stands in for the Nordic ID NurApi SDK's error of a reader command.
package com.nordicid.nurapi;

public class NurApiException extends Exception {
    public NurApiException(String message) {
        super(message);
    }
}

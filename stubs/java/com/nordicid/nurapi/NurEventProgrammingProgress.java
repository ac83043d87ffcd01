// Stands in for the Nordic ID NurApi SDK's event of this name; the app only names the type.
package com.nordicid.nurapi;

public class NurEventProgrammingProgress {
}

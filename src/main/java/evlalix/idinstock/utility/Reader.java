/*
 * Abstract base for RFID reader drivers. Subclasses supply connection, power, reading, beeping and
 * parameter handling, while the base class keeps a list of chip strings without duplicates and a
 * list of event listeners. Both lists and readType are static, so every Reader instance shares
 * them. Each list is created on first add, and changes to it go through that instance's lock
 * object.
 */
package evlalix.idinstock.utility;

import evlalix.idinstock.Listeners.EBRfidEventListener;

import java.util.ArrayList;
import java.util.Objects;

public abstract class Reader {

    /**
     * Null until the first addChip call creates it, so getChips can return null.
     */
    public static ArrayList<String> chips;
    /**
     * Null until the first addListener call; removeListener treats null as an empty list.
     */
    protected static ArrayList<EBRfidEventListener> listeners;
    /**
     * Starts as "NONE" and is changed only through setReadType or by direct assignment.
     */
    public static String readType = "NONE";

    public String test = "test";
    private final Object LockListeners = new Object();
    private final Object LockChips = new Object();

    public abstract void connectReader();
    public abstract void disconnectReader();
    public abstract void powerOnReader();
    public abstract void powerOffReader();
    public abstract void clearView();
    public abstract void shouldControlsBeEnabled();
    public abstract void setReaderParams(int pwr, int q, int rounds);
    public abstract void startRead();
    public abstract void stopRead();
    public abstract void readOnce();
    public abstract void stopBeep();
    public abstract void fireRFIDEvent(ArrayList<String> chips);
    public abstract void beep(int duration) throws Exception;
    public abstract int getPowerValue();
    public abstract int getQvalue();
    public abstract int getRounds();

    /**
     * Returns true only when the chip was not already in the list, using String equality through
     * contains. A repeated chip returns false and leaves the list unchanged. A null chip can be
     * stored once.
     */
    public boolean addChip(String chip) {
        synchronized (LockChips) {
            if (chips == null)
                chips = new ArrayList<String>();

            if (!chips.contains(chip))
            {
                chips.add(chip);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the shared static list itself rather than a copy, so changes made by the caller
     * affect every Reader.
     */
    public ArrayList<String> getChips() {
        return chips;
    }

    public void addListener(EBRfidEventListener activity) {
        synchronized (LockListeners) {
            if (listeners == null) {
                listeners = new ArrayList<EBRfidEventListener>();
            }
            // A listener already in the list is not added a second time. The null purge that
            // follows also removes a null argument right after it was added.
            if (!listeners.contains(activity)) {
                listeners.add(activity);
            }
            listeners.removeIf(Objects::isNull);
        }
    }

    /// Remove the listener from events
    public void removeListener(EBRfidEventListener activity) {
        synchronized (LockListeners) {
            // If no listener has ever been added there is nothing to remove. Otherwise the first
            // equal entry is removed, and any nulls are dropped afterwards.
            if (listeners == null) return;

            if (listeners.contains(activity))
                listeners.remove(activity);

            listeners.removeIf(Objects::isNull);
        }
    }

    public static String getReadType() {
        return readType;
    }

    public static void setReadType(String readType) {
        Reader.readType = readType;
    }
}

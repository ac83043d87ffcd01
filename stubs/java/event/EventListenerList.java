// Stand-in (stubs/) for the outside event.EventListenerList that the RFID library uses.
package event;

import java.util.Arrays;
import java.util.EventListener;

/**
 * Stand-in for the outside event.EventListenerList (Swing's list of typed listeners, which Android
 * lacks): listeners kept as class/listener pairs in one array, replaced on each change so that a
 * caller may walk the array while others add or remove.
 */
public class EventListenerList {
    private volatile Object[] mList = new Object[0];

    /**
     * Pairs of listener class and listener, the newest last; walk them with i += 2.
     */
    public Object[] getListenerList() {
        return mList;
    }

    public synchronized <T extends EventListener> void add(Class<T> t, T l) {
        if (l != null) {
            mList = Arrays.copyOf(mList, mList.length + 2);
            mList[mList.length - 2] = t;
            mList[mList.length - 1] = l;
        }
    }

    /**
     * Removes the last pair of this class and listener, if any.
     */
    public synchronized <T extends EventListener> void remove(Class<T> t, T l) {
        for (int i = mList.length - 2; i >= 0; i -= 2) {
            if (mList[i] == t && mList[i + 1] == l) {
                Object[] list = new Object[mList.length - 2];
                System.arraycopy(mList, 0, list, 0, i);
                System.arraycopy(mList, i + 2, list, i, list.length - i);
                mList = list;
                return;
            }
        }
    }
}

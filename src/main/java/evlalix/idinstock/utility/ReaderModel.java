/*
 * Android ViewModel that holds a single NordicReader reference through a getter and setter;
 * doAction has an empty body.
 */
package evlalix.idinstock.utility;

import android.arch.lifecycle.ViewModel;

public class ReaderModel extends ViewModel {

    private NordicReader nordicReader;

    void doAction() {
    }

    public NordicReader getNordicReader() {
        return nordicReader;
    }

    public void setNordicReader(NordicReader nordicReader) {
        this.nordicReader = nordicReader;
    }
}

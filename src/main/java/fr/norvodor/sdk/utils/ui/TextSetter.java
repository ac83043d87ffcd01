/*
 * Runnable that replaces a TextView's text with either a string or a string resource id when run.
 * The getClass() calls make a null view or string throw at construction rather than later inside
 * run().
 */
package fr.norvodor.sdk.utils.ui;

import android.widget.TextView;

public class TextSetter implements Runnable {
    TextView mEdt = null;
    String mTxt = "";
    int mId = 0;

    public TextSetter(TextView edt, int id) {
        mEdt = edt;
        mId = id;
        mEdt.getClass();
    }

    public TextSetter(TextView edt, String text) {
        mEdt = edt;
        mTxt = text;
        mEdt.getClass();
        mTxt.getClass();
    }

    public void run() {
        // Resource id 0 is never a valid resource, so it marks that the string constructor was
        // used.
        if (mId == 0) {
            mEdt.setText(mTxt);
        } else {
            mEdt.setText(mId);
        }
    }

}

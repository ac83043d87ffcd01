/*
 * Runnable that appends text to a TextView, optionally wrapped in a foreground-color span. run()
 * checks CpcApp.isUiThread first. Off that thread it appends nothing and only logs an error, so
 * instances are meant to be posted to the UI thread, for example through UiHandler.
 */
package fr.norvodor.sdk.utils.ui;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import fr.norvodor.sdk.utils.helpers.CpcApp;

/**
 * Class used to append text into a text view
 * <p/>
 */
public class TextAppender implements Runnable {
    final String mTxt;
    final TextView mEdt;
    int mColor = Color.parseColor("#000000");
    /**
     * Marks that a color constructor was used, because mColor always has some value and cannot
     * tell the two cases apart.
     */
    private boolean bUseColor = false;
    private static final String TAG = "TextAppender";
    private static final boolean DEBUG = false;

    public TextAppender(TextView edt, String text) {
        mEdt = edt;
        mTxt = text;
        bUseColor = false;
    }

    public TextAppender(TextView edt, String text, int color) {
        // Chaining to the two-argument constructor sets the view and text in one place, and the
        // color fields are then overwritten.
        this(edt, text);

        mColor = color;
        bUseColor = true;
    }

    public TextAppender(TextView edt, String text, String color) {
        this(edt, text);

        mColor = Color.parseColor(color);
        bUseColor = true;
    }

    @Override
    public void run() {
        // Will verify if we are on UI thread
        if (!CpcApp.isUiThread()) {
            // Here the text is dropped. Only the text, the view id and the calling thread id are
            // logged.
            Log.e(TAG, "Not on UI thread !!!, " + mTxt + ", id : " + mEdt.getId() + ", thread "
                    + android.os.Process.myTid());
        } else {
            if (bUseColor) {
                SpannableString s = new SpannableString(mTxt);
                // The span covers the whole text, from 0 to its length, so the entire appended
                // piece takes the color.
                s.setSpan(new ForegroundColorSpan(mColor), 0, mTxt.length(), 0);
                mEdt.append(s);
            } else {
                mEdt.append(mTxt);
            }
        }
    }
}

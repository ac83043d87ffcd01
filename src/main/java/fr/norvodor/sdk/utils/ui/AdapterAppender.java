/*
 * Runnable that adds one text entry to an ArrayAdapter and then tells the adapter its data
 * changed, so any attached list view redraws. The text and an optional color are captured at
 * construction, and the work happens only when run() is called, so the object can be posted to
 * whichever thread owns the adapter's views.
 */
package fr.norvodor.sdk.utils.ui;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.ArrayAdapter;

/**
 * Class used to append text into an ArrayAdapter
 * <p/>
 */
public class AdapterAppender implements Runnable {
    final String mTxt;
    /**
     * Opaque black is used whenever the color is not passed in.
     */
    int mColor = Color.parseColor("#000000"); // Black color by default
    final ArrayAdapter<String> mAdapter;

    public AdapterAppender(ArrayAdapter<String> adapter, String text) {
        mAdapter = adapter;
        mTxt = text;
    }

    public AdapterAppender(ArrayAdapter<String> adapter, String text, int color) {
        mAdapter = adapter;
        mTxt = text;
        mColor = color;
    }

    public AdapterAppender(ArrayAdapter<String> adapter, String text, String color) {
        mAdapter = adapter;
        mTxt = text;
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so a bad
        // color string fails here, at construction.
        mColor = Color.parseColor(color);
    }

    public void run() {
        SpannableString s = new SpannableString(mTxt);
        s.setSpan(new ForegroundColorSpan(mColor), 0, mTxt.length(), 0);
        mAdapter.add(s.toString());
        mAdapter.notifyDataSetChanged();
    }
}

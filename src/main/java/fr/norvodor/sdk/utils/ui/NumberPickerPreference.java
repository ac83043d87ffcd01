/*
 * Preference that stores one integer, chosen in a dialog holding a NumberPicker. The bounds come
 * from the minValue and maxValue XML attributes, and each time the dialog opens they can be
 * overridden by integers saved in shared preferences under the same key names. Pressing OK saves
 * the picker value. A Cancel press saves nothing. When the preference is not persistent, the value
 * is kept across recreation through SavedState.
 */
package fr.norvodor.sdk.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import fr.norvodor.cpcframework.cpcutils.R;

/**
 * Number picker preference
 * How to use :
 * <fr.norvodor.sdk.utils.ui.NumberPickerPreference android:key="key" android:title="title" android:summary="summary" android:defaultValue="75" android:maxValue="90" android:minValue="50"/>
 * <p/>
 * Min and max values may be overridden by integers stored in the shared preferences
 * under {@link #mMinExternalKey} and {@link #mMaxExternalKey}.
 */
public class NumberPickerPreference extends DialogPreference {

    /**
     * These names serve both as XML attribute names and as shared-preference keys.
     */
    public static final String mMaxExternalKey = "maxValue";
    public static final String mMinExternalKey = "minValue";

    private static final String TAG = "NumberPickerPreference";
    /**
     * Any bound that is not set stays 0, so with neither attribute given the picker range is 0 to
     * 0.
     */
    private static final int DEFAULT_VALUE = 0;

    // mNumberPicker status (minValue, maxValue, defaultValue)
    private int mMin = DEFAULT_VALUE;
    private int mMax = DEFAULT_VALUE;
    private int mDefault = DEFAULT_VALUE;
    private int mCurrentValue = DEFAULT_VALUE;

    private NumberPicker mNumberPicker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.i(TAG, "NumberPickerPreference");
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        // Reads the bounds during construction, before any dialog exists, so onCreateDialogView
        // can use them as fallbacks.
        getStyledAttr(context, attrs);

    }

    /**
     * Attributes are matched by local name only, ignoring namespace, so android:maxValue="90" sets
     * mMax to 90. If a value is not an integer, 0 is used.
     */
    private void getStyledAttr(Context context, AttributeSet attrs) {
        Log.i(TAG, attrs.toString());
        Log.i(TAG, "Nb attr " + attrs.getAttributeCount());
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).contentEquals(mMaxExternalKey)) {
                mMax = attrs.getAttributeIntValue(i, DEFAULT_VALUE);
            } else if (attrs.getAttributeName(i).contentEquals(mMinExternalKey)) {
                mMin = attrs.getAttributeIntValue(i, DEFAULT_VALUE);
            }
        }
    }

    @Override
    protected View onCreateDialogView() {
        Log.i(TAG, "onCreateDialogView");

        int max = mMax;
        int min = mMin;

        // Shared-preference values win over the XML ones. For example, with XML maxValue 90 and a
        // stored maxValue of 120, the picker allows up to 120.
        max = getSharedPreferences().getInt(mMaxExternalKey, mMax);
        min = getSharedPreferences().getInt(mMinExternalKey, mMin);

        // Number picker mapping
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.number_picker_dialog, null);

        mNumberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        mNumberPicker.setMaxValue(max);
        mNumberPicker.setMinValue(min);
        // Shows the stored value, or the XML default cached in mDefault when nothing is stored
        // yet.
        mNumberPicker.setValue(getPersistedInt(mDefault));
        // Turns off wrapping, so scrolling stops at the bounds instead of jumping from max back to
        // min.
        mNumberPicker.setWrapSelectorWheel(false);
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        Log.i(TAG, "onDialogClosed");
        if (positiveResult) {
            // Only an OK press writes the value, and persistInt stores nothing when the preference
            // is not persistent.
            persistInt(mNumberPicker.getValue());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // Called only when the XML declares a defaultValue. It is also kept in mDefault so the
        // dialog can show it before any value is stored.
        Object value = typedArray.getInteger(index, DEFAULT_VALUE);
        mDefault = (Integer) value;
        Log.i(TAG, "onGetDefaultValue : " + mDefault);
        return value;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        Log.i(TAG, "onSetInitialValue, restore : " + (restorePersistedValue ? "yes" : "no") + ", "
                + (defaultValue != null ? defaultValue.toString() : "null"));
        if (restorePersistedValue) {
            // Reloads the stored int, falling back to the current value, which is 0 the first
            // time.
            mCurrentValue = this.getPersistedInt(mCurrentValue);
        } else {
            if (defaultValue != null) {
                mCurrentValue = (Integer) defaultValue;
                // With no stored value yet, the XML default is saved at once, so later reads find
                // it.
                persistInt(mCurrentValue);
            }
        }
        super.onSetInitialValue(restorePersistedValue, defaultValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // A persistent preference keeps its value in shared preferences, so it needs no extra
        // instance state.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        // If the dialog is open, the picker value is saved even though OK was never pressed, so it
        // survives a rotation.
        myState.value = mNumberPicker != null ? mNumberPicker.getValue() : mCurrentValue;
        Log.i(TAG, "onSaveInstanceState, value : " + myState.value);
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match rejects any state that this class did not write.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        mCurrentValue = myState.value;
        // The picker exists only once the dialog has been created, so before that only
        // mCurrentValue is restored.
        if (mNumberPicker != null) {
            mNumberPicker.setValue(myState.value);
        }
    }

    /**
     * Carries the picker value beside the parent state. writeToParcel and the Parcel constructor
     * must write and read in the same order: the parent state first, then the int.
     */
    private static class SavedState extends Preference.BaseSavedState {
        int value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        /**
         * Parcelable needs this public static CREATOR so Android can rebuild SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

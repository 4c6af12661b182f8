package de.syrero.android.core.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * An int setting (for example a bit mask) edited by a dialog fragment. setValue only holds the
 * value; persistValue asks the change listener and then stores it.
 */
public class IntegerDialogPreference extends DialogPreference {
    public int value;

    public IntegerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void persistValue() {
        if (callChangeListener(value)) {
            persistInt(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }
}

package de.syrero.android.core.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * A string setting edited by a dialog fragment. setValue only holds the value; persistValue asks
 * the change listener and then stores it.
 */
public class StringDialogPreference extends DialogPreference {
    public String value;

    public StringDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void persistValue() {
        if (callChangeListener(value)) {
            persistString(value);
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = getPersistedString((String) defaultValue);
    }
}

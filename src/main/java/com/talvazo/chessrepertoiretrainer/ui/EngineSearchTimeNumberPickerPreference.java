/*
 * Keeps one integer setting picked from 1 to 10 on a number picker shown in a dialog. The picker
 * field is created in onCreateDialogView and only configured later in onBindDialogView, so that
 * order is required; onDialogClosed then hands an accepted pick to setCurrentValue, which stores
 * it and refreshes the summary.
 */
package com.talvazo.chessrepertoiretrainer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class EngineSearchTimeNumberPickerPreference extends DialogPreference {

    private int currentValue;
    private NumberPicker picker;

    public EngineSearchTimeNumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(int value) {
        this.currentValue = value;
        persistInt(currentValue);
        notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        CharSequence superSummary = super.getSummary();

        // The summary string is used as a format pattern, so a summary of "%d" with value 3 shows
        // "3", and a summary with no placeholder shows unchanged.
        return superSummary == null ? null : String.format(superSummary.toString(), getCurrentValue());
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        picker.setMinValue(1);
        picker.setMaxValue(10);
        // Wrapping is off so scrolling stops at 1 and 10 instead of cycling around.
        picker.setWrapSelectorWheel(false);
        picker.setValue(getCurrentValue());
    }

    @Override
    protected View onCreateDialogView() {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        final FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {

        if (positiveResult) {
            // Clearing focus commits a value typed into the picker before getValue reads it.
            picker.clearFocus();
            final int newValue = picker.getValue();
            if (callChangeListener(newValue)) {
                setCurrentValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        int DEFAULT_VALUE = 1;

        return a.getInt(index, DEFAULT_VALUE);
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        int DEFAULT_VALUE = 1;
        // restoreValue is true when a value is already persisted; then it is read back, otherwise
        // the declared default is stored.
        setCurrentValue(restoreValue ? getPersistedInt(DEFAULT_VALUE) : (Integer) defaultValue);
    }

    public EngineSearchTimeNumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

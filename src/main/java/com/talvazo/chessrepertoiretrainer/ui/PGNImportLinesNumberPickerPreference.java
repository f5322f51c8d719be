/*
 * Keeps one integer setting chosen on a dialog number picker from 1 to 600 and shows a scaled
 * figure in its summary. The picker is built in onCreateDialogView and configured in
 * onBindDialogView; onDialogClosed passes an accepted pick to setCurrentValue, which persists the
 * small picker number, not the scaled one.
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

public class PGNImportLinesNumberPickerPreference extends DialogPreference {
    private int currentValue;
    private NumberPicker picker;

    public PGNImportLinesNumberPickerPreference(Context context, AttributeSet attrs) {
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
        // With a stored 600 and a summary of "%d", the shown text is "600000"; the smallest
        // choice, 1, shows "1000".
        CharSequence superSummary = super.getSummary();

        // The stored value counts thousands; the summary shows the full number.
        return superSummary == null ? null : String.format(superSummary.toString(), getCurrentValue() * 1000);
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        picker.setMinValue(1);
        // Bounds come before setValue, so a persisted value outside 1 to 600 is clamped by the
        // picker.
        picker.setMaxValue(600);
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
            picker.clearFocus();
            final int newValue = picker.getValue();
            // A rejecting listener leaves the old value stored and the summary unchanged.
            if (callChangeListener(newValue)) {
                setCurrentValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        int DEFAULT_VALUE = 1;

        // Falls back to 1, which the summary shows as 1000, when the entry has no value.
        return a.getInt(index, DEFAULT_VALUE);
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        int DEFAULT_VALUE = 1;
        // A persisted value is read back when restoreValue is true; otherwise the declared default
        // is persisted immediately.
        setCurrentValue(restoreValue ? getPersistedInt(DEFAULT_VALUE) : (Integer) defaultValue);
    }

    public PGNImportLinesNumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

/*
 * Shows a light Holo time picker whose hour and minute spinners are narrowed after the window
 * attaches, and reports the chosen time to a listener kept by the dialog itself. Minutes are
 * divided by TIME_PICKER_INTERVAL going into the picker and multiplied by it coming out.
 * mTimePicker is only assigned in onAttachedToWindow, so updateTime and onClick depend on the
 * dialog having been shown first. Spinner limits are applied through reflection on platform
 * resource ids, and any failure there is only printed, leaving the spinners at their defaults.
 */
package com.gardaria.gourmia.widgets;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CustomTimePickerDialog extends TimePickerDialog {
    private final boolean mIs24HourView;
    private final OnTimeSetListener mTimeSetListener;
    private TimePicker mTimePicker;

    /**
     * Minutes are stored as steps of this size. With 1 the scaling changes nothing; with 5, minute
     * 45 would become spinner value 9, and value 9 would be reported back as 45.
     */
    private static final int TIME_PICKER_INTERVAL = 1;

    public CustomTimePickerDialog(Context context,
                                  OnTimeSetListener listener, int hour, int minute, boolean is24HourView) {
        // The base dialog gets a null listener, so the listener passed here is reached only
        // through this class's onClick.
        super(context, AlertDialog.THEME_HOLO_LIGHT, null, hour, minute / TIME_PICKER_INTERVAL, is24HourView);
        mTimeSetListener = listener;
        mIs24HourView = is24HourView;
    }

    @Override
    public void updateTime(int hour, int minute) {
        // mTimePicker is null until onAttachedToWindow has run, so calling this earlier throws a
        // NullPointerException.
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute / TIME_PICKER_INTERVAL);
    }

    /**
     * The positive button converts the spinner minute back into real minutes before calling the
     * listener. The negative button cancels the dialog. Any other button does nothing.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            if (mTimeSetListener != null) {
                mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
                    mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
            }
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            cancel();
            break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The picker is found by its type, so onClick and updateTime have it even where the
        // internal ids below are missing
        mTimePicker = findTimePicker(getWindow().getDecorView());
        // Restrict the platform's hour and minute spinners, found through internal resource ids
        try {
            // A missing internal class or field, or a spinner that cannot be found, throws into
            // the catch below, which leaves the remaining spinners unchanged.
            Class<?> internalIdClass = Class.forName("com.android.internal.R$id");

            Field field = internalIdClass.getField("hour");
            final NumberPicker hourSpinner = mTimePicker.findViewById(field.getInt(null));
            // In 24-hour view the hour spinner range is set to 0..0.
            if(mIs24HourView) {
                hourSpinner.setMinValue(0);
                hourSpinner.setMaxValue(0);
            } else {
                Field field2 = internalIdClass.getField("amPm");
                // In 12-hour view the minimum is first set to 2. Whichever AM/PM value is then
                // picked, the listener resets the hour range to 0..0.
                hourSpinner.setMinValue(2);
                NumberPicker amPmSpinner = mTimePicker.findViewById(field2.getInt(null));
                amPmSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        if(newVal == 0) {
                            hourSpinner.setMinValue(0);
                            hourSpinner.setMaxValue(0);
                        } else {
                            hourSpinner.setMinValue(0);
                            hourSpinner.setMaxValue(0);
                        }
                    }
                });
            }

            field = internalIdClass.getField("minute");

            NumberPicker minuteSpinner = mTimePicker.findViewById(field.getInt(null));
            // The range 0..10 has 11 positions, matching the 11 labels "00" to "10" built below.
            // NumberPicker expects at least max - min + 1 displayed values.
            minuteSpinner.setMinValue(0);
            minuteSpinner.setMaxValue(10);
            List<String> displayedValues = new ArrayList<String>();
            for (int i = 0; i < 11; i++) {
                displayedValues.add(String.format("%02d", i));
            }
            minuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
        } catch (Exception e) {
            // The failure is only logged; the dialog stays usable with whatever limits were
            // applied before the exception.
            e.printStackTrace();
        }
    }

    /**
     * Searches depth-first, children in index order, and returns the first TimePicker found, or
     * null if the tree has none.
     */
    private static TimePicker findTimePicker(View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker picker = findTimePicker(((ViewGroup) view).getChildAt(i));
                if (picker != null) return picker;
            }
        }
        return null;
    }
}

package com.gardaria.gourmia.ui.widgets;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * Time picker dialog that does not let the picked time go past the maximum set by setMax.
 */
public class RangeTimePickerDialog extends TimePickerDialog {

    private int maxHour = 24;
    private int maxMinute = 0;

    public RangeTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }

    public void setMax(int hour, int minute) {
        maxHour = hour;
        maxMinute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (hourOfDay > maxHour || hourOfDay == maxHour && minute > maxMinute) {
            updateTime(maxHour, maxMinute);
        }
    }
}

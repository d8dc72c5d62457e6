/*
 * Opens a time picker preset from the dialog's schedule item, following the device's 24-hour
 * setting, and on confirmation copies the chosen time into the displayed text and the item.
 */
package com.gardaria.gourmia.ui.main.devices.coffee

import android.app.TimePickerDialog
import android.text.format.DateFormat
import android.view.View

import com.gardaria.gourmia.R
import com.gardaria.gourmia.ui.widgets.RangeTimePickerDialog

internal class ScheduleTimeClickListener(private val dialog: CoffeeScheduleDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        // Skips the picker when no listener is set or the dialog is detached.
        if (dialog.mListener != null && dialog.activity != null) {
            RangeTimePickerDialog(
                    dialog.activity!!,
                    TimePickerDialog.OnTimeSetListener { timePicker, hours, minutes ->
                        val text = dialog.activity?.resources?.getString(R.string.time_format, hours, minutes) ?: return@OnTimeSetListener
                        dialog.timeView?.text = text
                        dialog.scheduleItem?.hours = hours.toByte()
                        dialog.scheduleItem?.minutes = minutes.toByte()
                    },
                    dialog.scheduleItem!!.hours.toInt(),
                    dialog.scheduleItem!!.minutes.toInt(),
                    DateFormat.is24HourFormat(dialog.activity))
                    .show()
        }
    }
}

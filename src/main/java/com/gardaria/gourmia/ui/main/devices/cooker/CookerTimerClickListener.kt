/*
 * Opens a 24-hour picker, preset to the fragment's current time or 00:00, when the timer field is
 * clicked. The picked time is turned into seconds and checked against the program's timer range. A
 * valid pick updates the fragment's calendar and timer text; an invalid one shows the allowed
 * range in a toast.
 */
package com.gardaria.gourmia.ui.main.devices.cooker

import android.app.TimePickerDialog
import android.view.View
import android.widget.Toast
import com.gardaria.gourmia.R
import com.gardaria.gourmia.ui.widgets.RangeTimePickerDialog
import java.util.Calendar

internal class CookerTimerClickListener(private val fragment: CookerManualFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        // Throws if the program, timer or range is missing; both bounds are in seconds, like the
        // picked time.
        val min = fragment.mProgram?.timer?.range?.low!! as Int
        val max = fragment.mProgram?.timer?.range?.high!! as Int
        val calendar = fragment.mCurrentTime
        val hour = calendar?.get(Calendar.HOUR_OF_DAY) ?: 0
        val minute = calendar?.get(Calendar.MINUTE) ?: 0
        fragment.rangeTimePickerDialog = RangeTimePickerDialog(fragment.activity, TimePickerDialog.OnTimeSetListener { _, pickedHour, pickedMinute ->
            val time = fragment.hmsToSeconds(pickedHour, pickedMinute, 0)
            // Bounds are inclusive: with max 7200, picking 2:30 gives 9000 and is rejected.
            if (min > time || max < time) {
                Toast.makeText(fragment.activity, fragment.getString(R.string.timer_range, fragment.secToHM(min), fragment.secToHM(max)), Toast.LENGTH_LONG).show()
            } else {
                fragment.mCurrentTime?.set(Calendar.HOUR_OF_DAY, pickedHour)
                fragment.mCurrentTime?.set(Calendar.MINUTE, pickedMinute)
                fragment.mTimerValue?.setText(fragment.getString(R.string.time_format, pickedHour, pickedMinute))
            }
        }, hour, minute, true)
        // Caps the picker at max split into hours and minutes, so 5400 gives 1 and 30.
        fragment.rangeTimePickerDialog?.setMax(max / 3600, max % 3600 / 60)
        fragment.rangeTimePickerDialog?.show()
    }
}

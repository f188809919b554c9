/*
 * Shows a time dialog preset to the current time. When the user sets a time, it sends the hour,
 * the minute and a tag from its arguments to the parent fragment through TimePickerFragmentHolder.
 */
package com.prisaren.greentowork.ui.pickers

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.TimePicker
import java.util.Calendar

/**
 * A dialog that returns a time via a [TimePickerFragmentHolder] parent.
 */
class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * This argument key holds a string that tells the parent which time this picker was opened
     * for.
     */
    val pickerForKey = "picker_for"

    var pickerForValue: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current time as the default values for the picker
        val c = Calendar.getInstance()
        // HOUR_OF_DAY runs 0–23. The false flag below makes the dialog show a 12-hour clock, but
        // onTimeSet still receives 24-hour values.
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(activity, this, hour, minute,
                false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the arguments or the key are missing, the tag is empty.
        pickerForValue = arguments?.getString(pickerForKey, "") ?: ""
    }


    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        if (this@TimePickerFragment.parentFragment !is TimePickerFragmentHolder) {
            throw TypeCastException()
        }

        val parentFragment = this@TimePickerFragment.parentFragment as TimePickerFragmentHolder

        parentFragment.timePickedFor(hourOfDay, minute, pickerForValue)
    }
}

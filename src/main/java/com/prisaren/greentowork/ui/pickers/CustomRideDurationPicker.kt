/*
 * Builds a dialog with an hour and a minute number picker. Cancel only dismisses it. Set hands
 * both values to the parent fragment through CustomRideDurationPickerHolder and then dismisses.
 */
package com.prisaren.greentowork.ui.pickers

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.Button
import android.widget.NumberPicker
import com.prisaren.greentowork.R

/**
 * A dialog that returns a ride duration via a [CustomRideDurationPickerHolder] parent.
 */
class CustomRideDurationPicker : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.ride_duration_number_picker_dialog)

        val hourPicker = dialog.findViewById<NumberPicker>(R.id.hourPicker)
        val minutePicker = dialog.findViewById<NumberPicker>(R.id.minutePicker)

        val cancelButton = dialog.findViewById<Button>(R.id.rideDurationPickerCancelButton)
        cancelButton.setOnClickListener {
            this@CustomRideDurationPicker.dismiss()
        }

        val setButton = dialog.findViewById<Button>(R.id.rideDurationPickerSetButton)
        setButton.setOnClickListener {
            // With no parent fragment, Set just dismisses and the picked values are dropped.
            if (this@CustomRideDurationPicker.parentFragment != null) {

                // If the parent does not implement the holder interface, Set throws before it
                // reaches the dismiss.
                if (this@CustomRideDurationPicker.parentFragment !is CustomRideDurationPickerHolder) {
                    throw TypeCastException("parent fragment did not implement custom ride duration picker holder interface")
                }

                val parentFragment = this@CustomRideDurationPicker.parentFragment as CustomRideDurationPickerHolder

                // Clearing focus commits any number still being typed into a picker, so value
                // reads the edited number.
                hourPicker.clearFocus()
                minutePicker.clearFocus()

                parentFragment.rideDurationPicked(hourPicker.value, minutePicker.value)
            }

            this@CustomRideDurationPicker.dismiss()

        }

        /**
         * Ride duration limits
         */

        hourPicker.minValue = 0
        // Hours span 0..24 inclusive, so with minutes up to 59 the largest pick is 24 h 59 min.
        hourPicker.maxValue = 24


        minutePicker.minValue = 0
        minutePicker.maxValue = 59

        return dialog
    }
}

/*
 * A parent fragment implements this to receive the hours and minutes chosen in
 * CustomRideDurationPicker.
 */
package com.prisaren.greentowork.ui.pickers

/**
 * Interface for parent fragments.
 */
interface CustomRideDurationPickerHolder {

    fun rideDurationPicked(hours: Int, minutes: Int)
}

/*
 * A parent fragment implements this to receive a picked time with the tag given to
 * TimePickerFragment.
 */
package com.prisaren.greentowork.ui.pickers

/**
 * Interface for parent fragments.
 */
interface TimePickerFragmentHolder {

    fun timePickedFor(hour: Int, minute: Int, timePickedFor: String)
}

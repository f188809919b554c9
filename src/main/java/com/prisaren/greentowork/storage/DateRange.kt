/*
 * A date interval that refuses a start not strictly before its end and tests overlap with another
 * range, where a shared endpoint counts as overlap.
 */
package com.prisaren.greentowork.storage

import java.util.Calendar

class DateRange(val start: Calendar, val end: Calendar) {

    init {
        if (start.compareTo(end) >= 0) throw IllegalArgumentException("Range invalid, start should be before end")
    }

    fun doesOverlap(other: DateRange): Boolean {
        // if other starts before
        if (other.start.compareTo(start) < 0 && other.end.compareTo(start) < 0) return false
        // This line is reached only when other ends on or after start.
        if (other.start.compareTo(end) <= 0) return true

        if (other.end.compareTo(end) <= 0) return true

        return false
    }
}

/*
 * Lists when a key may next be used, with each value printing as a lowercase phrase through its
 * toString override.
 */
package com.prisaren.greentowork.api

enum class RequestSchedule{
    Now{
        override fun toString(): String {
            return "now"
        }
    },
    NextMinute{
        override fun toString(): String {
            return "next minute"
        }
    },
    NextDay{
        override fun toString(): String {
            return "next day"
        }
    }
}

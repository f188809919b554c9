/*
 * Declares suspending operations, each keyed by a string, that read per-minute and daily usage and
 * their limits with caller-supplied defaults, increment either usage count, and record and read a
 * last-used time.
 */
package com.prisaren.greentowork.storage

interface WeatherApiKeysRealTimeStorage {

    suspend fun getMinuteUsage(key:String, defaultValue: Long): Long
    suspend fun getMinuteLimit(key:String, defaultValue: Long): Long

    suspend fun getDailyUsage(key:String, defaultValue: Long): Long
    suspend fun getDailyLimit(key:String, defaultValue: Long): Long

    suspend fun incrementMinuteUsage(key:String)
    suspend fun incrementDailyUsage(key:String)

    suspend fun setLastToNow(key:String)
    suspend fun getLastUsedTime(key:String): Long
}

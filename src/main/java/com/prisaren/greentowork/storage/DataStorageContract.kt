/*
 * Declares suspend, key-addressed storage for five primitive types: an overloaded storeValue for
 * each type, and a matching typed getter that also takes a default of that type.
 */
package com.prisaren.greentowork.storage

interface DataStorageContract {
    /**
     * The overload is picked by the static type of value, so storeValue(k, 5) stores an Int and
     * storeValue(k, 5L) stores a Long.
     */
    suspend fun storeValue(key: String, value: Boolean)
    suspend fun storeValue(key: String, value: Int)
    suspend fun storeValue(key: String, value: String)
    suspend fun storeValue(key: String, value: Long)
    suspend fun storeValue(key: String, value: Double)

    suspend fun getBooleanValue(key: String, defaultValue: Boolean): Boolean
    suspend fun getIntValue(key: String, defaultValue: Int): Int
    suspend fun getStringValue(key: String, defaultValue: String): String
    suspend fun getLongValue(key: String, defaultValue: Long): Long
    suspend fun getDoubleValue(key: String, defaultValue: Double): Double

}

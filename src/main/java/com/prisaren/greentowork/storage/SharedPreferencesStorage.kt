/*
 * Backs DataStorageContract with SharedPreferences. Each getter reads one key with the caller's
 * default. Each storeValue opens an editor, writes one key and calls apply, which updates memory
 * at once and writes to disk in the background.
 */
package com.prisaren.greentowork.storage

import android.content.SharedPreferences

//Wraps android's SharedPreferences in the suspendable methods of DataStorageContract.
class SharedPreferencesStorage(private val sharedPreferences: SharedPreferences) : DataStorageContract {

    override suspend fun storeValue(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    override suspend fun getLongValue(key: String, default: Long): Long {
        return sharedPreferences.getLong(key, default)
    }

    /**
     * Doubles round-trip through Float, so 0.1 comes back as 0.10000000149011612.
     */
    override suspend fun getDoubleValue(key: String, default: Double): Double {
        return sharedPreferences.getFloat(key, default.toFloat()).toDouble()
    }

    override suspend fun getBooleanValue(key: String, default: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, default)
    }

    override suspend fun getStringValue(key: String, default: String): String {
        return sharedPreferences.getString(key, default)
    }

    override suspend fun getIntValue(key: String, default: Int): Int {
        return sharedPreferences.getInt(key, default)
    }

    override suspend fun storeValue(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    override suspend fun storeValue(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    override suspend fun storeValue(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * Narrowed to Float so getDoubleValue can read it back with getFloat.
     */
    override suspend fun storeValue(key: String, value: Double) {
        sharedPreferences.edit().putFloat(key, value.toFloat()).apply()
    }
}

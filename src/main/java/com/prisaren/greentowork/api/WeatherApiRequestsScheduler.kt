/*
 * Picks the next weather API key by loading each key's saved usage state, then returns that key
 * with the time it can next be used.
 */
package com.prisaren.greentowork.api

import com.prisaren.greentowork.storage.DataStorageContract
import com.prisaren.greentowork.storage.WeatherApiKeysRealTimeStorage

class WeatherApiRequestsScheduler(val apiKeys: Array<String>,
                                  val storageContract: DataStorageContract,
                                  val apiKeysRealTimeStorage: WeatherApiKeysRealTimeStorage) {
    suspend fun getNextRequestInfo(): NextRequestInfo {
        val keys = apiKeys.map { ApiKey(it, storageContract, apiKeysRealTimeStorage).apply { loadSelf() } }
        val availableRequestKeys = keys.filter { it.isAvailable() }
        val availableNextMinuteKeys = keys.filter { it.availableNextMinute() }
        val availableNextDayKeys = keys.filter { it.didReachDailyLimit() }
        // Prefer a key usable now, then one usable next minute, then next day
        val nextKey = availableRequestKeys.firstOrNull() ?: availableNextMinuteKeys.firstOrNull() ?: availableNextDayKeys.firstOrNull() ?: keys.first()
        return NextRequestInfo(nextKey, nextKey.nextAvailableTime())
    }
}

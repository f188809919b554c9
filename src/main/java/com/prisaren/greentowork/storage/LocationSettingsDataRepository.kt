/*
 * Holds the user's latitude, longitude and city name in memory and mirrors them to
 * DataStorageContract under fixed keys. restoreState loads all three, falling back to 0.0 and an
 * empty name, and each storeState overload updates its fields before persisting them.
 */
package com.prisaren.greentowork.storage

//Synchronizes saved location based params with data stored in provided data storage.
class LocationSettingsDataRepository(val dataStorage: DataStorageContract) {

    private val userLatKey = "user_latitude"
    private val userLonKey = "user_longitude"
    private val userCityNameKey = "user_city"

    var lat: Double = 0.0
    var lon: Double = 0.0
    var userCityName: String = ""

    //region state
    suspend fun restoreState() {
        lat = dataStorage.getDoubleValue(userLatKey, 0.0)
        lon = dataStorage.getDoubleValue(userLonKey, 0.0)
        userCityName = dataStorage.getStringValue(userCityNameKey, "")
    }

    /**
     * Joins the current fields with a comma, e.g. 52.1 and 4.3 give "52.1,4.3".
     */
    fun getCoordinatesForRestClient() = "$lat,$lon"

    suspend fun storeState(newLat: Double, newLon: Double) {
        lat = newLat
        lon = newLon

        dataStorage.storeValue(userLatKey, lat)
        dataStorage.storeValue(userLonKey, lon)
    }

    suspend fun storeState(cityName: String) {
        userCityName = cityName
        dataStorage.storeValue(userCityNameKey, userCityName)
    }
    //endregion
}

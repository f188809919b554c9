package com.prisaren.greentowork.models

/**
 * Weather API Date Model.
 *
 * We only care about the mday_padded (kept as string, since it may carry
 * leading zero's) and hour (also as string)*/
data class WeatherApiDateModel(
        val mday_padded: String?,
        val hour: String?)

/*
 * Pairs an API key with when it can next be used.
 */
package com.prisaren.greentowork.api

data class NextRequestInfo(
    val apiKey: ApiKey,
    val requestSchedule: RequestSchedule
)

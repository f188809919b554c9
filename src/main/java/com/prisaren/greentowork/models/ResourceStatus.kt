/*
 * Outcome codes that observers read from Resource.status.
 */
package com.prisaren.greentowork.models

enum class ResourceStatus {
    SUCCESS,
    LOCATION_MISSING,
    PERMISSION_MISSING,
    GOOGLE_CONNECTION_FAILURE,
    GOOGLE_CONNECTION_SUCCESS
}

/*
 * Pairs an optional value with a status and a readable message.
 */
package com.prisaren.greentowork.models

data class Resource<T> (val resource: T?, val status: ResourceStatus, val message : String)

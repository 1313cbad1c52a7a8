/*
 * Callers branch over the three sealed cases with an exhaustive when. Failed and
 * PermissionRequired are typed with Nothing, and because T is declared out, either one fits a
 * response of any data type. The factories return the base type, so call sites never name a
 * subclass.
 */
package com.telvotia.dssdk.medata.collector

/**
 * The outcome of one collection: the data, the failure, or the permissions still missing.
 */
sealed class NativeMeDataResponse<out T> {
    data class Success<T>(val data: T) : NativeMeDataResponse<T>()

    data class Failed(val exception: Exception) : NativeMeDataResponse<Nothing>()

    data class PermissionRequired(val permissions: List<String>?) : NativeMeDataResponse<Nothing>()

    companion object {
        fun <T> success(data: T): NativeMeDataResponse<T> = Success(data)

        fun <T> failed(exception: Exception): NativeMeDataResponse<T> = Failed(exception)

        fun <T> permissionRequired(permissions: List<String>?): NativeMeDataResponse<T> = PermissionRequired(permissions)
    }
}

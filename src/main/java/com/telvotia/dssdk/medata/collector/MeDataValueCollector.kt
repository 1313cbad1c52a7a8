/*
 * Subclasses supply a name, a permission type and the permission strings they need, and implement
 * collectData. A caller may set latestPersistedRecordDate before collecting, and the incremental
 * window starts from it.
 */
package com.telvotia.dssdk.medata.collector

/**
 * Collects one kind of data under [name].
 */
abstract class MeDataValueCollector<T> {
    abstract val name: String
    abstract val permissionType: PermissionType
    abstract val requiredPermissions: List<String>?

    /**
     * Epoch milliseconds of the newest record the caller already stored, or null when it has none.
     */
    var latestPersistedRecordDate: Double? = null

    abstract suspend fun collectData(meDataName: String?): NativeMeDataResponse<T>
}

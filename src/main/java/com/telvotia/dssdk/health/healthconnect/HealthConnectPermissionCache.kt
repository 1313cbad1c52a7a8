package com.telvotia.dssdk.health.healthconnect

import androidx.health.connect.client.HealthConnectClient
import com.telvotia.dssdk.medata.collector.health.HealthConnectBatch
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cache for the granted Health Connect permissions, so repeated permission checks do not each
 * issue a binder call. Concurrent callers share a single fetch, and the cache is reset at the
 * start and end of every Health Connect batch.
 */
internal object HealthConnectPermissionCache {
    private val cachedGrantedPermissions = AtomicReference<Set<String>?>(null)
    private val fetchMutex = Mutex()

    init {
        // Runs on first use of this object, hooking batch start and end.
        HealthConnectBatch.register(::beginBatch, ::endBatch)
    }

    fun beginBatch() {
        cachedGrantedPermissions.set(null)
    }

    fun endBatch() {
        cachedGrantedPermissions.set(null)
    }

    fun clearPermissionCache() {
        cachedGrantedPermissions.set(null)
    }

    suspend fun getGrantedPermissions(client: HealthConnectClient): Set<String> =
        getGrantedPermissionsCached {
            HealthConnectRequestGate.execute {
                client.permissionController.getGrantedPermissions()
            }
        }

    internal suspend fun getGrantedPermissionsCached(fetch: suspend () -> Set<String>): Set<String> {
        cachedGrantedPermissions.get()?.let { return it }

        return fetchMutex.withLock {
            // Recheck under the lock so callers that waited behind the first fetch reuse its
            // result instead of each calling again.
            cachedGrantedPermissions.get()?.let { return@withLock it }
            // A fetch that throws stores nothing, so the next caller retries.
            fetch().also { cachedGrantedPermissions.set(it) }
        }
    }
}

/*
 * Checks HealthConnectPermissionCache: concurrent callers share one fetch, a failed fetch caches
 * nothing, and HealthConnectBatch begin and end, like clearPermissionCache, empty the cache. Each
 * fetch is tagged with its count, so a returned set shows which fetch produced it.
 */
package com.telvotia.dssdk.health.healthconnect

import com.telvotia.dssdk.medata.collector.health.HealthConnectBatch
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectPermissionCacheTest {
    private var fetches = 0

    private suspend fun cached(): Set<String> =
        HealthConnectPermissionCache.getGrantedPermissionsCached {
            fetches++
            delay(20)
            setOf("granted-$fetches")
        }

    @Before
    fun reset() {
        HealthConnectSupport.clearPermissionCache()
    }

    @Test
    fun concurrentCallersShareOneFetch() = runBlocking {
        // All three share runBlocking's single thread and overlap at the delay, yet each gets
        // granted-1.
        val results = List(3) { async { cached() } }.awaitAll()
        assertEquals(List(3) { setOf("granted-1") }, results)
        assertEquals(setOf("granted-1"), cached())
        assertEquals(1, fetches)
    }

    @Test
    fun failedFetchStoresNothing() {
        assertThrows(IllegalStateException::class.java) {
            runBlocking { HealthConnectPermissionCache.getGrantedPermissionsCached { throw IllegalStateException("down") } }
        }
        // The throwing lambda never incremented fetches, so the first real fetch still returns
        // granted-1.
        assertEquals(setOf("granted-1"), runBlocking { cached() })
    }

    @Test
    fun batchBeginAndEndAndTheResetClearTheCache() = runBlocking {
        cached()
        try {
            // The begin hook has cleared the cache, so this call fetches again and gets granted-2.
            HealthConnectBatch.execute {
                assertEquals(setOf("granted-2"), cached())
                throw IllegalStateException("batch failed")
            }
        } catch (expected: IllegalStateException) {
        }
        // The end hook ran despite the throw and cleared the cache again, giving granted-3;
        // clearPermissionCache then forces granted-4.
        assertEquals(setOf("granted-3"), cached())
        HealthConnectSupport.clearPermissionCache()
        assertEquals(setOf("granted-4"), cached())
    }
}

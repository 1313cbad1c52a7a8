/*
 * Checks HealthConnectRequestGate.execute. A Health Connect error becomes TelvoTiaException 1019
 * and starts a cooldown that refuses calls until clearPermissionCache resets it. Other errors pass
 * through untouched with no cooldown, and consecutive calls are spaced at least 100 ms apart.
 */
package com.telvotia.dssdk.health.healthconnect

import android.os.RemoteException
import com.telvotia.dssdk.common.exception.TelvoTiaException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectRequestGateTest {

    @Before
    fun reset() {
        // As the first test shows, this also ends any cooldown, so one test's cooldown can't block
        // the next.
        HealthConnectSupport.clearPermissionCache()
    }

    private fun gateFailure(block: suspend () -> Unit): TelvoTiaException =
        assertThrows(TelvoTiaException::class.java) { runBlocking { HealthConnectRequestGate.execute(block) } }

    @Test
    fun healthConnectErrorBecomes1019AndStartsCooldownUntilReset() {
        // The RemoteException sits one cause deep, so the translation depends on
        // isHealthConnectError following the cause chain.
        val cause = IllegalStateException(RemoteException("binder died"))
        val translated = gateFailure { throw cause }
        assertEquals(1019, translated.errorCode)
        assertEquals(HealthConnectRequestGate.RATE_LIMIT_USER_MESSAGE, translated.message)
        assertSame(cause, translated.cause)

        var called = false
        // During the cooldown the gate throws 1019 without running the block.
        val blocked = gateFailure { called = true }
        assertEquals(1019, blocked.errorCode)
        assertFalse("no call during the cooldown", called)

        HealthConnectSupport.clearPermissionCache()
        assertEquals("ok", runBlocking { HealthConnectRequestGate.execute { "ok" } })
    }

    @Test
    fun otherErrorsPassUnchangedWithoutCooldown() {
        val own = IllegalArgumentException("bad request")
        val thrown = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { HealthConnectRequestGate.execute { throw own } }
        }
        assertSame(own, thrown)
        assertEquals(1, runBlocking { HealthConnectRequestGate.execute { 1 } })
    }

    @Test
    fun callsAreSpacedAtLeast100ms() = runBlocking {
        // Each block records when it actually ran, so the difference measures the gate's spacing,
        // not the time spent in the calls.
        val first = HealthConnectRequestGate.execute { System.currentTimeMillis() }
        val second = HealthConnectRequestGate.execute { System.currentTimeMillis() }
        assertTrue(second - first >= 100)
    }
}

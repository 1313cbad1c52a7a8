/*
 * Checks the Health Connect permission handler against HealthConnectStandIn. It covers no request
 * when everything is already granted, a request for exactly the missing read permissions, true
 * only for a full grant, false without an activity, for a non-health type or for no scopes, and
 * silence after dispose. setUp publishes the service and clears the process-wide permission cache,
 * so a set cached in one test can't hide the grants of the next.
 */
package com.telvotia.dssdk.health

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import com.telvotia.dssdk.health.healthconnect.HealthConnectSupport
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.PermissionType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.healthconnect.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class HealthPermissionHandlerTest {
    /**
     * Each callback appends here; JUnit builds a new instance per test, so the list starts empty
     * each time.
     */
    private val results = mutableListOf<Boolean>()
    /**
     * STEPS appears twice; the assertions compare sets, so they hold whether or not the handler
     * drops the duplicate.
     */
    private val stepsAndWeight = PermissionType.Health(listOf(HealthScope.STEPS, HealthScope.WEIGHT, HealthScope.STEPS))
    /**
     * These are the read-permission strings Health Connect defines for the record types, used both
     * to grant and to compare with what the request asked for.
     */
    private val steps = HealthPermission.getReadPermission(StepsRecord::class)
    private val weight = HealthPermission.getReadPermission(WeightRecord::class)

    @Before
    fun setUp() {
        HealthConnectStandIn.publish()
        HealthConnectSupport.clearPermissionCache()
    }

    private fun activity() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Idles the main looper for up to one second of scheduled work, so anything request posted to
     * the main thread has run before the assertions.
     */
    private fun HealthPermissionHandler.ask(type: PermissionType) {
        request(type) { results += it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun grantedScopesGiveTrueWithoutLaunchingTheRequest() {
        val activity = activity()
        HealthConnectStandIn.grant(activity, listOf(steps, weight))
        // Both read permissions are granted beforehand, so a single true arrives and
        // lastRequestedPermission stays null: no permission screen was launched.
        HealthPermissionHandler(activity).apply { initializeWithRegistry(activity, "health") }.ask(stepsAndWeight)
        assertEquals(listOf(true), results)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun missingScopesLaunchTheRequestAndAFullGrantGivesTrue() {
        val activity = activity()
        // Nothing is granted, so the launched request holds the steps and weight read permissions,
        // and no result is delivered until the screen is answered.
        HealthPermissionHandler().apply { initializeWithRegistry(activity, "health") }.ask(stepsAndWeight)
        assertEquals(setOf(steps, weight), shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        assertEquals(emptyList<Boolean>(), results)
        assertTrue(HealthConnectStandIn.answerPermissionScreen(activity) { true })
        assertEquals(listOf(true), results)
    }

    @Test
    fun aPartialGrantGivesFalseThroughACallerRegistration() {
        // Only created, not started: an activity can register for a result only before it reaches
        // STARTED, so the order is create, initialize, then start and resume.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val activity = controller.get()
        val handler = HealthPermissionHandler().apply { initialize(activity, activity) }
        controller.start().resume()
        handler.ask(PermissionType.Health(listOf(HealthScope.HEART_RATE, HealthScope.SLEEP_SESSION)))
        val heartRate = HealthPermission.getReadPermission(HeartRateRecord::class)
        // Heart rate is approved and sleep refused, so the partial grant gives false;
        // answerPermissionScreen returns true here, as it does after the full grant above.
        assertTrue(HealthConnectStandIn.answerPermissionScreen(activity) { it == heartRate })
        assertEquals(listOf(false), results)
    }

    @Test
    fun falseWithoutActivityForAnotherTypeOrWithoutScopes() {
        // This handler was never given an activity or initialized, so it answers false; the two
        // requests after it on an initialized handler also give false.
        HealthPermissionHandler().ask(stepsAndWeight)
        val activity = activity()
        val handler = HealthPermissionHandler(activity).apply { initializeWithRegistry(activity, "health") }
        handler.ask(object : PermissionType() {})
        handler.ask(PermissionType.Health(emptyList()))
        assertEquals(listOf(false, false, false), results)
        // None of the three cases launched a permission screen on the activity.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun disposeDropsALateAnswer() {
        val activity = activity()
        val handler = HealthPermissionHandler(activity).apply { initializeWithRegistry(activity, "health") }
        handler.ask(stepsAndWeight)
        // dispose runs while the screen is still open; the grant that follows reaches no callback,
        // so results stays empty.
        handler.dispose()
        HealthConnectStandIn.answerPermissionScreen(activity) { true }
        assertEquals(emptyList<Boolean>(), results)
    }
}

/*
 * Everything runs on the test thread under runBlocking, and the permission handler, the
 * HealthConnectStandIn state and the collectors all share one activity. Order matters: the grant
 * has to land before collection, or the collectors answer PermissionRequired. The handler is
 * disposed only after the batch has ended.
 */
package com.telvotia.dssdk.example

import android.os.Looper
import androidx.activity.ComponentActivity
import com.telvotia.dssdk.health.HealthPermissionHandler
import com.telvotia.dssdk.health.healthconnect.HealthConnectSupport
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import com.telvotia.dssdk.medata.collector.PermissionType
import com.telvotia.dssdk.medata.collector.health.HealthConnect30DaySeeder
import com.telvotia.dssdk.medata.collector.health.HealthConnectBatch
import com.telvotia.dssdk.medata.collector.health.HeartRateCollector
import com.telvotia.dssdk.medata.collector.health.HeightDataCollector
import com.telvotia.dssdk.medata.collector.health.OxygenSaturationDataCollector
import com.telvotia.dssdk.medata.collector.health.RestingHeartRateDataCollector
import com.telvotia.dssdk.medata.collector.health.SleepSessionDataCollector
import com.telvotia.dssdk.medata.collector.health.StepDataCollector
import com.telvotia.dssdk.medata.collector.health.TotalCalorieBurnedDataCollector
import com.telvotia.dssdk.medata.collector.health.Vo2MaxDataCollector
import com.telvotia.dssdk.medata.collector.health.WeightDataCollector
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.healthconnect.HealthConnectStandIn

/**
 * The module used the way an app uses it, under Robolectric against the Health Connect stand-in:
 * availability, the permission request (answered here as the user), 30 seeded days, and the nine
 * collectors in one batch. It prints what each step gives and asserts nothing. Not one of the
 * tests: run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class HealthConnectExample {

    /**
     * The test annotation lets the Robolectric runner start it, and runBlocking bridges to the
     * suspending seeder, batch and collectors.
     */
    @Test
    fun run() = runBlocking {
        HealthConnectStandIn.publish()
        // setup() takes the activity through create, start and resume, so it is a running screen
        // from which the permission request can be launched.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        println("Availability: ${HealthConnectSupport.checkAvailability(activity)}")

        val handler = HealthPermissionHandler(activity)
        handler.initializeWithRegistry(activity, "health-permissions")
        // HealthScope.entries asks for all nine read permissions; the callback prints only once
        // the screen below is answered.
        handler.request(PermissionType.Health(HealthScope.entries)) { println("Permissions granted: $it") }
        // Runs the main-looper work the request posted, up to one second ahead, so the permission
        // screen is open before it is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The user grants every permission on the screen.
        HealthConnectStandIn.answerPermissionScreen(activity) { true }

        // The seeded values fall in the ranges HealthConnect30DaySeederTest checks, for example
        // 4000 to 11000 steps a day.
        HealthConnect30DaySeeder.seed(activity)
        println("Seeded 30 days")

        val collectors = listOf(
            StepDataCollector(),
            HeartRateCollector(),
            RestingHeartRateDataCollector(),
            HeightDataCollector(),
            WeightDataCollector(),
            OxygenSaturationDataCollector(),
            SleepSessionDataCollector(),
            TotalCalorieBurnedDataCollector(),
            Vo2MaxDataCollector(),
        )
        // One batch around all nine reads runs the hooks once before the first collector and once
        // after the last, not once per collector; HealthConnectPermissionCacheTest shows those
        // hooks clear the cached permission set.
        HealthConnectBatch.execute {
            collectors.forEach { collector ->
                collector.context = activity
                // The when covers all three sealed cases, so it needs no else. Each date is epoch
                // milliseconds held as a Double, so it is turned into a Long for Instant, and the
                // !! throws if a collector left a date null.
                val outcome = when (val response = collector.collectData(collector.name)) {
                    is NativeMeDataResponse.Success ->
                        "${response.data.size} items, first: " +
                            response.data.take(3).joinToString { "${it.value} at ${Instant.ofEpochMilli(it.date!!.toLong())}" }
                    is NativeMeDataResponse.Failed -> "failed: ${response.exception.message}"
                    is NativeMeDataResponse.PermissionRequired -> "permission required: ${response.permissions}"
                }
                println("${collector.name}: $outcome")
            }
        }

        // dispose comes after all collection; from then on a late answer to the permission screen
        // reaches no callback, as the dispose test in HealthPermissionHandlerTest shows.
        handler.dispose()
    }
}

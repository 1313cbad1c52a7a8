/*
 * Seeds thirty days with HealthConnect30DaySeeder, then runs the nine collectors and checks each
 * one's item count, value range and dates. Every permission the collectors need is granted before
 * seeding. The permission cache is cleared first so no set cached earlier hides that grant.
 */
package com.telvotia.dssdk.medata.collector.health

import com.telvotia.dssdk.health.healthconnect.HealthConnectSupport
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.healthconnect.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class HealthConnect30DaySeederTest {

    @Test
    fun collectorsReadTheSeededThirtyDaysBack() {
        val app = RuntimeEnvironment.getApplication()
        HealthConnectStandIn.publish()
        HealthConnectSupport.clearPermissionCache()
        // Each collector: how many items (incremental windows start 30 days before now, so the
        // oldest seeded day may fall partly outside) and the range of their values.
        val expected = mapOf(
            HeightDataCollector() to (30..30 to 1.75..1.75),
            WeightDataCollector() to (30..30 to 78.0..78.0),
            StepDataCollector() to (29..30 to 4000.0..11000.0),
            TotalCalorieBurnedDataCollector() to (30..30 to 1830.0..2300.0),
            SleepSessionDataCollector() to (28..30 to 360.0..660.0),
            HeartRateCollector() to (12 * 29..12 * 30 to 70.0..120.0),
            RestingHeartRateDataCollector() to (29..30 to 52.0..66.0),
            OxygenSaturationDataCollector() to (29..30 to 96.0..99.0),
            Vo2MaxDataCollector() to (29..30 to 41.0..49.0),
        )
        // Grants the union of the nine collectors' read permissions; requiredPermissions may be
        // null, hence orEmpty.
        HealthConnectStandIn.grant(app, expected.keys.flatMap { it.requiredPermissions.orEmpty() })

        runBlocking { HealthConnect30DaySeeder.seed(app) }

        // The 32-day lower bound leaves slack beyond the thirty-day window, for instance when a
        // window is moved back to local midnight.
        val oldest = Instant.now().minus(Duration.ofDays(32)).toEpochMilli()
        expected.forEach { (collector, want) ->
            collector.context = app
            // The unchecked cast fails the test with a ClassCastException when a collector returns
            // Failed or PermissionRequired.
            val data = (runBlocking { collector.collectData(collector.name) } as NativeMeDataResponse.Success<List<MeDataRecordResponse>>).data
            // For heart rate the count range, 12 × 29 to 12 × 30, expects twelve samples per
            // seeded day.
            val (count, values) = want
            assertTrue("${collector.name}: ${data.size} items", data.size in count)
            assertTrue("${collector.name}: values", data.all { it.value.toDouble() in values })
            assertTrue("${collector.name}: dates", data.all { it.date!! > oldest && it.date!! < System.currentTimeMillis() })
        }
    }
}

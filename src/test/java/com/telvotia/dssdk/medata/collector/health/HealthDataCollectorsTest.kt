/*
 * Checks each Health Connect collector against records inserted into HealthConnectStandIn through
 * HealthConnectClient: which records become items, their order, date and unit, plus the
 * permission, empty, unavailable, persisted-date and paging cases. All times are offsets from one
 * now captured when the test instance is built, so inserted times and expected dates compare
 * exactly. setUp publishes the service and clears the permission cache before each test.
 */
package com.telvotia.dssdk.medata.collector.health

import android.app.Application
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import com.telvotia.dssdk.health.healthconnect.HealthConnectRequestHelper
import com.telvotia.dssdk.health.healthconnect.HealthConnectSupport
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import standin.healthconnect.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class HealthDataCollectorsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val now = Instant.now()
    private val utc = ZoneOffset.UTC
    private val meta = Metadata.manualEntry()

    @Before
    fun setUp() {
        HealthConnectStandIn.publish()
        HealthConnectSupport.clearPermissionCache()
    }

    /**
     * Hours before the fixed now; the same argument always gives the same Instant.
     */
    private fun ago(hours: Long): Instant = now.minus(Duration.ofHours(hours))

    /**
     * Epoch milliseconds as a Double, the form MeDataRecordResponse.date uses.
     */
    private fun ms(instant: Instant) = instant.toEpochMilli().toDouble()

    private fun insert(vararg records: Record) {
        runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(records.toList()) }
    }

    /**
     * Grants the collector's own read permissions unless grant is false, sets the context the
     * collector reads through, and collects under the collector's own name.
     */
    private fun collect(collector: HealthDataCollector<List<MeDataRecordResponse>>, grant: Boolean = true) =
        runBlocking {
            if (grant) HealthConnectStandIn.grant(app, collector.requiredPermissions.orEmpty())
            collector.context = app
            collector.collectData(collector.name)
        }

    private fun items(collector: HealthDataCollector<List<MeDataRecordResponse>>) =
        (collect(collector) as NativeMeDataResponse.Success).data

    /**
     * Dates must match exactly and in order, which also checks the count. Values are compared as
     * doubles within 1e-9, so an Int from one collector and a converted Double from another are
     * checked the same way.
     */
    private fun assertItems(expected: List<Pair<Number, Instant>>, actual: List<MeDataRecordResponse>) {
        assertEquals(expected.map { ms(it.second) }, actual.map { it.date })
        expected.zip(actual).forEach { (want, got) -> assertEquals(want.first.toDouble(), got.value.toDouble(), 1e-9) }
    }

    @Test
    fun stepsAreNewestFirstAtRecordEndWithoutZeroCounts() {
        insert(
            StepsRecord(ago(5), utc, ago(4), utc, 300, meta),
            StepsRecord(ago(3), utc, ago(2), utc, 0, meta),
            StepsRecord(ago(2), utc, ago(1), utc, 1200, meta),
        )
        // The zero-count record is dropped, each item is dated at its record's end, and the newest
        // comes first: 1200 ending an hour ago, then 300 ending four hours ago.
        assertItems(listOf(1200 to ago(1), 300 to ago(4)), items(StepDataCollector()))
    }

    @Test
    fun heartRateGivesEverySample() {
        insert(HeartRateRecord(ago(3), utc, ago(1), utc, listOf(HeartRateRecord.Sample(ago(3), 70), HeartRateRecord.Sample(ago(2), 95)), meta))
        // One record with two samples gives two items at the sample times, oldest first here,
        // unlike the newest-first steps.
        assertItems(listOf(70 to ago(3), 95 to ago(2)), items(HeartRateCollector()))
    }

    @Test
    fun restingHeartRateGivesBpmPerRecord() {
        insert(RestingHeartRateRecord(ago(6), utc, 58, meta))
        assertItems(listOf(58 to ago(6)), items(RestingHeartRateDataCollector()))
    }

    @Test
    fun heightReadsWholeHistoryInMetres() {
        insert(HeightRecord(ago(24 * 400), utc, Length.inches(70.0), meta), HeightRecord(ago(2), utc, Length.meters(1.8), meta))
        // The 400-day-old record lies far outside a thirty-day window yet is still returned; 70
        // inches converts to 70 × 0.0254 = 1.778 m, and the newer record comes first.
        assertItems(listOf(1.8 to ago(2), 1.778 to ago(24 * 400)), items(HeightDataCollector()))
    }

    @Test
    fun weightReadsWholeHistoryInKilogramsIgnoringPersistedDate() {
        insert(WeightRecord(ago(24 * 60), utc, Mass.pounds(150.0), meta))
        val collector = WeightDataCollector().apply { latestPersistedRecordDate = ms(now) }
        // The persisted date is now, which would leave out anything older, but the 60-day-old
        // record still arrives; 150 lb × 0.45359237 gives about 68.04 kg.
        assertItems(listOf(150 * 0.45359237 to ago(24 * 60)), items(collector))
    }

    @Test
    fun oxygenSaturationIsPercent() {
        insert(OxygenSaturationRecord(ago(4), utc, Percentage(97.5), meta))
        // Percentage 97.5 comes out as 97.5, not as a fraction.
        assertItems(listOf(97.5 to ago(4)), items(OxygenSaturationDataCollector()))
    }

    @Test
    fun sleepGivesWholeMinutesAsIntAtSessionStart() {
        val start = ago(12)
        insert(SleepSessionRecord(start, utc, start.plusSeconds(450 * 60 + 59), utc, meta))
        // The 59 extra seconds are dropped, giving 450. The expected value is an Int, and data
        // class equality treats Int and Double as different, so a Double 450.0 would fail here.
        assertEquals(listOf(MeDataRecordResponse(450, ms(start))), items(SleepSessionDataCollector()))
    }

    @Test
    fun totalCaloriesAreSummedPerLocalDayAtLocalMidnight() {
        val zone = ZoneId.systemDefault()
        val yesterday = LocalDate.now(zone).minusDays(1)
        val threeDaysAgo = yesterday.minusDays(2)
        // Builds an instant at a given hour of a local day in the system zone, the zone in which
        // the test expects days to be grouped.
        fun at(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(zone).toInstant()
        insert(
            TotalCaloriesBurnedRecord(at(yesterday, 8), utc, at(yesterday, 9), utc, Energy.kilocalories(500.0), meta),
            TotalCaloriesBurnedRecord(at(yesterday, 15), utc, at(yesterday, 16), utc, Energy.kilocalories(700.5), meta),
            TotalCaloriesBurnedRecord(at(threeDaysAgo, 12), utc, at(threeDaysAgo, 13), utc, Energy.kilocalories(1800.0), meta),
        )
        // Yesterday's 500 and 700.5 kcal sum to 1200.5 at yesterday's local midnight, and three
        // days ago gives 1800 at its own midnight. The day between has no item, and the oldest day
        // comes first.
        assertItems(
            listOf(1800 to at(threeDaysAgo, 0), 1200.5 to at(yesterday, 0)),
            items(TotalCalorieBurnedDataCollector()),
        )
    }

    @Test
    fun vo2MaxIsPerRecord() {
        insert(Vo2MaxRecord(ago(7), utc, meta, 44.5, Vo2MaxRecord.MEASUREMENT_METHOD_OTHER))
        assertItems(listOf(44.5 to ago(7)), items(Vo2MaxDataCollector()))
    }

    @Test
    fun permissionRequiredWithoutTheReadPermission() {
        insert(StepsRecord(ago(2), utc, ago(1), utc, 10, meta))
        // Without the grant, the response names exactly the steps read permission that is missing.
        assertEquals(
            NativeMeDataResponse.PermissionRequired(listOf(HealthPermission.getReadPermission(StepsRecord::class))),
            collect(StepDataCollector(), grant = false),
        )
    }

    @Test
    fun failsWhenNothingIsFound() {
        // Nothing was inserted in this test, and the collector reports Failed rather than an empty
        // Success.
        assertTrue(collect(OxygenSaturationDataCollector()) is NativeMeDataResponse.Failed)
    }

    @Test
    fun failsWhenHealthConnectIsUnavailable() {
        HealthConnectStandIn.withdraw()
        // With the service withdrawn, the result is Failed, not PermissionRequired.
        assertTrue(collect(HeartRateCollector()) is NativeMeDataResponse.Failed)
    }

    @Test
    fun latestPersistedRecordDateKeepsOlderRecordsOut() {
        insert(RestingHeartRateRecord(ago(72), utc, 60, meta), RestingHeartRateRecord(ago(1), utc, 62, meta))
        // The persisted date two hours back starts the window one day earlier, 26 hours back, so
        // the record at 72 hours is left out and the one at 1 hour is kept.
        val collector = RestingHeartRateDataCollector().apply { latestPersistedRecordDate = ms(ago(2)) }
        assertItems(listOf(62 to ago(1)), items(collector))
    }

    @Test
    fun readsFollowPageTokensUpToMaxPagesAndWarnWhenCut() = runBlocking {
        // Five one-hour records with counts 100 to 104; a higher index is a later record, so 104
        // is the newest.
        insert(*Array(5) { StepsRecord(ago(10L - it), utc, ago(9L - it), utc, 100L + it, meta) })
        val client = HealthConnectClient.getOrCreate(app)
        val range = TimeRangeFilter.between(ago(24), now)
        // A page size of 2 gives pages of 2, 2 and 1, and with maxPages null every page is
        // followed, newest first, with no warning under DSSDK-MEDATA.
        val all = HealthConnectRequestHelper.readHealthRecords(client, StepsRecord::class, range, pageSize = 2, maxPages = null)
        assertEquals(listOf(104L, 103L, 102L, 101L, 100L), all.map { it.count })
        assertTrue(ShadowLog.getLogsForTag("DSSDK-MEDATA").none { it.type == Log.WARN })

        // With maxPages 2 the read stops after four records, leaving 100 out, and logs a warning
        // that names the cap.
        val capped = HealthConnectRequestHelper.readHealthRecords(client, StepsRecord::class, range, pageSize = 2, maxPages = 2)
        assertEquals(listOf(104L, 103L, 102L, 101L), capped.map { it.count })
        assertTrue(ShadowLog.getLogsForTag("DSSDK-MEDATA").any { it.type == Log.WARN && "stopped at maxPages=2" in it.msg })
    }
}

/*
 * Builds 30 days of synthetic health data ending yesterday and writes it to the platform Health
 * Connect service in one batch. A few user traits are fixed once per run, and each day's values
 * are random draws around them. Every record for every day is appended to a single list, and one
 * insertRecords call sends the list after the loop. The insert is asynchronous, and its outcome is
 * only logged from a callback on the main executor.
 */
package com.telvotia.dssdk.medata.collector.health

import android.content.Context
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.BasalMetabolicRateRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.HeightRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.OxygenSaturationRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.Vo2MaxRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Percentage
import android.health.connect.datatypes.units.Power
import android.os.Build
import android.os.OutcomeReceiver
import android.util.Log
import androidx.annotation.RequiresApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.pow
import kotlin.math.round
import kotlin.random.Random

/**
 * The platform android.health.connect API used here needs API 34, so callers must check the SDK
 * level before calling seed.
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
object HealthConnect30DaySeeder {

    // --------------------------------------------------
    // Utils
    // --------------------------------------------------

    private fun Double.round(decimals: Int): Double {
        // For decimals 1 the factor is 10, so 3.14159 becomes round(31.4159) / 10 = 3.1;
        // kotlin.math.round sends ties to even, so 2.5.round0() gives 2.0.
        val factor = 10.0.pow(decimals)
        return round(this * factor) / factor
    }

    /**
     * With decimals 0 the factor is 1, which yields a whole number.
     */
    private fun Double.round0() = round(0)
    private fun Double.round1() = round(1)

    // --------------------------------------------------
    // Public Seeder
    // --------------------------------------------------

    suspend fun seed(context: Context) = withContext(Dispatchers.IO) {

        // getSystemService can return null; the insert at the end then does nothing because of the
        // safe call, and no error is logged.
        val hcManager =
            context.getSystemService(HealthConnectManager::class.java)

        val zone = ZoneId.systemDefault()
        // The newest generated day is yesterday, so today gets no records.
        val startDate = LocalDate.now().minusDays(1)

        // Each day adds 22 records (11 single records plus 12 heart-rate records), so 30 days give
        // 660 records in one insert.
        val records = mutableListOf<Record>()

        // One default Metadata instance is shared by every record.
        val metadata = Metadata.Builder().build()

        // ---------------------------------
        // User Traits
        // ---------------------------------

        val height = Length.fromMeters(1.75)
        // The weight is the same every day: 78.0 kg is sent as 78000 g.
        val weightKg = 78.0
        // nextInt excludes its upper bound, so the base is 55 to 64. The daily jitter from
        // nextInt(-3, 3) is -3 to 2, so resting rates fall between 52 and 66.
        val restingHeartRate = Random.nextInt(55, 65)
        // Each day adds a jitter of -1 to 1 to this base, so VO2 max stays roughly within 41 to
        // 49.
        val vo2MaxBase = Random.nextDouble(42.0, 48.0)

        // ---------------------------------
        // Generate last 30 days only
        // ---------------------------------

        for (daysBack in 0 until 30) {

            // daysBack 0 gives yesterday and daysBack 29 gives 30 days before today.
            val date = startDate.minusDays(daysBack.toLong())
            // Both bounds come from the local start of day, so a day that crosses a DST change
            // spans 23 or 25 hours instead of 86400 seconds.
            val dayStart = date.atStartOfDay(zone).toInstant()
            val dayEnd = date.plusDays(1).atStartOfDay(zone).toInstant()

            // ==================================================
            // WEIGHT + HEIGHT
            // ==================================================

            records += HeightRecord.Builder(
                metadata,
                dayStart,
                height
            ).build()

            // The weight is stamped two hours after the day starts; round1 leaves the constant
            // 78000.0 unchanged.
            records += WeightRecord.Builder(
                metadata,
                dayStart.plusSeconds(7200),
                Mass.fromGrams((weightKg * 1000).round1())
            ).build()

            // ==================================================
            // STEPS
            // ==================================================

            records += StepsRecord.Builder(
                metadata,
                dayStart,
                dayEnd,
                Random.nextLong(4000, 11000)
            ).build()

            // ==================================================
            // ACTIVE CALORIES BURNED
            // ==================================================

            val activeCalories =
                Random.nextDouble(180.0, 650.0).round0()

            // Total calories below reuses this value, so the two stay consistent: total = active +
            // 1650. The values are kilocalories; Energy takes calories, hence the factor 1000.
            records += ActiveCaloriesBurnedRecord.Builder(
                metadata,
                dayStart,
                dayEnd,
                Energy.fromCalories(activeCalories * 1000)
            ).build()

            // ==================================================
            // BASAL METABOLIC RATE
            // ==================================================

            val bmrWatt =
                Random.nextDouble(200.0, 400.0).round0()

            // The BMR shares the weight's timestamp. Rounding a draw from [200, 400) can give 400,
            // so the range is 200 to 400 W.
            records += BasalMetabolicRateRecord.Builder(
                metadata,
                dayStart.plusSeconds(7200),
                Power.fromWatts(bmrWatt)
            ).build()

            // ==================================================
            // TOTAL CALORIES BURNED
            // ==================================================

            records += TotalCaloriesBurnedRecord.Builder(
                metadata,
                dayStart,
                dayEnd,
                Energy.fromCalories((activeCalories + 1650).round0() * 1000)
            ).build()

            // ==================================================
            // SLEEP (previous night → morning)
            // ==================================================

            val sleepStart =
                date.minusDays(1)
                    .atTime(Random.nextInt(22, 24), Random.nextInt(0, 59))
                    .atZone(zone)
                    .toInstant()

            // The start falls on the previous evening between 22:00 and 23:58, and the end falls
            // between 06:00 and 08:58. Sessions therefore last from 6 h 2 min (23:58 to 06:00) to
            // 10 h 58 min (22:00 to 08:58), and they begin before dayStart.
            val sleepEnd =
                date.atTime(Random.nextInt(6, 9), Random.nextInt(0, 59))
                    .atZone(zone)
                    .toInstant()

            // The session has no stages, only its start and end.
            records += SleepSessionRecord.Builder(
                metadata,
                sleepStart,
                sleepEnd
            ).build()

            // ==================================================
            // HEART RATE (set of samples)
            // ==================================================

            repeat(12) {

                // The 12 start times are drawn independently, so the records are unordered and may
                // overlap.
                val t = dayStart.plusSeconds(Random.nextLong(0, 86400))

                // Each record covers 10 seconds and holds one sample at its start time, at 70 to
                // 119 bpm.
                records += HeartRateRecord.Builder(
                    metadata,
                    t,
                    t.plusSeconds(10),
                    listOf(
                        HeartRateRecord.HeartRateSample(
                            Random.nextLong(70, 120),
                            t
                        )
                    )
                ).build()
            }

            // ==================================================
            // RESTING HEART RATE
            // ==================================================

            records += RestingHeartRateRecord.Builder(
                metadata,
                dayStart.plusSeconds(18000),
                (restingHeartRate + Random.nextInt(-3, 3)).toLong()
            ).build()

            // ==================================================
            // OXYGEN SATURATION
            // ==================================================

            records += OxygenSaturationRecord.Builder(
                metadata,
                dayStart.plusSeconds(20000),
                Percentage.fromValue(Random.nextDouble(96.0, 99.0).round1())
            ).build()

            // ==================================================
            // VO2 MAX
            // ==================================================

            val vo2Max =
                vo2MaxBase + Random.nextDouble(-1.0, 1.0)

            // The value is the base plus jitter, rounded to one decimal: for example, 45.23 + 0.37
            // = 45.60 becomes 45.6.
            records += Vo2MaxRecord.Builder(
                metadata,
                dayStart.plusSeconds(25000),
                4,
                vo2Max.round(1)
            ).build()
        }

        // ---------------------------------
        // Insert
        // ---------------------------------

        hcManager?.insertRecords(
            records,
            context.mainExecutor,
            object : OutcomeReceiver<InsertRecordsResponse, HealthConnectException> {

                // This runs on the main executor after seed has already returned, so callers of
                // seed cannot see the count.
                override fun onResult(result: InsertRecordsResponse) {
                    Log.d("HC", "Inserted ${result.records.size} records")
                }

                // A failure is only logged; the batch is not retried, and seed's caller is never
                // told.
                override fun onError(error: HealthConnectException) {
                    Log.e("HC", "Insert failed", error)
                }
            }
        )
    }
}

/*
 * Stateless helpers that turn Health Connect records into MeDataRecordResponse lists, each with a
 * numeric value and an epoch-millisecond Double timestamp. The collectors call them to convert,
 * filter, group, flatten or sort the records they read.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

object HealthRecordMapper {
    fun toEpochMillis(instant: Instant): Double = instant.toEpochMilli().toDouble()

    fun aggregateDailyCalories(
        records: List<TotalCaloriesBurnedRecord>,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): List<MeDataRecordResponse> {
        if (records.isEmpty()) return emptyList()
        // Each record counts wholly on the local date of its start, so a 23:30–00:30 record of 100
        // kcal adds all 100 to the first day; each day's date is local midnight, and days come out
        // ascending.
        return records
            .groupBy { it.startTime.atZone(zoneId).toLocalDate() }
            .map { (date, dayRecords) ->
                MeDataRecordResponse(
                    value = dayRecords.sumOf { it.energy.inKilocalories },
                    date = date.atStartOfDay(zoneId).toInstant().toEpochMilli().toDouble()
                )
            }
            .sortedBy { it.date }
    }

    /**
     * The minute count truncates toward zero, so 90 seconds gives 1, and an end before the start
     * gives a negative result.
     */
    fun sleepDurationMinutes(startTime: Instant, endTime: Instant): Int =
        Duration.between(startTime, endTime).toMinutes().toInt()

    /**
     * Keeps only positive counts, stamps each with the record's end time and orders them newest
     * first.
     */
    fun mapStepsRecords(records: List<StepsRecord>): List<MeDataRecordResponse> =
        records
            .asSequence()
            .filter { it.count > 0 }
            .map {
                MeDataRecordResponse(
                    value = it.count.toDouble(),
                    date = toEpochMillis(it.endTime)
                )
            }
            .sortedByDescending { it.date }
            .toList()

    /**
     * Emits one response per sample, in record then sample order, with no sorting or filtering.
     */
    fun flattenHeartRateSamples(records: List<HeartRateRecord>): List<MeDataRecordResponse> =
        records.flatMap { record ->
            record.samples.map { sample ->
                MeDataRecordResponse(
                    value = sample.beatsPerMinute.toDouble(),
                    date = toEpochMillis(sample.time)
                )
            }
        }
}

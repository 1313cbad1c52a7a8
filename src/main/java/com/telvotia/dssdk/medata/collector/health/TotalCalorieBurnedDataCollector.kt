/*
 * Reads total-calories-burned records for a window aligned to the local day start.
 * HealthRecordMapper.aggregateDailyCalories rolls them into daily totals. Totals dated before the
 * window start are then dropped. Any record type is read only after the window is computed, and
 * the same window object supplies both the query range and the cutoff.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord

import com.telvotia.dssdk.health.healthconnect.HealthConnectRequestHelper
import com.telvotia.dssdk.medata.collector.CollectorType
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import com.telvotia.dssdk.medata.collector.PermissionType

class TotalCalorieBurnedDataCollector : HealthDataCollector<List<MeDataRecordResponse>>() {
    override val name: String
        get() = CollectorType.TOTAL_CALORIE_DATA.meDataName

    override suspend fun collectData(meDataName: String?): NativeMeDataResponse<List<MeDataRecordResponse>> {
        return withHealthClient { healthClient ->
            val window = incrementalWindow(alignToLocalDayStart = true)
            val timeRange = window.toTimeRangeFilter()
            val rawRecords = HealthConnectRequestHelper.readHealthRecords(
                client = healthClient,
                recordType = TotalCaloriesBurnedRecord::class,
                timeRangeFilter = timeRange,
            )
            // The start is converted to Double milliseconds to match the type of date. A total
            // with a null date counts as 0.0, so it is dropped whenever the window start is
            // positive. For example, with a start of 1,700,000,000,000, a total dated
            // 1,699,913,600,000 is also dropped.
            val rawWindowStartMs = window.start.toEpochMilli().toDouble()
            // Keep only daily totals that fall inside the requested window
            val dailyResponses = HealthRecordMapper.aggregateDailyCalories(records = rawRecords)
                .filter { (it.date ?: 0.0) >= rawWindowStartMs }
            // Records can exist yet still yield a failure here if every daily total falls before
            // the window start.
            if (dailyResponses.isEmpty()) {
                NativeMeDataResponse.failed(Exception("No calorie data found"))
            } else {
                NativeMeDataResponse.success(dailyResponses)
            }
        }
    }

    override val requiredPermissions: List<String>
        get() = listOf(HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class))

    override val permissionType: PermissionType
        get() = PermissionType.Health(listOf(
            HealthScope.TOTAL_CALORIES_BURNED,
        ))
}

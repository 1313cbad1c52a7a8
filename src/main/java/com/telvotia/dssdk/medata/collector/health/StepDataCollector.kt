/*
 * Collects step counts for the window given by incrementalWindow. The read goes through
 * readStepsByTimeRange, which hands the raw StepsRecord list to
 * HealthRecordMapper.mapStepsRecords. Unlike the other mappings, the step mapping is not written
 * inline here. Of the collectors shown, this is the only read that passes a page limit. As with
 * the others, an empty mapped result becomes a failure.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.time.TimeRangeFilter

import com.telvotia.dssdk.health.healthconnect.HealthConnectRequestHelper
import com.telvotia.dssdk.medata.collector.CollectorType
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import com.telvotia.dssdk.medata.collector.PermissionType

class StepDataCollector : HealthDataCollector<List<MeDataRecordResponse>>() {
    override val name: String
        get() = CollectorType.STEP_COUNT.meDataName

    override suspend fun collectData(meDataName: String?): NativeMeDataResponse<List<MeDataRecordResponse>> {
        return withHealthClient { healthClient ->
            val timeRange = incrementalWindow().toTimeRangeFilter()
            // Reading and mapping both happen in readStepsByTimeRange. This block only decides
            // between success and failure.
            val dataResponses = readStepsByTimeRange(healthClient, timeRange)
            // The check is made on the mapped list, not the raw records. Whatever mapStepsRecords
            // returns as empty is reported as a failure.
            if (dataResponses.isEmpty()) {
                NativeMeDataResponse.failed(Exception("No step count data"))
            } else {
                NativeMeDataResponse.success(dataResponses)
            }
        }
    }

    private suspend fun readStepsByTimeRange(
        healthClient: HealthConnectClient,
        timeRange: TimeRangeFilter,
    ): List<MeDataRecordResponse> {
        // Only this collector sets maxPages, from HealthConnectPolicy.maxReadPages().
        // Changing that policy changes how many records one collection reads.
        val records = HealthConnectRequestHelper.readHealthRecords(
            client = healthClient,
            recordType = StepsRecord::class,
            timeRangeFilter = timeRange,
            maxPages = HealthConnectPolicy.maxReadPages(),
        )
        // The number and shape of the responses depend entirely on mapStepsRecords, not on a
        // one-per-record rule.
        return HealthRecordMapper.mapStepsRecords(records)
    }

    override val requiredPermissions: List<String>
        get() = listOf(HealthPermission.getReadPermission(StepsRecord::class))

    override val permissionType: PermissionType
        get() = PermissionType.Health(listOf(
            HealthScope.STEPS
        ))
}

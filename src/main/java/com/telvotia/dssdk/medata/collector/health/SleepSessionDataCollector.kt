/*
 * Reads sleep session records for the window given by incrementalWindow and reports one
 * duration-in-minutes response per session. Each response is stamped with the session's start. The
 * permission and scope both name sleep sessions, while the collector name comes from
 * SLEEP_DURATION. An empty result becomes a failure.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord

import com.telvotia.dssdk.health.healthconnect.HealthConnectRequestHelper
import com.telvotia.dssdk.medata.collector.CollectorType
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import com.telvotia.dssdk.medata.collector.PermissionType

class SleepSessionDataCollector : HealthDataCollector<List<MeDataRecordResponse>>() {
    override val name: String
        get() = CollectorType.SLEEP_DURATION.meDataName

    override suspend fun collectData(meDataName: String?): NativeMeDataResponse<List<MeDataRecordResponse>> {
        return withHealthClient { healthClient ->
            val timeRange = incrementalWindow().toTimeRangeFilter()
            val records = HealthConnectRequestHelper.readHealthRecords(
                client = healthClient,
                recordType = SleepSessionRecord::class,
                timeRangeFilter = timeRange,
            )

            // HealthRecordMapper computes the duration from both ends of the session. The
            // timestamp uses only startTime, so a session running from 23:30 to 07:00 is dated at
            // 23:30, not at the morning it ended.
            val mapped = records.map { record ->
                val durationInMins = HealthRecordMapper.sleepDurationMinutes(record.startTime, record.endTime)

                MeDataRecordResponse(
                    durationInMins,
                    HealthRecordMapper.toEpochMillis(record.startTime),
                )
            }
            // A window with no sessions is a failure, never an empty success.
            if (mapped.isEmpty()) {
                NativeMeDataResponse.failed(Exception("No sleep data"))
            } else {
                NativeMeDataResponse.success(mapped)
            }
        }
    }

    /**
     * Reads sleep sessions, even though the name property reports the SLEEP_DURATION collector
     * type.
     */
    override val requiredPermissions: List<String>
        get() = listOf(HealthPermission.getReadPermission(SleepSessionRecord::class))

    override val permissionType: PermissionType
        get() = PermissionType.Health(listOf(
            HealthScope.SLEEP_SESSION,
        ))
}

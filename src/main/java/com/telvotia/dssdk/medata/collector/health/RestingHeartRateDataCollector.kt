/*
 * Reads resting heart rate records for the window given by incrementalWindow through
 * HealthConnectRequestHelper. Each record becomes one value-and-timestamp response. An empty
 * result is turned into a failure. The permission and scope properties both name this one record
 * type.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.RestingHeartRateRecord

import com.telvotia.dssdk.health.healthconnect.HealthConnectRequestHelper
import com.telvotia.dssdk.medata.collector.CollectorType
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import com.telvotia.dssdk.medata.collector.PermissionType

class RestingHeartRateDataCollector : HealthDataCollector<List<MeDataRecordResponse>>() {
    override val name: String
        get() = CollectorType.RESTING_HEART_RATE.meDataName

    /**
     * The Health Connect client comes from withHealthClient in the base class, and the response is
     * built inside that block.
     */
    override suspend fun collectData(meDataName: String?): NativeMeDataResponse<List<MeDataRecordResponse>> {
        return withHealthClient { healthClient ->
            val timeRange = incrementalWindow().toTimeRangeFilter()
            val records = HealthConnectRequestHelper.readHealthRecords(
                client = healthClient,
                recordType = RestingHeartRateRecord::class,
                timeRangeFilter = timeRange,
            )

            // Each record maps to exactly one response, in the same order. For example, 58 beats
            // per minute becomes 58.0, paired with the record's time converted to epoch
            // milliseconds by HealthRecordMapper.
            val mapped = records.map { record ->
                MeDataRecordResponse(
                    record.beatsPerMinute.toDouble(),
                    HealthRecordMapper.toEpochMillis(record.time),
                )
            }
            // No records in the window is reported as a failure, so this collector never returns a
            // success with an empty list.
            if (mapped.isEmpty()) {
                NativeMeDataResponse.failed(Exception("No resting heart rate data"))
            } else {
                NativeMeDataResponse.success(mapped)
            }
        }
    }

    /**
     * This permission and the scope in permissionType both name resting heart rate only. Change
     * them together.
     */
    override val requiredPermissions: List<String>
        get() = listOf(HealthPermission.getReadPermission(RestingHeartRateRecord::class))

    override val permissionType: PermissionType
        get() = PermissionType.Health(listOf(
            HealthScope.RESTING_HEART_RATE,
        ))
}

/*
 * Reads oxygen saturation records from Health Connect over the incremental window and turns each
 * into a response with the reading's percentage value and timestamp. It follows the heart-rate
 * collector's order of permission, read and empty check. Each record maps to exactly one response
 * because it holds a single reading.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.OxygenSaturationRecord
import com.telvotia.dssdk.health.healthconnect.HealthConnectRequestHelper
import com.telvotia.dssdk.medata.collector.CollectorType
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import com.telvotia.dssdk.medata.collector.PermissionType

class OxygenSaturationDataCollector : HealthDataCollector<List<MeDataRecordResponse>>() {
    override val name: String
        get() = CollectorType.BLOOD_OXYGEN.meDataName
    override val permissionType: PermissionType
        get() = PermissionType.Health(listOf(HealthScope.OXYGEN_SATURATION))
    override val requiredPermissions: List<String>
        get() = listOf(
            HealthPermission.getReadPermission(OxygenSaturationRecord::class)
        )
    override suspend fun collectData(meDataName: String?): NativeMeDataResponse<List<MeDataRecordResponse>> =
        withHealthClient { healthClient ->
            val records = HealthConnectRequestHelper.readHealthRecords(
                client = healthClient,
                recordType = OxygenSaturationRecord::class,
                timeRangeFilter = incrementalWindow().toTimeRangeFilter(),
            )
            // The percentage value is passed on without rescaling, and the order is the order in
            // which the helper returned the records.
            val result = records.map { MeDataRecordResponse(value = it.percentage.value, date = HealthRecordMapper.toEpochMillis(it.time)) }
            // A window with no readings yields a failure rather than an empty success list.
            if (result.isEmpty()) {
                NativeMeDataResponse.failed(Exception("No oxygen saturation data"))
            } else {
                NativeMeDataResponse.success(result)
            }
        }
}

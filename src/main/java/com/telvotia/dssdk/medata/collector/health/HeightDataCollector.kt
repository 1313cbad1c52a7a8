/*
 * Reads every stored height record from Health Connect, not just a recent window, and returns each
 * one in meters with its measurement time. The collector declares the single height read
 * permission, and an empty history becomes a failed response.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeightRecord
import com.telvotia.dssdk.health.healthconnect.HealthConnectRequestHelper
import com.telvotia.dssdk.medata.collector.CollectorType
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import com.telvotia.dssdk.medata.collector.PermissionType

class HeightDataCollector : HealthDataCollector<List<MeDataRecordResponse>>() {
    override val name: String
        get() = CollectorType.LATEST_HEIGHT_DATA.meDataName
    override val permissionType: PermissionType
        get() = PermissionType.Health(listOf(HealthScope.HEIGHT))
    override val requiredPermissions: List<String>
        get() = listOf(
            HealthPermission.getReadPermission(HeightRecord::class)
        )

    /**
     * allHistoryTimeRange is used instead of the incremental window that the heart-rate and oxygen
     * collectors use, so each call returns the full height history again.
     */
    override suspend fun collectData(meDataName: String?): NativeMeDataResponse<List<MeDataRecordResponse>> =
        withHealthClient { healthClient ->
            val heightRecords = HealthConnectRequestHelper.readHealthRecords(
                client = healthClient,
                recordType = HeightRecord::class,
                timeRangeFilter = allHistoryTimeRange(),
            )
            // Values are in meters, so 175 cm becomes 1.75, and they keep the order the helper
            // returns.
            val result = heightRecords.map { record ->
                MeDataRecordResponse(
                    value = record.height.inMeters,
                    date = HealthRecordMapper.toEpochMillis(record.time)
                )
            }
            if (result.isEmpty()) {
                NativeMeDataResponse.failed(Exception("No height data found"))
            } else {
                NativeMeDataResponse.success(result)
            }
        }
}

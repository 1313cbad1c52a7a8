/*
 * Reads every weight record Health Connect holds across the full history range and reports each
 * one as a kilogram value with its epoch-millis time; if none are found, it returns a failed
 * response.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.WeightRecord
import com.telvotia.dssdk.health.healthconnect.HealthConnectRequestHelper
import com.telvotia.dssdk.medata.collector.CollectorType
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import com.telvotia.dssdk.medata.collector.PermissionType

/**
 * Collector for weight data using the HealthDataCollector base.
 * Reads records across the whole available history.
 */
class WeightDataCollector : HealthDataCollector<List<MeDataRecordResponse>>() {

    /**
     * All records in the history range are returned under this name, and no step here picks out a
     * single newest reading.
     */
    override val name: String
        get() = CollectorType.LATEST_WEIGHT_DATA.meDataName

    override val permissionType: PermissionType
        get() = PermissionType.Health(
            scopes = listOf(HealthScope.WEIGHT)
        )

    override val requiredPermissions: List<String>
        get() = listOf(HealthPermission.getReadPermission(WeightRecord::class))

    override suspend fun collectData(meDataName: String?): NativeMeDataResponse<List<MeDataRecordResponse>> {
        return withHealthClient { client ->
            val timeRange = allHistoryTimeRange()

            val records = HealthConnectRequestHelper.readHealthRecords(
                client = client,
                recordType = WeightRecord::class,
                timeRangeFilter = timeRange
            )

            val weightData = records.map { record ->
                MeDataRecordResponse(
                    value = record.weight.inKilograms,
                    date = HealthRecordMapper.toEpochMillis(record.time)
                )
            }

            // No records gives a failed response with an exception, never an empty success list.
            if (weightData.isEmpty()) {
                NativeMeDataResponse.failed(Exception("No weight data found"))
            } else {
                NativeMeDataResponse.success(weightData)
            }
        }
    }
}

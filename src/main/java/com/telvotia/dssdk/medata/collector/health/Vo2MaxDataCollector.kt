/*
 * Reads VO2 max records from Health Connect for the incremental time window supplied by the
 * HealthDataCollector base, and reports each one as a value paired with its epoch-millis time; if
 * there are no records, it returns a failed response instead.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Vo2MaxRecord
import com.telvotia.dssdk.health.healthconnect.HealthConnectRequestHelper
import com.telvotia.dssdk.medata.collector.CollectorType
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import com.telvotia.dssdk.medata.collector.PermissionType

/**
 * Collector for VO2 max data using the HealthDataCollector base.
 * Reads records from the incremental time window.
 */
class Vo2MaxDataCollector : HealthDataCollector<List<MeDataRecordResponse>>() {
    
    override val name: String
        get() = CollectorType.CARDIO_FITNESS_VO2_MAX.meDataName
    
    override val permissionType: PermissionType
        get() = PermissionType.Health(
            scopes = listOf(HealthScope.VO2_MAX)
        )
    
    override val requiredPermissions: List<String>
        get() = listOf(HealthPermission.getReadPermission(Vo2MaxRecord::class))
    
    override suspend fun collectData(meDataName: String?): NativeMeDataResponse<List<MeDataRecordResponse>> {
        // The read runs inside withHealthClient, which passes in the client, and the if expression
        // at the end of the lambda is the response it returns.
        return withHealthClient { client ->
            val timeRange = incrementalWindow().toTimeRangeFilter()
            
            val records = HealthConnectRequestHelper.readHealthRecords(
                client = client,
                recordType = Vo2MaxRecord::class,
                timeRangeFilter = timeRange
            )
            
            val healthData = records.map { record ->
                MeDataRecordResponse(
                    value = record.vo2MillilitersPerMinuteKilogram,
                    date = HealthRecordMapper.toEpochMillis(record.time)
                )
            }
            
            // A window with no readings becomes a failure carrying an exception, so callers never
            // receive an empty success list.
            if (healthData.isEmpty()) {
                NativeMeDataResponse.failed(Exception("No VO2 max data"))
            } else {
                NativeMeDataResponse.success(healthData)
            }
        }
    }
}

/*
 * Collects heart-rate readings from Health Connect under the listed read permission. collectData
 * reads records in the incremental window through the shared request helper. It flattens every
 * sample into its own response and reports failure when there are none.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import com.telvotia.dssdk.health.healthconnect.HealthConnectRequestHelper
import com.telvotia.dssdk.medata.collector.CollectorType
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import com.telvotia.dssdk.medata.collector.PermissionType

class HeartRateCollector : HealthDataCollector<List<MeDataRecordResponse>>() {
    override val name: String
        get() = CollectorType.HEART_RATE.meDataName
    override val permissionType: PermissionType
        get() = PermissionType.Health(listOf(HealthScope.HEART_RATE))

    override val requiredPermissions: List<String>
        get() = listOf(
            HealthPermission.getReadPermission(HeartRateRecord::class)
        )
    override suspend fun collectData(meDataName: String?): NativeMeDataResponse<List<MeDataRecordResponse>> =
        withHealthClient { healthClient ->
            val records = HealthConnectRequestHelper.readHealthRecords(
                client = healthClient,
                recordType = HeartRateRecord::class,
                timeRangeFilter = incrementalWindow().toTimeRangeFilter()
            )
            // Samples keep the helper's record order and are not re-sorted by time.
            val allHeartRates = HealthRecordMapper.flattenHeartRateSamples(records)

            // No records and records with no samples both end here as a failure rather than an
            // empty success.
            if (allHeartRates.isNotEmpty()) {
                NativeMeDataResponse.success(allHeartRates)
            } else {
                NativeMeDataResponse.failed(Exception("No heart rate data"))
            }
        }
}

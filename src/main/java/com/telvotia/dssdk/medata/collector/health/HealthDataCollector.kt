/*
 * Serves as the base for collectors that read from Health Connect through the Jetpack client. It
 * offers three time windows: a fixed 30-day lookback, an incremental window that resumes from the
 * inherited latestPersistedRecordDate, and all history. withHealthClient runs a subclass read
 * block only after the client resolves and every entry in requiredPermissions is granted.
 * Otherwise it returns a failed or permission-required response.
 */
package com.telvotia.dssdk.medata.collector.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.time.TimeRangeFilter
import com.telvotia.dssdk.health.healthconnect.HealthConnectPermissionCache
import com.telvotia.dssdk.health.healthconnect.HealthConnectSupport
import com.telvotia.dssdk.medata.collector.MeDataRecordResponse
import com.telvotia.dssdk.medata.collector.MeDataValueCollector
import com.telvotia.dssdk.medata.collector.NativeMeDataResponse
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

abstract class HealthDataCollector<T>(
    open var context: Context? = null
) : MeDataValueCollector<T>() {

    open val isPermissionsGranted: Boolean
        get() = false

    /**
     * The range is built from LocalDateTime, so it is expressed in local time rather than as
     * instants.
     */
    fun defaultTimeRange(): TimeRangeFilter {
        val end = LocalDateTime.now()
        val start = end.minusDays(DEFAULT_LOOKBACK_DAYS)
        return TimeRangeFilter.between(start, end)
    }

    fun incrementalWindow(
        overlap: Duration = Duration.ofDays(1),
        alignToLocalDayStart: Boolean = false,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): CollectionWindow {
        val now = Instant.now()
        val defaultStart = now.minus(Duration.ofDays(DEFAULT_LOOKBACK_DAYS))

        // The persisted date is read as epoch milliseconds.
        val latestPersistedInstant =
            latestPersistedRecordDate?.let { Instant.ofEpochMilli(it.toLong()) }

        // minOf caps a timestamp that lies in the future at now before the overlap is subtracted.
        // With no persisted date, the window starts 30 days back.
        val replayStart = latestPersistedInstant
            ?.let { minOf(it, now).minus(overlap) }
            ?: defaultStart

        // The start is clamped to the lookback: a record persisted 40 days ago still starts the
        // window 30 days back.
        val start = if (replayStart.isBefore(defaultStart)) defaultStart else replayStart

        val adjustedStart = if (!alignToLocalDayStart) {
            start
        } else {
            // Aligning moves the start back to local midnight of its day, which widens the window
            // to whole days.
            val localDate = start.atZone(zoneId).toLocalDate()
            localDate.atStartOfDay(zoneId).toInstant()
        }

        return CollectionWindow(
            start = adjustedStart,
            end = now
        )
    }

    fun allHistoryTimeRange(): TimeRangeFilter {
        val end = Instant.now()
        return TimeRangeFilter.between(Instant.EPOCH, end)
    }

    suspend fun withHealthClient(
        block: suspend (HealthConnectClient) -> NativeMeDataResponse<List<MeDataRecordResponse>>
    ): NativeMeDataResponse<List<MeDataRecordResponse>> {
        // The client check comes before the permission check, so an unavailable SDK reports a
        // failure rather than a permission request.
        val client = getHealthConnectClient()
            ?: return NativeMeDataResponse.failed(Exception("Health Connect client is null"))

        if (!isHealthPermissionGranted()) {
            return NativeMeDataResponse.permissionRequired(requiredPermissions)
        }

        return block(client)
    }
    fun getHealthConnectClient(): HealthConnectClient? {
        val ctx = context ?: return null

        val status = HealthConnectClient.getSdkStatus(ctx)
        // SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED opens the install or update flow as a side
        // effect and still returns null. Any status other than the two unavailable ones creates a
        // client.
        when (status) {
            HealthConnectClient.SDK_UNAVAILABLE -> {
                return null
            }

            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                HealthConnectSupport.openHealthConnectInstallOrUpdate(ctx)
                return null
            }

            else -> {
                return HealthConnectClient.getOrCreate(ctx)
            }
        }
    }

    suspend fun isHealthPermissionGranted(): Boolean {
        val healthClient = getHealthConnectClient() ?: return false
        val grantedPermissions = HealthConnectPermissionCache.getGrantedPermissions(healthClient)
        // A null requiredPermissions is treated as an empty list, for which containsAll returns
        // true.
        return grantedPermissions.containsAll(requiredPermissions ?: emptyList())
    }

    companion object {
        const val DEFAULT_LOOKBACK_DAYS = 30L
    }
}

/*
 * Stand-in for the device's Health Connect service, for tests and the example under Robolectric.
 * It is not the module's code and not Health Connect itself: it keeps records in memory, pages
 * reads, and grants permissions the way the platform reports them to connect-client.
 */
package standin.healthconnect

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

object HealthConnectStandIn {
    private const val SERVICE = "healthconnect"

    /**
     * Publishes the service with an empty store, so that the platform creates a real
     * HealthConnectManager. Call it before a context first asks for the service: a context
     * remembers a missing one.
     */
    fun publish() {
        ShadowHealthConnectManager.store.clear()
        ShadowServiceManager.addBinderService(
            SERVICE,
            IHealthConnectService::class.java,
            ReflectionHelpers.createNullProxy(IHealthConnectService::class.java),
        )
        ShadowServiceManager.setServiceAvailability(SERVICE, true)
    }

    /** Takes the service off the device. */
    fun withdraw() {
        ShadowServiceManager.setServiceAvailability(SERVICE, false)
    }

    /** Grants [permissions] to the app, as runtime permissions and in its package's flags. */
    fun grant(context: Context, permissions: Collection<String>) {
        val app = context.applicationContext as Application
        shadowOf(app).grantPermissions(*permissions.toTypedArray())
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val flags = info.requestedPermissionsFlags ?: return
        info.requestedPermissions?.forEachIndexed { i, permission ->
            if (permission in permissions) flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
        }
    }

    /**
     * Plays the user on the permission screen that [activity] opened last: grants the asked
     * permissions that [allow] accepts and hands the answer to the activity. False when no screen
     * was opened.
     */
    fun answerPermissionScreen(activity: Activity, allow: (String) -> Boolean): Boolean {
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        val asked = request.requestedPermissions
        grant(activity, asked.filter(allow))
        val results = IntArray(asked.size) {
            if (allow(asked[it])) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, asked, results)
        return true
    }
}

/**
 * Health Connect's record store: an inserted record gets an id and this app as its data origin, and
 * is read back by record class and time range, in the asked order, one page at a time. A page token
 * holds the next offset and the order.
 */
@Implements(value = HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {

    /**
     * Unlike Health Connect, which rejects records of types the app holds no write permission for,
     * this stub checks no permission and stores every record it is given.
     */
    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
    ) {
        val origin = DataOrigin.Builder().setPackageName(RuntimeEnvironment.getApplication().packageName).build()
        records.forEach {
            it.metadata.setId(UUID.randomUUID().toString())
            ReflectionHelpers.setField(it.metadata, "mDataOrigin", origin)
        }
        store += records
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        // Only filter requests with an instant time range are served here. A request by ids, or
        // one with a local-time range, fails on these casts, while Health Connect serves both.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val range = filters.timeRangeFilter as TimeInstantRangeFilter
        val token = filters.pageToken
        val offset = if (token < 0) 0 else (token / 2).toInt()
        val ascending = if (token < 0) filters.isAscending else token % 2 == 0L

        // This stub ignores the request's data-origin filter and checks no read permission. Health
        // Connect returns only records from the asked origins, and only to an app holding read
        // permission for the type.
        val matching = store
            .filter { filters.recordType.isInstance(it) && inRange(timeOf(it), range) }
            .sortedBy(::timeOf)
            .let { if (ascending) it else it.reversed() }
            .map { filters.recordType.cast(it) }
        val end = minOf(offset + filters.pageSize, matching.size)
        val next = if (end < matching.size) end * 2L + (if (ascending) 0 else 1) else -1L

        executor.execute { callback.onResult(ReadRecordsResponse(matching.subList(offset, end), next)) }
    }

    private fun timeOf(record: Record): Instant =
        when (record) {
            is InstantRecord -> record.time
            is IntervalRecord -> record.startTime
            else -> error("unsupported record ${record.javaClass}")
        }

    private fun inRange(time: Instant, range: TimeInstantRangeFilter): Boolean =
        (range.startTime == null || !time.isBefore(range.startTime)) &&
            (range.endTime == null || time.isBefore(range.endTime))

    companion object {
        internal val store = CopyOnWriteArrayList<Record>()
    }
}

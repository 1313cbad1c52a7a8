/*
 * Requests Health Connect read permissions for a set of health scopes on behalf of an activity.
 * The caller first sets up a result launcher, either through initialize or initPermissionLauncher
 * with an ActivityResultCaller, or through initializeWithRegistry with a key, and then calls
 * request. request turns each scope into a record class and then into a read permission, and
 * checks the cached granted set on the main dispatcher. If any permission is missing, it launches
 * the permission contract. The launcher's result goes to onPermissionResult, which checks it
 * against the permissions stored by the latest request and calls that request's completion.
 */
package com.telvotia.dssdk.health

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord

import com.telvotia.dssdk.common.logger.LogLevel
import com.telvotia.dssdk.common.logger.LogLocation
import com.telvotia.dssdk.common.logger.Logger
import com.telvotia.dssdk.health.healthconnect.HealthConnectPermissionCache
import com.telvotia.dssdk.medata.collector.HealthScope
import com.telvotia.dssdk.medata.collector.PermissionType
import com.telvotia.dssdk.medata.collector.permission.RegistryPermissionHandling

import java.lang.ref.WeakReference

import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HealthPermissionHandler() : RegistryPermissionHandling {

    override val permissionTypeCase: PermissionType.Case = PermissionType.Case.HEALTH

    /**
     * Held weakly so the handler does not keep the activity alive; while unset or cleared, request
     * completes with false.
     */
    private var activityRef: WeakReference<ComponentActivity>? = null
    private val permissionContract = PermissionController.createRequestPermissionResultContract()
    internal var permissionLauncher: ActivityResultLauncher<Set<String>>? = null
    /**
     * Overwritten by each request and read by onPermissionResult, so a pending launch is judged
     * against whatever the most recent request stored.
     */
    internal var requiredPermissions: Set<String> = emptySet()
    private var permissionResultCallback: ((Boolean) -> Unit)? = null

    constructor(activity: ComponentActivity) : this() {
        activityRef = WeakReference(activity)
    }

    /**
     * The cache is cleared first so the next getGrantedPermissions call sees the new grants.
     * Success needs every required permission: required {steps, weight} with granted {steps} gives
     * false.
     */
    private fun onPermissionResult(granted: Set<String>) {
        HealthConnectPermissionCache.clearPermissionCache()
        Logger.shared.log(LogLocation.PERMISSION, "LAUNCH PERMISSION CALLBACK $granted", LogLevel.ERROR)
        val result = granted.containsAll(requiredPermissions)
        permissionResultCallback?.invoke(result)
    }

    /**
     * The when is exhaustive, so each scope yields exactly one record class.
     */
    private fun mapRecordClass(scope: HealthScope): KClass<out Record> =
        when (scope) {
            HealthScope.TOTAL_CALORIES_BURNED -> TotalCaloriesBurnedRecord::class
            HealthScope.WEIGHT -> WeightRecord::class
            HealthScope.HEIGHT -> HeightRecord::class
            HealthScope.STEPS -> StepsRecord::class
            HealthScope.HEART_RATE -> HeartRateRecord::class
            HealthScope.RESTING_HEART_RATE -> RestingHeartRateRecord::class
            HealthScope.VO2_MAX -> Vo2MaxRecord::class
            HealthScope.SLEEP_SESSION -> SleepSessionRecord::class
            HealthScope.OXYGEN_SATURATION -> OxygenSaturationRecord::class
        }

    fun initialize(activity: ComponentActivity, caller: ActivityResultCaller) {
        activityRef = WeakReference(activity)
        initPermissionLauncher(caller)
    }

    /**
     * The Activity Result API requires this registration before the caller reaches the started
     * state.
     */
    fun initPermissionLauncher(caller: ActivityResultCaller) {
        permissionLauncher = caller.registerForActivityResult(permissionContract) { granted: Set<String> ->
            onPermissionResult(granted)
        }
    }

    override fun initializeWithRegistry(
        activity: ComponentActivity,
        launcherKey: String,
    ) {
        activityRef = WeakReference(activity)
        // A keyed registry registration is not bound to a lifecycle, so it stays active until
        // dispose unregisters it.
        permissionLauncher =
            activity.activityResultRegistry.register(launcherKey, permissionContract) { granted: Set<String> ->
                onPermissionResult(granted)
            }
    }

    override fun dispose() {
        permissionLauncher?.unregister()
        permissionLauncher = null
        permissionResultCallback = null
        activityRef = null
    }

    override fun request(
        type: PermissionType,
        completion: (Boolean) -> Unit,
    ) {
        // Without a live activity there is no context for the client, so the request fails at
        // once.
        val activity = activityRef?.get() ?: return completion(false)

        val scopes =
            when (type) {
                is PermissionType.Health -> type.scopes
                else -> return completion(false)
            }

        val mappedClasses = scopes.map(::mapRecordClass)
        if (mappedClasses.size != scopes.size) {
            Logger.shared.log(
                LogLocation.PERMISSION,
                "Health permission scope mapping mismatch. Requested=$scopes mapped=$mappedClasses",
                LogLevel.ERROR,
            )
            return completion(false)
        }

        // Duplicate scopes collapse into one permission here, and an empty scope list gives an
        // empty set, which completes with false.
        val permissions = mappedClasses.map { HealthPermission.getReadPermission(it) }.toSet()
        if (permissions.isEmpty()) {
            return completion(false)
        }

        // Stored before the coroutine starts so that the launcher callback can find both the
        // permissions and the completion.
        requiredPermissions = permissions
        permissionResultCallback = completion

        val client = HealthConnectClient.getOrCreate(activity)
        // The cache lookup suspends, and running on Main keeps the launch and the completion calls
        // on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val granted = HealthConnectPermissionCache.getGrantedPermissions(client)
                Logger.shared.log(LogLocation.PERMISSION, "LAUNCH PERMISSION $permissions ", LogLevel.ERROR)

                // When everything is already granted, completion runs without showing any UI.
                if (granted.containsAll(permissions)) {
                    completion(true)
                } else {
                    Logger.shared.log(LogLocation.PERMISSION, "LAUNCH PERMISSION ", LogLevel.ERROR)
                    // The outcome is delivered through onPermissionResult.
                    permissionLauncher?.launch(permissions)
                }
            } catch (e: Exception) {
                // Any exception from the cache lookup or the launch ends the request with false.
                Logger.shared.log(LogLocation.PERMISSION, e.localizedMessage ?: "", LogLevel.ERROR)
                completion(false)
            }
        }
    }
}

/*
 * Converts the Health Connect SDK status code into a HealthConnectAvailabilityState and opens the
 * screens a user needs to install, update or manage Health Connect. On API 34 and above, the
 * settings entry point opens the system permission screen. On older versions, it falls back to the
 * Play Store listing. Clearing the cache resets both the permission cache and the request gate's
 * cooldown in one call.
 */
package com.telvotia.dssdk.health.healthconnect

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.health.connect.client.HealthConnectClient

object HealthConnectSupport {
    private const val GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending"
    private const val HEALTH_CONNECT_GOOGLE_PLAY_URI =
        "market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"
    private const val OVERLAY_EXTRA = "overlay"
    private const val CALLER_ID_EXTRA = "callerId"

    fun checkAvailability(context: Context): HealthConnectAvailabilityState {
        // Only the three listed codes are mapped directly. Any other status code is treated as
        // Unavailable.
        return when (HealthConnectClient.getSdkStatus(context)) {
            HealthConnectClient.SDK_AVAILABLE -> HealthConnectAvailabilityState.Available
            HealthConnectClient.SDK_UNAVAILABLE -> HealthConnectAvailabilityState.Unavailable
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> HealthConnectAvailabilityState.ProviderUpdateRequired
            else -> HealthConnectAvailabilityState.Unavailable
        }
    }

    /**
     * Clears the SDK-side permission cache and the request gate's cooldown.
     */
    fun clearPermissionCache() {
        HealthConnectPermissionCache.clearPermissionCache()
        HealthConnectRequestGate.clearCooldown()
    }

    fun openHealthConnectInstallOrUpdate(context: Context) {
        // The intent names the Play Store package explicitly, so only that app can handle it. If
        // no activity handles it, startActivity throws ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setPackage(GOOGLE_PLAY_PACKAGE_NAME)
            data = Uri.parse(HEALTH_CONNECT_GOOGLE_PLAY_URI)
            putExtra(OVERLAY_EXTRA, true)
            // The caller id extra carries this app's package name to the store page.
            putExtra(CALLER_ID_EXTRA, context.packageName)
            // FLAG_ACTIVITY_NEW_TASK is required because the context passed in may not be an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun openHealthConnectSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val intent = Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS").apply {
                // EXTRA_PACKAGE_NAME opens the permission screen for this app only.
                putExtra(Intent.EXTRA_PACKAGE_NAME, context.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } else {
            openHealthConnectInstallOrUpdate(context)
        }
    }
}

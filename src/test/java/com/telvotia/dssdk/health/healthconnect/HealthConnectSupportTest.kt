/*
 * Checks HealthConnectSupport's availability check and the two screens it starts from an
 * application context. Installing or updating opens the store's onboarding page for Health
 * Connect. Settings opens the platform screen that manages this package's health permissions, and
 * falls back to the store page when SDK_INT is below 34.
 */
package com.telvotia.dssdk.health.healthconnect

import android.app.Application
import android.content.Intent
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.healthconnect.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class HealthConnectSupportTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Takes the last activity started on the application and checks the store intent: a view
     * action aimed at the store package, the onboarding details, the overlay extra, and the app's
     * own package as callerId.
     */
    private fun assertStorePageStarted() {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.android.vending", intent.`package`)
        assertEquals(
            "market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding",
            intent.dataString,
        )
        assertTrue(intent.getBooleanExtra("overlay", false))
        assertEquals(app.packageName, intent.getStringExtra("callerId"))
        // Starting an activity from a non-activity context such as this Application requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun availabilityFollowsTheHealthConnectService() {
        HealthConnectStandIn.withdraw()
        assertEquals(HealthConnectAvailabilityState.Unavailable, HealthConnectSupport.checkAvailability(app))
        HealthConnectStandIn.publish()
        assertEquals(HealthConnectAvailabilityState.Available, HealthConnectSupport.checkAvailability(app))
    }

    @Test
    fun installOrUpdateStartsTheStoreOnboardingPage() {
        HealthConnectSupport.openHealthConnectInstallOrUpdate(app)
        assertStorePageStarted()
    }

    @Test
    fun settingsManageThisPackagesPermissionsFromApi34AndFallBackToTheStoreBelow() {
        HealthConnectSupport.openHealthConnectSettings(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS", intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field that other tests in the same process read, so it is forced to
        // 33 through reflection and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            HealthConnectSupport.openHealthConnectSettings(app)
            assertStorePageStarted()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}

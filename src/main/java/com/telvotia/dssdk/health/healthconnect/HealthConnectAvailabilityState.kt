package com.telvotia.dssdk.health.healthconnect

/**
 * Result of Health Connect availability check.
 */
enum class HealthConnectAvailabilityState {
    /** Health Connect is installed and ready to use */
    Available,

    /** Health Connect provider needs an update */
    ProviderUpdateRequired,

    /** Health Connect is not available on this device */
    Unavailable,
}

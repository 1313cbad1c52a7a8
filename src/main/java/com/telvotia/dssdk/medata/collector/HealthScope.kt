/*
 * One entry per Health Connect record type the collectors read; entries covers all nine.
 */
package com.telvotia.dssdk.medata.collector

/**
 * The kinds of health data a read permission can be asked for.
 */
enum class HealthScope {
    STEPS,
    HEART_RATE,
    RESTING_HEART_RATE,
    HEIGHT,
    WEIGHT,
    OXYGEN_SATURATION,
    SLEEP_SESSION,
    TOTAL_CALORIES_BURNED,
    VO2_MAX,
}

/*
 * Each kind of collected data carries a snake-case string, meDataName, for example step_count for
 * STEP_COUNT, with one entry per health collector kind.
 */
package com.telvotia.dssdk.medata.collector

enum class CollectorType(val meDataName: String) {
    STEP_COUNT("step_count"),
    HEART_RATE("heart_rate"),
    RESTING_HEART_RATE("resting_heart_rate"),
    LATEST_HEIGHT_DATA("latest_height_data"),
    LATEST_WEIGHT_DATA("latest_weight_data"),
    BLOOD_OXYGEN("blood_oxygen"),
    SLEEP_DURATION("sleep_duration"),
    TOTAL_CALORIE_DATA("total_calorie_data"),
    CARDIO_FITNESS_VO2_MAX("cardio_fitness_vo2_max"),
}

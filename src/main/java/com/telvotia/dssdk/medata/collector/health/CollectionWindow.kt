/*
 * Pairs a start and end instant and turns them into a Health Connect read filter.
 */
package com.telvotia.dssdk.medata.collector.health

import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant

data class CollectionWindow(
    val start: Instant,
    val end: Instant
) {
    fun toTimeRangeFilter(): TimeRangeFilter {
        return TimeRangeFilter.between(start, end)
    }
}

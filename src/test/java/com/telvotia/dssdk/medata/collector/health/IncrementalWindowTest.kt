/*
 * Checks incrementalWindow on a step collector. The start is the persisted date less one day, is
 * never after now, and is never more than thirty days before the end. It can also be moved back to
 * local midnight.
 */
package com.telvotia.dssdk.medata.collector.health

import java.time.Duration
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class IncrementalWindowTest {
    private val collector = StepDataCollector()
    private val day = Duration.ofDays(1)
    private val thirtyDays = Duration.ofDays(30)

    private fun windowAfter(persistedMs: Long?): CollectionWindow {
        collector.latestPersistedRecordDate = persistedMs?.toDouble()
        return collector.incrementalWindow()
    }

    @Test
    fun startIsPersistedDateLessOneDayCappedAtNowAndWithinThirtyDays() {
        val now = System.currentTimeMillis()
        val twoHoursAgo = now - Duration.ofHours(2).toMillis()
        assertEquals(twoHoursAgo - day.toMillis(), windowAfter(twoHoursAgo).start.toEpochMilli())
        // Compared with the window's own end, since end is read inside incrementalWindow, a moment
        // after the test's now.
        windowAfter(null).let { assertEquals(it.end.minus(thirtyDays), it.start) }
        // A persisted date one day ahead is capped at now, so the start lands one day before the
        // end.
        windowAfter(now + day.toMillis()).let { assertEquals(it.end.minus(day), it.start) }
        windowAfter(now - Duration.ofDays(60).toMillis()).let { assertEquals(it.end.minus(thirtyDays), it.start) }
    }

    @Test
    fun alignToLocalDayStartMovesStartToLocalMidnight() {
        // Kolkata sits five and a half hours off UTC, so its local midnight cannot coincide with
        // UTC midnight.
        val zone = ZoneId.of("Asia/Kolkata")
        collector.latestPersistedRecordDate = null
        val window = collector.incrementalWindow(alignToLocalDayStart = true, zoneId = zone)
        val expected = window.end.minus(thirtyDays).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant()
        assertEquals(expected, window.start)
    }
}

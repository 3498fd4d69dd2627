/*
 * Tests the time formatting helpers secondsToMins and getCallTimeString.
 */
package de.jallevan.app.mifid.helpers

import android.text.format.DateFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun secondsToMinsPadsMinutesAndSecondsAndShowsZeroForNoTime() {
        // 3661 s gives 61:01, so minutes are not folded into hours; zero and negative seconds give
        // 00:00.
        assertEquals(listOf("02:05", "61:01", "00:00", "00:00"), listOf(125, 3661, 0, -5).map { secondsToMins(it) })
    }

    @Test
    fun callTimeIsTheClockTodayTheWeekdayThisWeekAndTheDateBefore() {
        val now = System.currentTimeMillis()
        val day = 24 * 60 * 60 * 1000L
        // A time today shows as HH:mm, three days back as the weekday, and ten days back as the
        // full date.
        assertEquals(DateFormat.format("HH:mm", now).toString(), getCallTimeString(now))
        assertEquals(DateFormat.format("EEEE", now - 3 * day).toString(), getCallTimeString(now - 3 * day))
        assertEquals(DateFormat.format("dd.MM.yyyy", now - 10 * day).toString(), getCallTimeString(now - 10 * day))
    }
}

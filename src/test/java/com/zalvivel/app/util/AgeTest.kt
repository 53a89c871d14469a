/*
 * Checks Age's month-level birthday arithmetic: an age counts as reached only once the birth month
 * has passed. accountTypeFor maps a birth year and month to null under 13, MINOR under 18 and
 * ADULT from 18.
 */
package com.zalvivel.app.util

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AgeTest {
    @Test
    fun birthMonthMustHavePassedInTheYearOfReachingTheAge() {
        // Someone born in May 2010 is still 12 in May 2023 and turns 13 from June.
        assertFalse(Age.atLeast(2010, 5, 13, 2023, 5))
        assertTrue(Age.atLeast(2010, 5, 13, 2023, 6))
        assertFalse(Age.atLeast(2005, 12, 18, 2023, 12))
        assertTrue(Age.atLeast(2005, 12, 18, 2024, 1))
        assertFalse(Age.atLeast(2011, 1, 13, 2023, 12))
    }

    @Test
    fun accountTypeIsRefusedUnder13MinorUnder18AdultFrom18() {
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val year = now.get(Calendar.YEAR)
        // Calendar months start at 0, so one is added to match Age's months.
        val month = now.get(Calendar.MONTH) + 1
        assertEquals(null, Age.accountTypeFor(year - 13, month))
        assertEquals("MINOR", Age.accountTypeFor(year - 14, month))
        assertEquals("MINOR", Age.accountTypeFor(year - 18, month))
        assertEquals("ADULT", Age.accountTypeFor(year - 19, month))
    }
}

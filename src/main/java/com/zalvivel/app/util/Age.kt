package com.zalvivel.app.util

import java.util.Calendar
import java.util.TimeZone

/**
 * Age checks based on a birth year and month (1-12), used to decide the account type.
 */
object Age {
    const val MIN_AGE = 13
    const val ADULT_AGE = 18

    /** True if (birthYear, birthMonth 1-12) is at least [years] old on the current date (UTC). */
    fun atLeastNow(birthYear: Int, birthMonth: Int, years: Int): Boolean {
        // UTC keeps the result independent of the device time zone near month boundaries.
        val nowUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val currentYear = nowUtc.get(Calendar.YEAR)
        // Calendar.MONTH is 0-based; convert to 1-12.
        val currentMonth = nowUtc.get(Calendar.MONTH) + 1
        return atLeast(birthYear, birthMonth, years, currentYear, currentMonth)
    }

    /** "MINOR" | "ADULT" | null if under [MIN_AGE]. */
    fun accountTypeFor(birthYear: Int, birthMonth: Int): String? = when {
        // Checked first, so anyone under MIN_AGE gets null.
        !atLeastNow(birthYear, birthMonth, MIN_AGE) -> null
        atLeastNow(birthYear, birthMonth, ADULT_AGE) -> "ADULT"
        else -> "MINOR"
    }

    /** In the year of reaching [years], the birth month must already have passed. */
    fun atLeast(
        birthYear: Int,
        birthMonth: Int,
        years: Int,
        nowYear: Int,
        nowMonth: Int,
    ): Boolean {
        val diff = nowYear - birthYear
        // The birth month itself does not count: born 2010-05, 13 years is false in 2023-05 and
        // true from 2023-06.
        return diff > years || (diff == years && nowMonth > birthMonth)
    }
}

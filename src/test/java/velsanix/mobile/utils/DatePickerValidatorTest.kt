/*
 * Checks that DatePickerValidator answers isSelectableDate by applying the rule it was built with
 * to the given millis, and applies it anew at each check, so a rule reading outside state follows
 * later changes.
 */
package velsanix.mobile.utils

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DatePickerValidatorTest {

    /**
     * Midnight UTC of the date, in epoch millis.
     */
    private fun day(date: String) = LocalDate.parse(date).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()

    @Test
    fun onlyDatesTheRuleAllowsAreSelectable() {
        val today = day("2026-03-10")
        val validator = DatePickerValidator({ it >= today })

        assertTrue(validator.isSelectableDate(today))
        assertTrue(validator.isSelectableDate(day("2026-04-01")))
        assertFalse(validator.isSelectableDate(day("2026-03-09")))
    }

    @Test
    fun ruleIsReadAtEachCheck() {
        // As the end-date picker does: the rule reads the start date chosen at the time of the check.
        var start: Long? = day("2026-03-10")
        // A null start allows any end; otherwise the end must be strictly later, so an end equal
        // to the start is refused.
        val validator = DatePickerValidator({ end -> start.let { it == null || end > it } })

        assertFalse(validator.isSelectableDate(day("2026-03-10")))
        assertTrue(validator.isSelectableDate(day("2026-03-11")))
        start = day("2026-03-20")
        assertFalse(validator.isSelectableDate(day("2026-03-11")))
        start = null
        assertTrue(validator.isSelectableDate(day("2026-03-01")))
    }
}

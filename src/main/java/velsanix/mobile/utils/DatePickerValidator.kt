package velsanix.mobile.utils

import androidx.compose.material3.SelectableDates

/**
 * The dates a date picker lets the user choose: those for which [isSelectable] returns true. The
 * picker passes each date as UTC milliseconds at the start of that day.
 */
class DatePickerValidator(private val isSelectable: (Long) -> Boolean) : SelectableDates {
    override fun isSelectableDate(utcTimeMillis: Long): Boolean = isSelectable(utcTimeMillis)
}

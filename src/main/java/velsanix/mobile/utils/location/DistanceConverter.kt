package velsanix.mobile.utils.location

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import java.util.Locale

/**
 * A distance given in kilometres, shown in the unit the locale's country uses (miles in the
 * United States, the United Kingdom, Liberia and Myanmar, kilometres elsewhere).
 */
class DistanceConverter(val km: Double, val locale: Locale) {

    private val usesMiles: Boolean
        get() = locale.country in listOf("US", "GB", "LR", "MM")

    /**
     * The distance in the locale's unit, rounded to one decimal, e.g. "1.2 mi" or "2 km".
     */
    val formattedDistance: String
        get() {
            val value = if (usesMiles) km / KM_PER_MILE else km
            val unit = if (usesMiles) MeasureUnit.MILE else MeasureUnit.KILOMETER
            val format = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT)
            return format.format(Measure(Math.round(value * 10) / 10.0, unit))
        }

    private companion object {
        const val KM_PER_MILE = 1.609344
    }
}

package velsanix.mobile.ui.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs

/**
 * A labelled date field. While [enabled], a calendar is shown in which only the dates the
 * [state]'s selectable dates allow can be picked; otherwise only the date already selected is
 * shown and cannot be changed.
 */
@Composable
fun DatePicker(
    state: DatePickerState,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val brandColor = GlobalContext.get().get<AppPrefs>().appConfig.brandColor
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("date picker $label"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = label,
            style = TextStyle(
                color = colorResource(id = R.color.textPrimary),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
        if (enabled) {
            androidx.compose.material3.DatePicker(
                state = state,
                title = null,
                showModeToggle = false,
                colors = DatePickerDefaults.colors(
                    containerColor = colorResource(id = R.color.backgroundPrimary),
                    selectedDayContainerColor = brandColor,
                    todayDateBorderColor = brandColor,
                    todayContentColor = brandColor
                )
            )
        } else {
            // Picker dates are UTC midnights, so they are formatted in UTC to keep the same day.
            Text(
                text = state.selectedDateMillis?.let {
                    Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
                } ?: "",
                style = TextStyle(color = colorResource(id = R.color.textSecondary), fontSize = 15.sp)
            )
        }
    }
}

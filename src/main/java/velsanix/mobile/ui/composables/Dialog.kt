package velsanix.mobile.ui.composables

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs

/**
 * Alert with a title, a message, a positive button and an optional negative button. The dialog
 * keeps no state: the caller shows it while its own flag is set and clears the flag in the
 * callbacks. Tapping outside or pressing back calls [onDismissRequest], which does nothing unless
 * given, so a dialog without it stays until a button is pressed.
 */
@Composable
fun Dialog(
    title: String,
    message: String,
    testTag: String? = null,
    positiveButtonText: String,
    negativeButtonText: String? = null,
    onPositiveButtonClick: () -> Unit,
    onNegativeButtonClick: (() -> Unit)? = null,
    onDismissRequest: () -> Unit = {},
) {
    val brandColor = GlobalContext.get().get<AppPrefs>().appConfig.brandColor
    val dismissButton: (@Composable () -> Unit)? = negativeButtonText?.let { text ->
        @Composable {
            TextButton(onClick = { onNegativeButtonClick?.invoke() }) {
                Text(text = text, color = brandColor)
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = if (testTag.isNullOrBlank()) Modifier else Modifier.testTag(testTag),
        containerColor = colorResource(id = R.color.backgroundCard),
        title = {
            Text(
                text = title,
                style = TextStyle(
                    color = colorResource(id = R.color.textPrimary),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
        },
        text = {
            Text(
                text = message,
                style = TextStyle(color = colorResource(id = R.color.textSecondary), fontSize = 15.sp)
            )
        },
        confirmButton = {
            TextButton(onClick = onPositiveButtonClick) {
                Text(text = positiveButtonText, color = brandColor, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = dismissButton
    )
}

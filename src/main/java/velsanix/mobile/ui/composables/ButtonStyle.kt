/*
 * Works out the colors and border for a button from a ButtonStyle and its enabled flag. The brand
 * color comes from the AppPrefs held in Koin's root scope, and the inverted text color comes from
 * resources. These feed Material3 ButtonColors plus a separate content color and border, all
 * packed into ButtonStyles. Disabled variants are the same colors at half alpha. Because it reads
 * colorResource, it must run inside composition, and Koin must already be started, or
 * GlobalContext.get() throws.
 */
package velsanix.mobile.ui.composables

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs

@Composable
fun buttonStyleDetails(
    style: ButtonStyle,
    enabled: Boolean,
    inverted: Boolean
): ButtonStyles {
    //  Static config below
    val appConfig = GlobalContext.get().scopeRegistry.rootScope.get<AppPrefs>().appConfig
    val brandColor = appConfig.brandColor
    val textInvertedColor = colorResource(id = R.color.textInverted)
    // Half alpha marks every disabled state here; an opaque brand color at alpha 1.0 becomes 0.5,
    // so the background shows through.
    val disabledBrandColor = brandColor.copy(alpha = 0.5f)
    val disabledTextInvertedColor = textInvertedColor.copy(alpha = 0.5f)

    return ButtonStyles(
        buttonColors = when (style) {
            // Filled puts text in the inverted color on a brand-colored background.
            ButtonStyle.FILLED -> if (inverted) {
                ButtonDefaults.buttonColors(
                    containerColor = appConfig.brandColor,
                    contentColor = colorResource(id = R.color.textInverted),
                    disabledContainerColor = appConfig.brandColor.copy(alpha = 0.5f),
                    disabledContentColor = colorResource(id = R.color.textInverted).copy(alpha = 0.5f)
                )
            } else {
                ButtonDefaults.buttonColors(
                    containerColor = brandColor,
                    contentColor = textInvertedColor,
                    disabledContainerColor = disabledBrandColor,
                    disabledContentColor = disabledTextInvertedColor
                )
            }

            // Outlined swaps the filled pair, putting brand-colored text on an inverted-color
            // background.
            ButtonStyle.OUTLINED -> if (inverted) {
                ButtonDefaults.buttonColors(
                    containerColor = colorResource(id = R.color.textInverted),
                    contentColor = appConfig.brandColor,
                    disabledContainerColor = colorResource(id = R.color.textInverted).copy(alpha = 0.5f),
                    disabledContentColor = appConfig.brandColor.copy(alpha = 0.5f)
                )
            } else {
                ButtonDefaults.buttonColors(
                    containerColor = textInvertedColor,
                    contentColor = brandColor,
                    disabledContainerColor = disabledTextInvertedColor,
                    disabledContentColor = disabledBrandColor
                )
            }

            // Borderless uses the same colors as outlined; only the border below tells them apart.
            ButtonStyle.BORDERLESS -> if (inverted) {
                ButtonDefaults.buttonColors(
                    containerColor = colorResource(id = R.color.textInverted),
                    contentColor = appConfig.brandColor,
                    disabledContainerColor = colorResource(id = R.color.textInverted).copy(alpha = 0.5f),
                    disabledContentColor = appConfig.brandColor.copy(alpha = 0.5f)
                )
            } else {
                ButtonDefaults.buttonColors(
                    containerColor = textInvertedColor,
                    contentColor = brandColor,
                    disabledContainerColor = disabledTextInvertedColor,
                    disabledContentColor = disabledBrandColor
                )
            }
        },

        contentColor = if (style == ButtonStyle.FILLED) {
            // This content color follows the same filled versus other split as buttonColors, but
            // applies enabled itself; a disabled filled button gets textInverted at 0.5 alpha.
            colorResource(id = R.color.textInverted)
        } else {
            appConfig.brandColor
        }.let { if (enabled) it else it.copy(alpha = 0.5f) },

        border = BorderStroke(
            width = 1.dp,
            color = if (style == ButtonStyle.OUTLINED) {
                // Only outlined buttons get a visible brand-colored stroke, dimmed to half alpha
                // when disabled.
                if (enabled) appConfig.brandColor else appConfig.brandColor.copy(0.5f)
            } else {
                // Filled and borderless still get a 1dp BorderStroke, but a transparent one draws
                // no visible line.
                Color.Transparent
            }
        ),
    )
}

/**
 * The three looks of [Button]: brand-filled, brand-outlined, and plain with no visible border.
 */
enum class ButtonStyle {
    FILLED,
    OUTLINED,
    BORDERLESS
}

/**
 * Colors and border of one [ButtonStyle], as worked out by [buttonStyleDetails].
 */
data class ButtonStyles(
    val buttonColors: ButtonColors,
    val contentColor: Color,
    val border: BorderStroke
)

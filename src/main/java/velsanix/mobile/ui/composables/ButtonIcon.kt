/*
 * Maps a fixed set of icon choices to drawables and renders one at a small tinted size for use in
 * buttons. LOADING is the only enum value with no drawable entry. For it, the composable draws a
 * small circular progress spinner in the same color instead. Every other value is looked up in
 * ButtonIconDrawable and drawn as a tinted image.
 */
package velsanix.mobile.ui.composables

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import velsanix.mobile.R

enum class ButtonIcon {
    BARCODE,
    CREATEACCOUNT,
    LOGIN,
    LOADING,
    CHECK,
    SQUARECHECK,
    EDIT,
    CLOSE,
    XCIRCLE,
    SEARCH,
    DOWNLOAD,
    FLIPBACKWARD,
    USER,
    DATAFLOW
}

/**
 * Every enum value except LOADING needs an entry here, because the composable reads the lookup
 * with !! and would throw a NullPointerException for a missing key.
 */
val ButtonIconDrawable = mapOf(
    ButtonIcon.BARCODE to R.drawable.scan,
    ButtonIcon.CREATEACCOUNT to R.drawable.user_plus,
    ButtonIcon.LOGIN to R.drawable.login,
    ButtonIcon.CHECK to R.drawable.check,
    ButtonIcon.SQUARECHECK to R.drawable.check_square_broken,
    ButtonIcon.EDIT to R.drawable.edit,
    ButtonIcon.CLOSE to R.drawable.close,
    ButtonIcon.XCIRCLE to R.drawable.x_circle,
    ButtonIcon.SEARCH to R.drawable.search,
    ButtonIcon.DOWNLOAD to R.drawable.download,
    ButtonIcon.FLIPBACKWARD to R.drawable.flip_backward,
    ButtonIcon.USER to R.drawable.user,
    ButtonIcon.DATAFLOW to R.drawable.dataflow,
)

@Composable
fun ButtonIcon(icon: ButtonIcon, color: Color) {
    when (icon) {
        // The spinner is 20dp wide with no padding. Images are 16dp plus 4dp end padding, so both
        // cases take 20dp of width.
        ButtonIcon.LOADING -> CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = color,
            strokeWidth = 2.dp
        )

        else -> Image(
            painter = painterResource(id = ButtonIconDrawable[icon]!!),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 4.dp)
                .size(16.dp),
            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(color = color)
        )
    }
}

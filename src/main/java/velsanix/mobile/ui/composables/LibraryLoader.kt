/*
 * Draws a 64 dp image that turns a full circle every 1.2 s while its size pulses between 85% and
 * 100% of that box. Both motions are driven by one infinite transition. The bitmap is decoded
 * inside remember, and a null decode returns before the transition is created.
 */
package velsanix.mobile.ui.composables

import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import velsanix.mobile.R

/**
 * The app's busy indicator: the image in R.raw.library_loader_animation, turning and pulsing for
 * as long as it is shown. The image is decoded once per composition; if it cannot be decoded,
 * nothing is drawn.
 */
@Composable
fun LibraryLoader() {
    val context = LocalContext.current
    // Keyed on the context, so a new context decodes the resource again. decodeStream returns null
    // for data it cannot decode, and the elvis return then also skips the animation setup.
    val image = remember(context) {
        // use closes the raw stream even if decoding throws.
        context.resources.openRawResource(R.raw.library_loader_animation).use {
            BitmapFactory.decodeStream(it)
        }?.asImageBitmap()
    } ?: return

    val transition = rememberInfiniteTransition(label = "library loader")
    // LinearEasing keeps the turning speed constant. The jump from 360 back to 0 at each restart
    // cannot be seen, because both values are the same orientation.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1200, easing = LinearEasing)),
        label = "library loader rotation"
    )
    // With RepeatMode.Reverse the scale goes from 0.85 to 1 over 600 ms and back over the next 600
    // ms. One pulse cycle therefore lasts as long as one 1200 ms rotation.
    val pulse by transition.animateFloat(
        initialValue = 0.85f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 600), RepeatMode.Reverse),
        label = "library loader pulse"
    )

    // scale and rotate only change drawing, so layout always reserves 64 dp. At its smallest the
    // image draws at about 54 dp (0.85 × 64).
    Image(
        bitmap = image,
        contentDescription = null,
        modifier = Modifier
            .size(64.dp)
            .scale(pulse)
            .rotate(rotation)
    )
}

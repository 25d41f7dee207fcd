package velsanix.mobile.model

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * A title's cover image, fetched after the title is shown. [bitmap] is Compose state, so a cover
 * that arrives later appears in place; it stays null while none has arrived.
 */
class CoverArt {
    val bitmap: MutableState<Bitmap?> = mutableStateOf(null)
}

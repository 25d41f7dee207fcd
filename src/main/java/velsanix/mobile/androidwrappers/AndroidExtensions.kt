package velsanix.mobile.androidwrappers

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.icu.text.MessageFormat
import android.location.Address
import android.os.Build
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.stateDescription
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.koin.java.KoinJavaComponent
import velsanix.mobile.R

/**
 *
 * Extension function which returns the currently active Navigation Fragment (which holds
 * the Host of the current graph), given the app's FragmentManager.
 *
 * @receiver FragmentManager
 * @return Fragment?
 */
fun FragmentManager.getCurrentNavigationFragment(): Fragment? =
    primaryNavigationFragment?.childFragmentManager?.fragments?.firstOrNull()

/**
 *
 * Extension function which return a [Drawable] given a drawable res id.
 *
 * @receiver ProvidableCompositionLocal<Context>
 * @param drawableRes Int
 * @return Drawable?
 */
@Composable
fun ProvidableCompositionLocal<Context>.getDrawable(drawableRes: Int): Drawable? {
    return AppCompatResources.getDrawable(current, drawableRes)
}

/**
 *
 * Extension function which returns a [Bitmap] given a drawable res id.
 *
 * @receiver ProvidableCompositionLocal<Context>
 * @param resId Int
 * @return Bitmap?
 */
@Composable
fun ProvidableCompositionLocal<Context>.getBitmap(@DrawableRes resId: Int) =
    getDrawable(resId)?.toBitmap()

/**
 * Extension function to set compose content to ComposeView.
 *
 * @param comp Composable
 */
fun ComposeView.compose(comp: @Composable () -> Unit) {
    // Disposal follows the view tree's lifecycle owner being destroyed, so the composition
    // survives temporary window detaches.
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    setContent { comp() }
}

/**
 * Extension function to convert a Bitmap to Base64 String.
 */
fun Bitmap.toBase64(): String {
    val baos = ByteArrayOutputStream()
    // PNG is lossless and ignores the quality argument, so the bitmap round-trips through
    // base64ToBitmap unchanged.
    this.compress(Bitmap.CompressFormat.PNG, 100, baos)
    // DEFAULT adds padding and line breaks, which Base64.decode with DEFAULT accepts.
    return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
}

/**
 * Extension function to convert a Base64 String to Bitmap.
 */
fun String.base64ToBitmap(): Bitmap? {
    // Invalid Base64 input throws IllegalArgumentException before any bitmap decoding is
    // attempted; bytes that are not an image give null.
    val imageBytes = Base64.decode(this, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
}

/**
 *
 * Extension which streamlines provided color to the [Color] compose abstraction.
 *
 * @receiver Companion
 * @param color String
 * @param fallback Color
 * @return Color
 */
fun Color.Companion.parseColorSafe(color: String, fallback: Color): Color {
    var col: Color = fallback
    try {
        // Any parse failure, such as an unknown name or malformed hex, leaves the fallback in
        // place.
        col = Color(android.graphics.Color.parseColor(color))
    } catch (_: Exception) {
    }
    return col
}

@Composable
fun ProvidableCompositionLocal<Context>.getString(@StringRes resId: Int) = current.getString(resId)

@Composable
fun ProvidableCompositionLocal<Context>.getString(@StringRes resId: Int, extra: Array<Any>) =
    current.getString(resId, *extra)

/**
 *
 * Converts dp to pixels.
 *
 * @see TypedValue.applyDimension
 * @see TypedValue.COMPLEX_UNIT_PX
 * @see TypedValue.COMPLEX_UNIT_DIP
 *
 * @receiver Resources
 * @param dp Float
 * @return Float
 */
fun Resources.dpToPixels(dp: Float): Float {
    // For example, 10 dp at density 2.0 gives 20 px.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics
    )
}

/**
 *
 * Get a color based off of an attribute.
 *
 * @see Context.getTheme
 * @see Theme
 * @see Theme.resolveAttribute
 * @see TypedValue.data
 *
 * @receiver Context
 * @param attrColor Int
 * @param typedValue TypedValue
 * @param resolveRefs Boolean
 * @return Int
 */
fun Context.getColorFromAttr(
    @AttrRes attrColor: Int,
    typedValue: TypedValue = TypedValue(),
    resolveRefs: Boolean = true,
): Int {
    // If the attribute does not resolve, typedValue is left untouched and a fresh default gives 0;
    // data is a color only when the attribute resolves to a literal color.
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}

/**
 *
 * Present a snackbar showing a message, tinted with
 * the theme's colorOnPrimary color.
 *
 * @param root View
 * @param title String
 * @param lengthLong Boolean
 * @param showTop Boolean?
 * @param onDismissed Function0<Unit>?
 */
fun styledSnackBar(
    root: View,
    title: String,
    lengthLong: Boolean = true,
    showTop: Boolean? = null,
    onDismissed: (() -> Unit)? = null,
) {
    val snackbar = Snackbar.make(
        root, title, when (lengthLong) {
            true -> Snackbar.LENGTH_LONG
            false -> Snackbar.LENGTH_SHORT
        }
    ).run {
        setBackgroundTint(root.context.getColorFromAttr(com.google.android.material.R.attr.colorOnPrimary))
        setTextColor(root.context.getColor(R.color.snackbar_text_color))
        addCallback(object : Snackbar.Callback() {
            // This runs for every dismissal cause, including timeout, swipe and replacement by
            // another snackbar.
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                onDismissed?.invoke()
            }
        })
    }
    // A null showTop keeps Snackbar's default placement.
    if (showTop == true) {
        snackbar.view.run {
            (layoutParams as FrameLayout.LayoutParams).apply {
                // The cast assumes the Snackbar's parent hands out FrameLayout.LayoutParams;
                // any other params type throws ClassCastException here.
                gravity = Gravity.TOP
                // The result is truncated to whole pixels, e.g. 10 dp at density 2.625 gives 26.
                topMargin = root.resources.dpToPixels(10f).toInt()
            }.let { layoutParams ->
                this.layoutParams = layoutParams
            }
        }
    }
    snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.apply { maxLines = 3 }
    snackbar.show()
}

/**
 * Formats an [Address] object as a string.
 *
 * @receiver Address?
 * @param multiLine Boolean
 * @return String
 */
fun Address?.toFormattedString(multiLine: Boolean = true): String {
    // A null address, or one whose fields are all blank, yields "".
    var textAddressFinal = ""
    this?.let { address ->
        textAddressFinal = listOfNotNull(
            address.locality?.takeIf { it.isNotBlank() }?.let { "$it, " },
            address.adminArea?.takeIf { it.isNotBlank() }?.let { "$it " },
            address.postalCode?.takeIf { it.isNotBlank() },
        ).joinToString("")
        address.thoroughfare?.takeIf { it.isNotBlank() }?.let {
            // The street is prepended only when non-blank, e.g. "Main St\nSpringfield, IL 62701";
            // with only a locality the result keeps its trailing ", ".
            textAddressFinal = address.thoroughfare + (if (multiLine) "\n" else " ") + textAddressFinal
        }
    }
    return textAddressFinal
}

/**
 * This is a formatting extension to a format an instant
 * as a date string.
 *
 * @receiver Instant?
 * @return String
 */
fun Instant?.toFormattedDate(): String {
    if (this == null) return ""

    // The calendar day depends on the device's default zone, and the SHORT style follows the
    // default locale.
    return atZone(ZoneId.systemDefault()).toLocalDateTime()
        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))
}

/**
 * Convert a nullable integer to its ordinal string representation.
 *
 * @receiver Int?
 * @return String The ordinal string (e.g., "1st", "2nd", "3rd", "4th", etc.), or an empty string if the receiver is null.
 */
@RequiresApi(Build.VERSION_CODES.N)
fun Int?.toOrdinalString(): String {
    // Ordinal suffixes follow the default locale's rules, e.g. 2 gives "2nd" in English.
    return if (this == null) "" else MessageFormat("{0,ordinal}", Locale.getDefault()).format(arrayOf(this))
}

/**
 *
 * Present a bottom sheet.
 *
 * @see Fragment's [requireActivity] and [show]
 *
 * @see BottomSheetDialogFragment
 *
 * @receiver Fragment
 * @param args VAL?
 */
inline fun <reified T : BaseBottomSheetFragment<VAL>, VAL : Any> Fragment.openBottomSheetFragment(
    args: VAL? = null,
) {
    val activity = requireActivity()
    // T must have a no-argument constructor reachable by reflection, otherwise this throws;
    // arguments go in through argData instead.
    val sheetFragment = T::class.java.getDeclaredConstructor().newInstance()
    sheetFragment.argData = args
    sheetFragment.show(activity.supportFragmentManager, null)
}

/**
 * Extension function to synonymize "description" for semantics
 */
fun SemanticsPropertyReceiver.description(id: Int, vararg formatArgs: Any) {
    // The string comes from the Application resolved through Koin, not the composition's context,
    // so an Application must be registered or this throws.
    description(KoinJavaComponent.getKoin().get<Application>().getString(id, *formatArgs))
}

fun SemanticsPropertyReceiver.description(str: String) {
    this.contentDescription = str
}

/**
 * Extension function to synonymize "state description" for semantics
 */
fun SemanticsPropertyReceiver.state(id: Int, vararg formatArgs: Any) {
    state(KoinJavaComponent.getKoin().get<Application>().getString(id, *formatArgs))
}

fun SemanticsPropertyReceiver.state(str: String) {
    this.stateDescription = str
}

/**
 * Extension function to synonymize "invisible to user" for semantics
 */
fun SemanticsPropertyReceiver.ignore() {
    this.invisibleToUser()
}

/**
 *
 * This is a modifier which can be conditionally applied.
 *
 * @param condition Boolean
 * @param modifier Function1<Modifier, Modifier>
 * @return Modifier
 */
@Composable
inline fun Modifier.conditional(
    condition: Boolean,
    modifier: @Composable Modifier.() -> Modifier,
) = if (condition) then(this.modifier()) else this

fun String.toIntSafe(): Int {
    try {
        // Only an optional sign followed by digits parses; "", " 5", "3.0" and values outside the
        // Int range all return 0, the same as the input "0".
        return Integer.parseInt(this)
    } catch (e: Exception) {
        return 0
    }
}

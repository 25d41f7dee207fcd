/*
 * Draws one library as a card with a coloured edge, lines of text and action buttons. The card
 * holds no state and takes all its behaviour from the callbacks passed in. isHomeScreen decides
 * how the first action is reached and which button texts and spoken labels are used. The two
 * top-level helpers connect the first and second actions to LibraryViewModel, so the library
 * screen can pass them as lambdas.
 */
package velsanix.mobile.ui.library

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.toFormattedString
import velsanix.mobile.model.library.LibraryResult
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.viewmodel.library.LibraryViewModel

/**
 * One library: its name, address and (when [showDistance] and known) distance, with two actions.
 * On Home the first action is a "View" button; in the library list the whole card is the first
 * action. The second action is the directions button. [backgroundColor] fills the card's edge.
 * [openApp] is how the caller opens another app; the card itself holds no link that needs it.
 */
@Composable
fun LibraryListCard(
    libraryResult: LibraryResult,
    backgroundColor: Color,
    showDistance: Boolean = true,
    onFirstClick: () -> Unit,
    onSecondClick: () -> Unit,
    openApp: (context: Context, intent: Intent) -> Unit = { _, _ -> },
    isHomeScreen: Boolean = false,
) {
    val name = libraryResult.name
    // IntrinsicSize.Min sizes the row to its content, so the 4 dp edge box can fill exactly the
    // card's height; without it, fillMaxHeight would have no bounded height to match. On Home the
    // card itself is not clickable, so the View button is the only way to reach the first action.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .conditionalClick(!isHomeScreen, onFirstClick)
            .testTag("library card $name")
    ) {
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(backgroundColor)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = name,
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
            )
            Text(
                text = libraryResult.address.toFormattedString(),
                style = TextStyle(color = colorResource(R.color.textPrimary), fontSize = 15.sp)
            )
            // Kept in a local so that the null check below can smart-cast it before
            // formattedDistance is read.
            val distance = libraryResult.distanceConverter
            // The distance line is left out when showDistance is false or there is no converter.
            // The search results in LibraryView pass showDistance false.
            if (showDistance && distance != null) {
                Text(
                    text = distance.formattedDistance,
                    style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 14.sp)
                )
            }
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only Home gives the first action its own button, because elsewhere the whole
                // card runs it.
                if (isHomeScreen) {
                    Button(
                        text = stringResource(R.string.home_button_view),
                        modifier = Modifier.testTag("library card view"),
                        style = ButtonStyle.FILLED,
                        onClick = onFirstClick
                    )
                }
                // Resolved here because the semantics block below cannot call the composable
                // stringResource. Home and the library list each use their own pair of strings for
                // the visible text and the spoken label.
                val directionsLabel = stringResource(
                    if (isHomeScreen) R.string.home_button_directions_accessibility_label
                    else R.string.library_button_directions_accessibility_label
                )
                // The outlined style sets this button apart from the filled View button on Home.
                Button(
                    text = stringResource(
                        if (isHomeScreen) R.string.home_button_directions
                        else R.string.library_button_directions
                    ),
                    modifier = Modifier
                        .testTag("library card directions")
                        .semantics { contentDescription = directionsLabel },
                    style = ButtonStyle.OUTLINED,
                    onClick = onSecondClick
                )
            }
        }
    }
}

/**
 * Adds clickable only when enabled. Otherwise it returns the modifier unchanged, so the chain
 * continues either way.
 */
private fun Modifier.conditionalClick(enabled: Boolean, onClick: () -> Unit): Modifier =
    if (enabled) clickable(onClick = onClick) else this

/**
 * The library list card's first action: the library's details.
 */
fun libraryListCardFirstAction(libraryViewModel: LibraryViewModel, libraryResult: LibraryResult) =
    libraryViewModel.onLibraryRowClick(libraryResult)

/**
 * The library list card's second action: directions to the library.
 */
fun libraryListCardSecondAction(libraryViewModel: LibraryViewModel, libraryResult: LibraryResult) =
    libraryViewModel.onLibraryDirectionClick(libraryResult)

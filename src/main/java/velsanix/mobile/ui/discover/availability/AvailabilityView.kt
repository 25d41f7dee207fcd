/*
 * Builds the availability screen from the view model's itemAvailability LiveData and its
 * isLoggedIn value. The back, login and hold buttons only call view model methods; what happens
 * next is driven by events the fragment observes. Until an availability arrives the list is empty.
 * After that it holds a summary row, a login button when logged out, a locations header and one
 * block per physical library listing its copies. The private composables below share the text
 * styles: bold serif headings and 13 to 14 sp gray secondary text.
 */
package velsanix.mobile.ui.discover.availability

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.model.search.AvailabilityCopy
import velsanix.mobile.model.search.ItemAvailability
import velsanix.mobile.model.search.ItemAvailabilityLibrary
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.LazyColumnGradient
import velsanix.mobile.ui.composables.ScreenBackTopBar
import velsanix.mobile.viewmodel.availability.AvailabilityViewModel

/**
 * The availability screen: the title's copy and hold counts, then each library with its copies.
 * A logged-in patron can place a hold on a copy of a holdable title; a logged-out one is offered
 * the login.
 */
@Composable
fun AvailabilityView(availabilityViewModel: AvailabilityViewModel) {
    // The availability may have been delivered before this observer started.
    val availability by availabilityViewModel.itemAvailability
        .observeAsState(availabilityViewModel.itemAvailability.value)
    // Read as a Boolean below. When logged out, only the login button shows. When logged in and
    // the title is holdable, every copy gets a hold button.
    val isLoggedIn by availabilityViewModel.isLoggedIn
    // Resolved once and used both as the bar title and in the screen's semantic description.
    val screenLabel = stringResource(R.string.availability_screen_label)

    // The test tag and the screen description sit on the root column, so both tests and screen
    // readers identify the whole screen by them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundPrimary))
            .testTag("availability screen")
            .semantics { description(R.string.common_screen_label, screenLabel) }
    ) {
        ScreenBackTopBar(
            title = screenLabel,
            modifier = Modifier.testTag("availability back"),
            navigationAction = { availabilityViewModel.onBackClick() }
        )
        LazyColumnGradient(modifier = Modifier.fillMaxSize()) {
            // While availability is null no item is added, so the area below the bar stays blank;
            // there is no loading indicator here.
            availability?.let { itemAvailability ->
                item { AvailabilitySummary(itemAvailability) }
                // Depends on login alone, so the login button also shows for a title that cannot
                // be held.
                if (!isLoggedIn) {
                    item {
                        Button(
                            text = stringResource(R.string.item_detail_button_login),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 24.dp, vertical = 8.dp)
                                .testTag("availability login"),
                            style = ButtonStyle.FILLED,
                            icon = ButtonIcon.LOGIN,
                            onClick = { availabilityViewModel.onLoginClick() }
                        )
                    }
                }
                item {
                    SectionTitle(
                        stringResource(R.string.availability_locations_header),
                        Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp)
                    )
                }
                // canPlaceHold is the same for every library. For example, logged in with
                // isHoldable false shows neither the login button nor any hold button.
                items(itemAvailability.physicalLibraries) { library ->
                    LibraryAvailability(
                        library = library,
                        canPlaceHold = isLoggedIn && itemAvailability.isHoldable,
                        onPlaceHoldClick = { availabilityViewModel.onPlaceHoldClick(it) }
                    )
                }
            }
        }
    }
}

@Composable
private fun AvailabilitySummary(availability: ItemAvailability) {
    // With the holds column hidden, the available count stands alone at the start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .testTag("availability summary"),
        horizontalArrangement = Arrangement.spacedBy(32.dp)
    ) {
        // Shown as available over total; 2 copies available out of 5 reads "2 / 5".
        CountColumn(
            label = stringResource(R.string.availability_header_available),
            value = "${availability.numberOfCopiesAvailable} / ${availability.totalCopies}"
        )
        // Shown only when displayHoldsQueue is set, even if there are pending requests.
        if (availability.displayHoldsQueue) {
            CountColumn(
                label = stringResource(R.string.availability_header_holds),
                value = "${availability.numberOfPendingRequests}"
            )
        }
    }
}

@Composable
private fun CountColumn(label: String, value: String) {
    // mergeDescendants turns label and value into one accessibility node, so a screen reader reads
    // them together.
    Column(modifier = Modifier.semantics(mergeDescendants = true) { }) {
        Text(text = label, style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 14.sp))
        Text(
            text = value,
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}

@Composable
private fun LibraryAvailability(
    library: ItemAvailabilityLibrary,
    canPlaceHold: Boolean,
    onPlaceHoldClick: (AvailabilityCopy) -> Unit
) {
    // Tagged with the library name, so two libraries with the same name get the same tag.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp)
            .testTag("availability library ${library.name}"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(library.name, Modifier.weight(1f))
            // The distance appears only when the library has one, and its formattedDistance text
            // is shown as given.
            library.distanceFromUser?.let {
                Text(
                    text = it.formattedDistance,
                    style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 14.sp)
                )
            }
        }
        // Counts for this library alone, separate from the title-wide totals in the summary.
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            InfoText("${stringResource(R.string.availability_library_info_available)}: ${library.availableLibraryCopies}")
            InfoText("${stringResource(R.string.availability_library_info_copies)}: ${library.totalLibraryCopies}")
        }
        // The call number header takes weight 1 like the copy's call number column in CopyRow, so
        // the headers line up with the copy rows.
        Row(modifier = Modifier.padding(top = 8.dp)) {
            ColumnHeader(stringResource(R.string.availability_item_list_header_call_number), Modifier.weight(1f))
            ColumnHeader(stringResource(R.string.availability_item_list_header_status), Modifier)
        }
        // Copies are composed in a plain loop inside this one lazy item, so all of a library's
        // copies are laid out together as one item.
        library.libraryCopies.forEach { copy ->
            CopyRow(copy, canPlaceHold, onPlaceHoldClick)
        }
        // Closes each library block, including the last one.
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp), color = colorResource(R.color.utilityGray))
    }
}

@Composable
private fun CopyRow(
    copy: AvailabilityCopy,
    canPlaceHold: Boolean,
    onPlaceHoldClick: (AvailabilityCopy) -> Unit
) {
    // Tagged with the copy's barcode, so tests can target a single copy.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("availability copy ${copy.barcode}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = copy.callNumber,
                style = TextStyle(color = colorResource(R.color.textPrimary), fontSize = 16.sp)
            )
            InfoText(copy.location)
        }
        // An unavailable copy shows no status text at all.
        if (copy.isAvailable) {
            InfoText(stringResource(R.string.availability_library_info_available))
        }
        // The hold button appears on every copy, available or not, whenever canPlaceHold is true.
        // A tap passes that copy to the view model.
        if (canPlaceHold) {
            Button(
                text = stringResource(R.string.item_detail_button_hold),
                modifier = Modifier
                    .padding(start = 8.dp)
                    .testTag("availability hold ${copy.barcode}"),
                icon = ButtonIcon.SQUARECHECK,
                onClick = { onPlaceHoldClick(copy) }
            )
        }
    }
}

/**
 * Heading semantics let screen readers jump between the locations header and the library names.
 */
@Composable
private fun SectionTitle(text: String, modifier: Modifier) {
    Text(
        text = text,
        modifier = modifier.semantics { heading() },
        style = TextStyle(
            color = colorResource(R.color.textPrimary),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
    )
}

@Composable
private fun ColumnHeader(text: String, modifier: Modifier) {
    // Used only for the call number and status column headers.
    Text(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = colorResource(R.color.textSecondary),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    )
}

@Composable
private fun InfoText(text: String) {
    Text(text = text, style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 14.sp))
}

/*
 * Draws one library from LibraryDetailsViewModel.libraryResult and sends every tap back to that
 * view model. The top bar dismisses the screen, and the address row asks for the map. Each contact
 * or link button appears only when the library has that field, and each calls its own view model
 * method. Two private helpers make the buttons: DetailButton gives a full-width outlined button,
 * and SocialLink gives an icon that opens a social platform URL.
 */
package velsanix.mobile.ui.library.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.toFormattedString
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.ScreenBackTopBar
import velsanix.mobile.utils.SocialMediaPlatform
import velsanix.mobile.viewmodel.library.LibraryDetailsViewModel

/**
 * One library: its address (opens directions), hours, and a button for each of phone, email,
 * website, events and room reservation that it has, then its social media links.
 */
@Composable
fun LibraryDetailsView(libraryDetailsViewModel: LibraryDetailsViewModel) {
    // observeAsState has no initial value here, so it gives null until the LiveData first emits.
    val libraryResult by libraryDetailsViewModel.libraryResult.observeAsState()
    // Until a library arrives, the function returns early and the screen stays empty.
    val library = libraryResult ?: return
    // stringResource is composable and can't be called inside the semantics block, so the label is
    // resolved here first.
    val screenLabel = stringResource(R.string.library_detail_screen_accessibility_label)
    // The name, address, hours heading, hours and social icons all share this one colour.
    val textPrimary = colorResource(R.color.textPrimary)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundPrimary))
            .testTag("library detail screen")
            .semantics { description(R.string.common_screen_label, screenLabel) }
    ) {
        ScreenBackTopBar(
            title = stringResource(R.string.library_detail_screen_label),
            modifier = Modifier.testTag("library detail back"),
            navigationAction = { libraryDetailsViewModel.onDismiss() }
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = library.name,
                modifier = Modifier.semantics { heading() },
                style = TextStyle(
                    color = textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
            )
            // Resolved outside the semantics lambda for the same reason as screenLabel.
            val locationLabel = stringResource(R.string.library_detail_button_location_accessibility_label)
            // The icon and address act as one control. Tapping anywhere in the row calls
            // onMapClick.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { libraryDetailsViewModel.onMapClick() }
                    .semantics(mergeDescendants = true) {
                        // mergeDescendants, together with the Button role, makes accessibility
                        // services read the row as a single button with locationLabel as its
                        // description.
                        role = Role.Button
                        description(locationLabel)
                    }
                    .testTag("library detail location"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The row's merged description already names the control, so the icon has no
                // description of its own.
                Icon(
                    painter = painterResource(R.drawable.marker_pin),
                    contentDescription = null,
                    modifier = Modifier.padding(end = 8.dp).size(24.dp),
                    tint = libraryDetailsViewModel.appConfig.brandColor
                )
                Text(
                    text = library.address.toFormattedString(),
                    style = TextStyle(color = textPrimary, fontSize = 16.sp)
                )
            }
            // The hours heading and hours text appear together, and only when hours has a
            // non-whitespace character. A blank string hides both.
            if (library.hours.isNotBlank()) {
                Text(
                    text = stringResource(R.string.library_detail_heading_hours),
                    modifier = Modifier.padding(top = 12.dp).semantics { heading() },
                    style = TextStyle(color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                )
                Text(
                    text = library.hours,
                    modifier = Modifier.testTag("library detail hours"),
                    style = TextStyle(color = textPrimary, fontSize = 16.sp)
                )
            }
            // The phone button needs a non-blank number. Email and the three URL buttons below
            // only need a non-null value.
            if (library.phoneNumber.isNotBlank()) {
                DetailButton(R.string.library_detail_button_phone) { libraryDetailsViewModel.onCallClick() }
            }
            library.emailAddress?.let {
                // onCallClick, onEmailClick and onWebsiteClick take no argument, so the view model
                // reads those values from its own state. Events and room reservation instead pass
                // the URL unwrapped here.
                DetailButton(R.string.library_detail_button_email) { libraryDetailsViewModel.onEmailClick() }
            }
            library.libraryUrl?.let {
                DetailButton(R.string.library_detail_button_website) { libraryDetailsViewModel.onWebsiteClick() }
            }
            library.eventsUrl?.let { url ->
                DetailButton(R.string.library_detail_button_events) { libraryDetailsViewModel.onEventsUrl(url) }
            }
            library.roomReservationUrl?.let { url ->
                DetailButton(R.string.library_detail_button_reserve_rooms) {
                    libraryDetailsViewModel.onReserveRoomsUrl(url)
                }
            }
            // Each SocialLink returns without drawing anything when its URL is null or blank. If a
            // library has none of these URLs, the row is empty.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SocialLink(library.facebookUrl, SocialMediaPlatform.FACEBOOK, R.drawable.social_icon_facebook, R.string.common_button_social_facebook, textPrimary)
                SocialLink(library.instagramUrl, SocialMediaPlatform.INSTAGRAM, R.drawable.social_icon_instagram, R.string.common_button_social_instagram, textPrimary)
                SocialLink(library.twitterUrl, SocialMediaPlatform.TWITTER, R.drawable.social_icon_x, R.string.common_button_social_x, textPrimary)
                SocialLink(library.linkedInUrl, SocialMediaPlatform.LINKEDIN, R.drawable.social_icon_linked_in, R.string.common_button_social_linkedin, textPrimary)
                SocialLink(library.youtubeUrl, SocialMediaPlatform.YOUTUBE, R.drawable.social_icon_youtube, R.string.common_button_social_youtube, textPrimary)
            }
        }
    }
}

/**
 * The test tag is built from the localized label, so the tag changes with the device language. For
 * example, a label "Email" gives the tag "library detail Email".
 */
@Composable
private fun DetailButton(label: Int, onClick: () -> Unit) {
    val text = stringResource(label)
    Button(
        text = text,
        modifier = Modifier.fillMaxWidth().testTag("library detail $text"),
        style = ButtonStyle.OUTLINED,
        onClick = onClick
    )
}

/**
 * An icon that opens [url] in the platform's app, or in the browser; nothing when the library has
 * no such link.
 */
@Composable
private fun SocialLink(url: String?, platform: SocialMediaPlatform, icon: Int, label: Int, tint: Color) {
    // isNullOrBlank covers both null and whitespace-only URLs, and after this check the smart cast
    // lets url be used as a non-null String.
    if (url.isNullOrBlank()) return
    IconButton(onClick = { platform.openUrl(url) }) {
        Icon(painterResource(icon), contentDescription = stringResource(label), tint = tint)
    }
}

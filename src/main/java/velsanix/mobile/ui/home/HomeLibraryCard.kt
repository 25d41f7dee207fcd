/*
 * Renders the home screen's library section: a serif heading with an optional "view all" link, and
 * below it a card whose content follows the load state the view model records for its libraries
 * resource. The libraries list is observed from LiveData, so this composable recomposes when the
 * list changes. The load state is looked up by key on each composition. Loading shows a centered
 * loader, Loaded shows only the first library as a list card wired to view-model click handlers,
 * and Error shows a warning icon. All clicks go to the view model, and openApp is only passed
 * through to the list card.
 */
package velsanix.mobile.ui.home

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.ui.library.LibraryListCard
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.home.HomeViewModel

/**
 * openApp defaults to a lambda that ignores both arguments, and this function only forwards it to
 * LibraryListCard.
 */
@Composable
fun HomeLibraryCard(
    homeViewModel: HomeViewModel,
    openApp: (context: Context, intent: Intent) -> Unit = { _, _ -> },
) {
    val loadingResources = homeViewModel.loadingResources
    // observeAsState yields null until the LiveData holds a value, so later code treats null like
    // an empty list.
    val libraries by homeViewModel.libraries.observeAsState()

    Column(
        modifier = Modifier.padding(top = 32.dp)
    ) {
        // The header.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The heading semantics let accessibility services navigate to this title as a section
            // heading.
            Text(
                text = stringResource(R.string.home_header_library),
                modifier = Modifier.semantics { heading() },
                style = TextStyle(
                    color = colorResource(id = R.color.textPrimary),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
            )

            // The weighted spacer takes all remaining row width, which pushes the "view all" link
            // to the right edge.
            Spacer(modifier = Modifier.weight(1f))

            // The link appears only when more than one library exists. Null, 0 or 1 libraries hide
            // it, and 2 or more libraries show it.
            val librariesSize = libraries?.size ?: 0
            if (librariesSize > 1) {
                ClickableText(
                    AnnotatedString(stringResource(R.string.home_button_view_all)),
                    onClick = { homeViewModel.onLibraryViewAllClick() },
                    style = TextStyle(
                        color = colorResource(id = R.color.textSecondary),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textDecoration = TextDecoration.Underline,
                        textAlign = TextAlign.Right
                    ),
                    modifier = Modifier
                        .testTag("home library view all")
                        .semantics { role = Role.Button }
                )
            }
        }

        // The card.
        Surface (
            shape = RoundedCornerShape(10.dp),
            color = colorResource(id = R.color.backgroundCard),
            shadowElevation = 4.dp,
            modifier = Modifier.padding(top = 16.dp)
        ) {
            // Any other state, including no entry for Libraries, reaches the empty else branch and
            // leaves the card with no content.
            when (loadingResources[HomeViewModel.HomeResources.Libraries]) {
                is BaseViewModel.LoadState.Loading -> {
                    // The 50dp vertical padding gives the loader a fixed space inside the card,
                    // and the test tag lets UI tests find it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 50.dp)
                            .testTag("home library loader"),
                        contentAlignment = Alignment.Center
                    ) {
                        LibraryLoader()
                    }
                }
                is BaseViewModel.LoadState.Loaded -> {
                    // Only the first library is shown here. An empty or null list leaves the
                    // Loaded card with no content.
                    val library = libraries?.firstOrNull()

                    if (library != null) {
                        // The app config's brand color becomes the card background. The row tap
                        // and the direction tap both pass this same library to the view model.
                        LibraryListCard(
                            libraryResult = library,
                            backgroundColor = homeViewModel.appConfig.brandColor,
                            isHomeScreen = true,
                            onFirstClick = { homeViewModel.onLibraryRowClick(library) },
                            onSecondClick = { homeViewModel.onLibraryDirectionClick(library) },
                            openApp = openApp
                        )
                    }
                }
                is BaseViewModel.LoadState.Error -> {
                    // The error icon has a null content description, so it adds no spoken text for
                    // accessibility services.
                    Icon(
                        painter = painterResource(id = R.drawable.alert_triangle),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp)
                            .size(64.dp),
                        tint = colorResource(id = R.color.textPrimary)
                    )
                }
                else -> {}
            }

        }
    }
}

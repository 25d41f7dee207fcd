/*
 * Renders the titles screen, showing a sign-in prompt or the account content depending on the view
 * model's login state, and asks the view model for patron data again whenever that state changes.
 * The logged-in view reads load states from a map keyed by resource name. It reveals each section
 * (fees notice, holds, checkouts) once that section's resource has either finished or failed.
 * Inside a section, a Loaded state with an empty list gives an empty-state notice. A non-empty
 * list gives a capped horizontal row, plus a partial-failure notice if the digital or physical
 * source reported Error. Any other outcome gives a retry notice. A loader is added at the bottom
 * while any resource is still loading, and NoticeRow draws every one of these tinted, fully
 * clickable banners.
 */
package velsanix.mobile.ui.titles

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.ui.composables.ScreenTopBar
import velsanix.mobile.ui.composables.verticalScrollWithGradient
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.utils.LocaleHelper
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.titles.TitlesViewModel
import velsanix.mobile.viewmodel.titles.TitlesViewModel.TitleResources

/**
 * Entry composable for the screen; it reads login state through a delegated State, so a change to
 * isLoggedIn recomposes this function and swaps the whole body between the two views.
 */
@Composable
fun Titles(titlesViewModel: TitlesViewModel) {
    val loggedIn by titlesViewModel.isLoggedIn

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.backgroundPrimary))
            .testTag("titles screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Exactly one of the two views is composed at a time, so state remembered inside the
        // logged-out view is dropped when the user logs in, and the reverse.
        if (loggedIn) TitlesLoggedInView(titlesViewModel)
        else TitlesLoggedOutView(titlesViewModel)
    }

    // Keyed on loggedIn, so the effect runs once on first composition and again each time the flag
    // flips in either direction, including on logout; if the key does not change, recompositions
    // do not call getPatronData again.
    LaunchedEffect(loggedIn) {
        titlesViewModel.getPatronData()
    }
}

/**
 * Centered sign-in prompt shown while logged out; its only action hands control to the view model
 * through openLoginSheet.
 */
@Composable
private fun TitlesLoggedOutView(model: TitlesViewModel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .testTag("titles logged out view"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The null content description marks the icon as decorative, so accessibility services
        // read only the two texts and the button below it.
        Icon(
            Icons.Outlined.AccountCircle,
            null,
            modifier = Modifier.size(64.dp),
            tint = colorResource(id = R.color.textPrimary)
        )

        Text(
            modifier = Modifier.padding(top = 16.dp),
            text = stringResource(id = R.string.titles_logged_out_primary),
            style = TextStyle(
                color = colorResource(id = R.color.textPrimary),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center,
            )
        )

        Text(
            modifier = Modifier.padding(top = 12.dp),
            text = stringResource(id = R.string.titles_logged_out_secondary),
            style = TextStyle(
                color = colorResource(id = R.color.textSecondary),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        )

        // Tapping login only calls openLoginSheet; the switch to the logged-in view happens later,
        // when isLoggedIn changes and recomposes Titles.
        Button(
            modifier = Modifier.padding(top = 24.dp),
            text = stringResource(id = R.string.common_button_login),
            style = ButtonStyle.FILLED,
            icon = ButtonIcon.LOGIN,
            onClick = { model.openLoginSheet() }
        )
    }
}

/**
 * Logged-in content; every section is driven by the view model's loadingResources map together
 * with the observed holds and checkouts lists.
 */
@Composable
private fun TitlesLoggedInView(model: TitlesViewModel) {
    // Delegated State read, so a change in patron fees recomposes this view and re-evaluates the
    // fees notice.
    val patronFees by model.patronFees
    val loadingResources = model.loadingResources
    val titlesScreenLabel = stringResource(id = R.string.titles_screen_label)
    // observeAsState starts from the LiveData's current value, so the lists are null until a value
    // is set; every use below is null-safe for that reason.
    val checkouts by model.checkouts.observeAsState()
    val holds by model.holds.observeAsState()
    // Upper bounds on how many items each horizontal row composes; the counts shown in the
    // headings are not capped.
    val maxDisplayedCheckouts = model.maxDisplayedCheckouts
    val maxDisplayedHolds = model.maxDisplayedHolds

    // Resolves AppPrefs from the global Koin container on each composition instead of going
    // through the view model; the brand color only tints the empty-state notices.
    val brandColor: Color = GlobalContext.get().get<AppPrefs>().appConfig.brandColor
    // A resource counts as loaded once it has either finished loading or failed
    val hasContentLoaded = remember(loadingResources) {
        { resource: TitleResources ->
            listOf(LoadState.Loaded::class, LoadState.Error::class).any {
                // Looked up by the enum's name, so a resource with no entry in the map yields
                // null, which isInstance rejects, and its section stays hidden.
                it.isInstance(loadingResources[resource.name])
            }
        }
    }

    // The whole logged-in column scrolls vertically, and its semantics give screen readers a
    // screen description built from the titles label.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScrollWithGradient(rememberScrollState())
            .semantics { description(R.string.common_screen_label, titlesScreenLabel) }
            .testTag("titles logged in view"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ScreenTopBar(
            title = stringResource(id = R.string.titles_screen_label)
        )

        // The fees area appears once AccountSummary is Loaded or Error, but a banner is drawn only
        // when patronFees is non-null with a positive totalCount; for example, a null value or a
        // totalCount of 0 leaves this area empty. A totalCount of 2 shows the amount from
        // fees.fees, formatted by LocaleHelper in fees.currency.
        AnimatedVisibility(
            visible = hasContentLoaded(TitleResources.AccountSummary)
        ) {
            // Display user messages
            patronFees?.takeIf { it.totalCount > 0 }?.let { fees ->
                NoticeRow(
                    color = colorResource(R.color.danger),
                    modifier = Modifier
                        .padding(start = 0.dp, top = 24.dp, end = 0.dp, bottom = 8.dp)
                        .testTag("titles fines and fees notice"),
                    primaryText = stringResource(
                        id = R.string.titles_message_fees_warning,
                        LocaleHelper.localizedCurrency(fees.fees, fees.currency)
                    ),
                    callToActionText = stringResource(
                        id = R.string.titles_button_manage
                    ),
                    image = Icons.Outlined.Info,
                    onClick = NavigateToFines(model)
                )
            }
        }

        // The holds section stays hidden while Holds is absent or Loading, and it animates in once
        // that resource ends in Loaded or Error.
        AnimatedVisibility(
            visible = hasContentLoaded(TitleResources.Holds)
        ) {
            // Render the holds section
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Holds heading
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 0.dp, top = 32.dp, end = 0.dp, bottom = 16.dp)
                        .padding(horizontal = 24.dp)
                        .testTag("titles holds header"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The heading is semibold serif text, and the count suffix is switched to
                    // normal weight through a span.
                    Text(
                        text = buildAnnotatedString {
                            append(stringResource(R.string.titles_heading_holds))
                            withStyle(style = SpanStyle(fontWeight = FontWeight.Normal)) {
                                // Appends the count only when the list exists and is non-empty.
                                // For example, 3 holds give the heading text followed by " (3)",
                                // while null or 0 adds nothing.
                                holds?.count()?.takeIf { it > 0 }?.let { count -> append(" ($count)") }
                            }
                        },
                        style = TextStyle(
                            color = colorResource(R.color.textPrimary),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Serif
                        )
                    )

                    // The weighted spacer takes all the spare width, which pushes the view-all
                    // link to the end of the row.
                    Spacer(modifier = Modifier.weight(1f))

                    // The view-all link is shown only for a non-null, non-empty holds list, so an
                    // empty list or a failed load has no link.
                    holds.takeIf { !it.isNullOrEmpty() }?.let {
                        ClickableText(
                            text = AnnotatedString(
                                stringResource(R.string.titles_button_view_all),
                                SpanStyle(
                                    color = colorResource(R.color.textSecondary),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textDecoration = TextDecoration.Underline
                                )
                            ),
                            modifier = Modifier
                                .testTag("titles holds view all")
                                .semantics { role = Role.Button },
                            onClick = NavigateToHoldList(model)
                        )
                    }
                }

                // The list content is used only when holds is non-null and the Holds resource is
                // Loaded. A null list, or any other state such as Error, falls through to the
                // retry notice in the run block below.
                holds?.takeIf {
                    loadingResources[TitleResources.Holds.name] is LoadState.Loaded
                }?.let { theHolds ->
                    if (theHolds.isEmpty()) {
                        // Display message that there are no holds
                        NoticeRow(
                            color = brandColor,
                            modifier = Modifier
                                .testTag("titles no holds notice"),
                            primaryText = stringResource(id = R.string.titles_message_no_holds),
                            callToActionText = stringResource(
                                id = R.string.titles_button_discover_titles
                            ),
                            onClick = NavigateToDiscover(model)
                        )
                    } else {
                        // Display separate notice when either the digital or physical holds have failed
                        val digitalHoldsFailed =
                            loadingResources[TitleResources.DigitalHolds.name] is LoadState.Error
                        // A Loaded Holds resource can still carry an Error on one of its two
                        // sources. Only Error counts here, so a source that is still loading does
                        // not trigger the partial-failure notice.
                        val physicalHoldsFailed =
                            loadingResources[TitleResources.PhysicalHolds.name] is LoadState.Error

                        // Shown when either source reports Error; retry reloads just the failed
                        // source.
                        AnimatedVisibility(visible = digitalHoldsFailed || physicalHoldsFailed) {
                            // Only the digital flag is passed on; because the notice is visible
                            // only when one of the flags is true, receiving false means it was the
                            // physical source that failed.
                            HoldsFailureNotice(digitalHoldsFailed, model)
                        }

                        // Holds list
                        LazyRow(
                            modifier = Modifier
                                .testTag("titles holds list"),
                            contentPadding = PaddingValues(horizontal = 24.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Composes at most maxDisplayedHolds items. For example, with 25 holds
                            // and a cap of 10, indexes 0 to 9 are shown, while with 4 holds all 4
                            // are shown; the heading still says (25) in the first case.
                            items(theHolds.count().coerceAtMost(maxDisplayedHolds)) { index ->
                                HoldItem(theHolds[index], model)
                            }
                        }
                    }
                } ?: run {
                    // Holds loading has failed
                    NoticeRow(
                        color = colorResource(R.color.danger),
                        modifier = Modifier
                            .testTag("titles holds failure notice"),
                        primaryText = stringResource(id = R.string.titles_message_holds_error),
                        callToActionText = stringResource(id = R.string.titles_button_try_again),
                        image = Icons.Outlined.Info,
                        onClick = RefreshHoldList(model)
                    )
                }
            }
        }

        // Same gating as the holds section, keyed on the Checkouts resource.
        AnimatedVisibility(
            visible = hasContentLoaded(TitleResources.Checkouts)
        ) {
            // Render the checkouts section
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Checkouts items heading
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 0.dp, top = 32.dp, end = 0.dp, bottom = 16.dp)
                        .padding(horizontal = 24.dp)
                        .testTag("titles checkouts header"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Checkouts heading
                    Text(
                        text = buildAnnotatedString {
                            // Same heading pattern as holds, so for example 7 checkouts give the
                            // heading text followed by " (7)" in normal weight.
                            append(stringResource(R.string.titles_heading_checkouts))
                            // The span resets only the weight; color, size and serif font come
                            // from the Text style.
                            withStyle(style = SpanStyle(fontWeight = FontWeight.Normal)) {
                                // Checkouts count
                                checkouts?.count()?.takeIf { it > 0 }
                                    ?.let { count -> append(" ($count)") }
                            }
                        },
                        style = TextStyle(
                            color = colorResource(R.color.textPrimary),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Serif
                        )
                    )

                    // Pushes the checkouts view-all link to the end of the heading row.
                    Spacer(modifier = Modifier.weight(1f))

                    // Checkouts View All
                    checkouts.takeIf { !it.isNullOrEmpty() }?.let {
                        // Shown only for a non-null, non-empty checkouts list, like the holds
                        // link.
                        ClickableText(
                            text = AnnotatedString(
                                stringResource(R.string.titles_button_view_all),
                                SpanStyle(
                                    color = colorResource(R.color.textSecondary),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textDecoration = TextDecoration.Underline
                                )
                            ),
                            modifier = Modifier
                                .testTag("titles checkouts view all")
                                .semantics { role = Role.Button },
                            onClick = NavigateToCheckoutList(model)
                        )
                    }
                }

                // takeIf is called on a nullable list here, but a null result still skips let, so
                // a null list or a non-Loaded state both reach the retry notice, as with holds.
                checkouts.takeIf {
                    loadingResources[TitleResources.Checkouts.name] is LoadState.Loaded
                }?.let { theCheckouts ->
                    if (theCheckouts.isEmpty()) {
                        // Display message that there are no checkouts
                        NoticeRow(
                            color = brandColor,
                            modifier = Modifier
                                .testTag("titles no checkouts notice"),
                            primaryText = stringResource(
                                id = R.string.titles_message_no_checkouts
                            ),
                            callToActionText = stringResource(
                                id = R.string.titles_button_discover_titles
                            ),
                            onClick = NavigateToDiscover(model)
                        )
                    } else {
                        // Display separate notice when either the digital or physical checkouts have failed
                        val digitalCheckoutsFailed =
                            loadingResources[TitleResources.DigitalCheckouts.name] is LoadState.Error
                        // As with holds, only an Error state on a source counts as a partial
                        // failure, and only the digital flag is passed on to the notice.
                        val physicalCheckoutsFailed =
                            loadingResources[TitleResources.PhysicalCheckouts.name] is LoadState.Error

                        // The value returned by CheckoutsFailureNotice is called through invoke
                        // inside this composable's scope, so it is composed here like a direct
                        // composable call.
                        AnimatedVisibility(visible = digitalCheckoutsFailed || physicalCheckoutsFailed) {
                            // The checkouts request has returned some data with errors
                            with(CheckoutsFailureNotice(digitalCheckoutsFailed, model)) { invoke() }
                        }

                        // Checkouts list
                        LazyRow(
                            modifier = Modifier
                                .testTag("titles checkouts list"),
                            contentPadding = PaddingValues(horizontal = 24.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Capped the same way as holds, using maxDisplayedCheckouts; for
                            // example, 12 checkouts with a cap of 5 compose 5 cards.
                            items(theCheckouts.count().coerceAtMost(maxDisplayedCheckouts)) { index ->
                                CheckoutItem(theCheckouts[index], model)
                            }
                        }
                    }
                } ?: run {
                    // Checkouts loading has failed
                    NoticeRow(
                        color = colorResource(R.color.danger),
                        modifier = Modifier
                            .testTag("titles checkouts failure notice"),
                        primaryText = stringResource(id = R.string.titles_message_checkouts_error),
                        callToActionText = stringResource(id = R.string.titles_button_try_again),
                        image = Icons.Outlined.Info,
                        onClick = RefreshCheckoutsAction(model)
                    )
                }
            }
        }

        // Show a loader while any resource is still loading
        if (loadingResources.values.any { it is LoadState.Loading }) {
            // Added after the sections while any entry is Loading. A minimum height of 80dp keeps
            // room for the loader, and weight lets it take the column's remaining height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp)
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                LibraryLoader()
            }
        }
    }
}

/**
 *  Displays a clickable notice on a background of the given color at 5% opacity,
 *  with the call to action text appended to the message
 */
@Composable
internal fun NoticeRow(
    color: Color,
    modifier: Modifier,
    primaryText: String,
    callToActionText: String,
    image: ImageVector? = null,
    onClick: () -> Unit
) {
    // The caller's modifier is applied outermost. The 24dp horizontal margin sits outside the
    // tinted background, so on a 360dp-wide screen the rounded box is 312dp wide. The click area
    // covers the whole rounded box, and its label gives accessibility services the call-to-action
    // text. The 16dp inner padding lies inside that clickable area.
    Row(
        modifier = modifier
            .padding(horizontal = 24.dp)
            .fillMaxWidth()
            .background(color = color.copy(alpha = 0.05f), shape = RoundedCornerShape(10.dp))
            .clickable(onClickLabel = callToActionText, role = Role.Button, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The leading icon is drawn only when an image is supplied; it is decorative and tinted
        // with the same color as the call to action.
        image?.let {
            Icon(
                imageVector = it,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(16.dp),
                tint = color
            )
        }

        // Build the notice message with the call to action text
        Text(
            text = buildAnnotatedString {
                // The trailing space separates the message from the call-to-action text, since
                // both are appended into one annotated string.
                append("$primaryText ")
                // Only the call-to-action span takes the notice color in semibold; the message
                // keeps the textPrimary color, and a tap anywhere on the row runs onClick, not
                // just a tap on this span.
                withStyle(style = SpanStyle(color = color, fontWeight = FontWeight.SemiBold)) {
                    append(callToActionText)
                }
            },
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal
            )
        )
    }
}

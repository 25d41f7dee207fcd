/*
 * Builds the detail screen for one search result from the state held by ItemDetailsViewModel. It
 * shows the cover, title, author and format first, then either a loader, an error view, or the
 * availability buttons and the detail, summary and additional-detail sections. Plain view-model
 * fields are read directly, and LiveData values are observed through observeAsState so changes
 * recompose the screen. Each tap is sent back to a view-model handler such as onFieldClick,
 * onPlaceHoldClick or onRefreshClick. A fieldIds map, built once in ItemDetails and handed down,
 * turns FieldNames entries into the string keys used for labels, searchability checks and
 * additional-detail lookups.
 */
package velsanix.mobile.ui.discover.itemDetails

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.androidwrappers.description
import velsanix.mobile.androidwrappers.getBitmap
import velsanix.mobile.androidwrappers.state
import velsanix.mobile.model.search.SearchResultField
import velsanix.mobile.ui.composables.AccordionMenu
import velsanix.mobile.ui.composables.BookCoverArt
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.ui.composables.HtmlTextView
import velsanix.mobile.ui.composables.IssueView
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.ui.composables.ScreenBackTopBar
import velsanix.mobile.ui.composables.verticalScrollWithGradient
import velsanix.mobile.utils.screenGradient
import velsanix.mobile.viewmodel.BaseViewModel
import velsanix.mobile.viewmodel.SheetStateEnum
import velsanix.mobile.viewmodel.config.PatronConfigViewModel
import velsanix.mobile.viewmodel.itemDetails.ItemDetailsViewModel

/**
 * Entry composable for the screen. The Scaffold holds the scrollable content, and the bottom sheet
 * is composed after it so it draws over the whole screen while open.
 */
@Composable
fun ItemDetails(
    itemDetailsViewModel: ItemDetailsViewModel,
    patronConfigViewModel: PatronConfigViewModel
) {
    val searchResult = itemDetailsViewModel.searchResult
    // Each link of the chain may be null, so a missing result, cover or bitmap all end as null,
    // and BookCoverArt is handed a null image.
    val itemImage = searchResult?.coverArt?.bitmap?.value
    // The default value keeps bottomSheetState.value non-null before the LiveData first emits, so
    // the CLOSED check at the end has a value to compare.
    val bottomSheetState = itemDetailsViewModel.bottomSheetState
        .observeAsState(itemDetailsViewModel.defaultBottomSheetState)
    val loadingStatus = itemDetailsViewModel.itemDetailLoadingStatus
    // String keys for each FieldNames entry. The same key is passed to isFieldSearchable,
    // displayLabelByFieldId and onFieldClick, and it is used to index the additional-details map,
    // so a key that differs from the map's keys hides that row.
    val fieldIds = mapOf(
        FieldNames.ISBN to "ISBN",
        FieldNames.PUBDATE to "PUBDATE",
        FieldNames.EDITION to "EDITION",
        FieldNames.SERIES to "SERIES",
        FieldNames.LANGUAGE to "LANGUAGE",
        FieldNames.SUBJECT to "SUBJECT",
        FieldNames.AUTHOR to "AUTHOR"
    )

    Scaffold(
        modifier = Modifier.testTag("item detail sheet"),
        topBar = {
            ScreenBackTopBar(
                title = searchResult?.title ?: "",
                modifier = Modifier.testTag("item detail close"),
                navigationAction = { itemDetailsViewModel.onDismiss() }
            )
        }
    ) { paddingValues ->
        val itemDetailScreenLabel = stringResource(R.string.item_detail_screen_accessibility_label)
        // Modifier order matters here. The backgrounds come after the scroll modifier, so the
        // solid colour and the gradient painted over it move with the content. The vertical
        // padding comes after them, so the 45dp inset is inside the painted area.
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .verticalScrollWithGradient(scrollState = rememberScrollState())
                .background(color = colorResource(R.color.backgroundPrimary))
                .background(brush = screenGradient(gradientSize = 211.dp))
                .padding(vertical = 45.dp)
                .semantics {
                    // The label is resolved with stringResource outside this block because the
                    // semantics lambda is not a composable scope.
                    description(itemDetailScreenLabel)
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BookCoverArt(
                size = DpSize(width = 152.dp, height = 232.dp),
                coverArt = itemImage?.asImageBitmap(),
                imageTestTag = "item detail image"
            )
            // The title, author and format blocks each compose only when their field is non-null,
            // so a sparse result leaves no empty gaps.
            searchResult?.title?.let { title ->
                Text(
                    text = title,
                    modifier = Modifier
                        .padding(
                            start = 24.dp,
                            top = 24.dp,
                            end = 24.dp
                        )
                        .testTag("item detail title"),
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        color = colorResource(R.color.textPrimary),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Serif
                    )
                )
            }
            // A single author string is wrapped as one SearchResultField with a null first
            // argument, so onFieldClick receives the same list shape it gets from multi-value
            // rows.
            searchResult?.author?.let { author ->
                Row(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 16.dp, end = 24.dp)
                        .testTag("item detail author")
                        .clickable(
                            enabled =
                            itemDetailsViewModel.isFieldSearchable(fieldIds[FieldNames.AUTHOR]),
                            onClick = {
                                itemDetailsViewModel.onFieldClick(
                                    fieldIds[FieldNames.AUTHOR],
                                    listOf(SearchResultField(null, author))
                                )
                            }
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = author.uppercase(),
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = colorResource(R.color.textSecondary),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    )
                    // The arrow is shown under the same isFieldSearchable check that enables the
                    // click, so the caret appears only on a tappable author.
                    if (itemDetailsViewModel.isFieldSearchable(fieldIds[FieldNames.AUTHOR])) {
                        Icon(
                            painter = painterResource(R.drawable.arrow_right),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .size(12.dp),
                            tint = colorResource(R.color.actionGray)
                        )
                    }
                }
            }
            searchResult?.format?.let { formatInfo ->
                Row(
                    modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp)
                ) {
                    Surface(
                        modifier = Modifier.testTag("item detail format"),
                        shape = RoundedCornerShape(4.dp),
                        color = colorResource(R.color.backgroundCard),
                        shadowElevation = 2.dp
                    ) {
                        Text(
                            text = formatInfo,
                            modifier = Modifier.padding(8.dp),
                            color = colorResource(R.color.textPrimary)
                        )
                    }
                    // The Row has no width of its own. The weighted Spacer takes the rest of the
                    // bounded width, which pins the format chip to the start edge instead of
                    // centring it like the other content in the column.
                    Spacer(Modifier.weight(1f))
                }
            }
            // The screen counts as loading if any one of the three load states is Loading, and as
            // in error if any one of them is Error.
            val isLoading = loadingStatus.additionalDetails.value is BaseViewModel.LoadState.Loading
                    || loadingStatus.summary.value is BaseViewModel.LoadState.Loading
                    || loadingStatus.availability.value is BaseViewModel.LoadState.Loading
            val isError =
                loadingStatus.additionalDetails.value is BaseViewModel.LoadState.Error
                        || loadingStatus.summary.value is BaseViewModel.LoadState.Error
                        || loadingStatus.availability.value is BaseViewModel.LoadState.Error

            // Loading is checked before error. For example, if summary is Error while availability
            // is still Loading, the loader shows, and the error view appears only after nothing is
            // left loading.
            if (isLoading) {
                Spacer(modifier = Modifier
                    .height(8.dp)
                    .testTag("item detail loader")
                )
                LibraryLoader()
            } else if (isError) {
                IssueView(
                    primaryText = stringResource(R.string.item_detail_loading_error_primary),
                    secondaryText = null,
                    buttonText = stringResource(R.string.common_button_refresh),
                    image = LocalContext.getBitmap(R.drawable.alert_triangle),
                    tint = colorResource(R.color.textPrimary),
                    onClicked = {
                        itemDetailsViewModel.onRefreshClick()
                    },
                    testTag = "item detail primary error"
                )
            } else {
                // These four sections compose only when no load is pending or failed. Each one
                // still checks for its own data and may render nothing.
                ItemAvailabilityButtons(itemDetailsViewModel)
                ItemDetailsSection(itemDetailsViewModel, patronConfigViewModel, fieldIds)
                SummarySection(itemDetailsViewModel)
                AdditionalDetailSection(itemDetailsViewModel)
            }
        }
    }
    // Any sheet state other than CLOSED keeps the sheet composed. The sheet's content is decided
    // inside ItemDetailBottomSheet.
    if (bottomSheetState.value != SheetStateEnum.CLOSED) {
        ItemDetailBottomSheet(itemDetailsViewModel)
    }
}

/**
 * Chooses at most one main action button from login state, the ercId and availability, plus an
 * optional view-availability button. Logged out, the login button shows. Logged in, the order of
 * checks is: no ercId, then available copies, then holdable, then no button. For example, logged
 * in with an empty ercId, hasAvailableCopies true and isHoldable false gives a disabled hold
 * button rather than checkout, because the ercId check comes first.
 */
@Composable
private fun ItemAvailabilityButtons(
    itemDetailsViewModel: ItemDetailsViewModel
) {
    val searchResult = itemDetailsViewModel.searchResult
    val isLoggedIn = itemDetailsViewModel.isLoggedIn
    // observeAsState is called without an initial value, so this is null until the first emission.
    // Every later check compares with == true, which treats null as not available and not
    // holdable.
    val availability = itemDetailsViewModel.itemAvailability.observeAsState()
    // This is false when searchResult is null, so a missing result never triggers the no-ercId
    // hold or view-availability buttons.
    val hasNoErcId = searchResult != null && searchResult.ercId.isNullOrEmpty()
    // These are declared without values and every branch below assigns all of them, which
    // satisfies Kotlin's definite-assignment check. buttonOnClick alone keeps a no-op default for
    // the branch that hides the button.
    var buttonLabel: String
    var buttonIcon: ButtonIcon?
    var buttonOnClick: () -> Unit = {}
    var buttonIsActive: Boolean
    var showButton = true

    if (isLoggedIn.value) {
        if (hasNoErcId) {
            //Without an ercId the hold button is always shown, enabled only when the item is holdable
            buttonOnClick = {
                itemDetailsViewModel.onPlaceHoldClick(
                    searchResult,
                    availability.value
                )
            }
            buttonLabel = stringResource(R.string.item_detail_button_hold)
            buttonIcon = ButtonIcon.SQUARECHECK
            // Here the button is still shown but is disabled unless availability reports
            // isHoldable. A null availability also disables it.
            buttonIsActive = availability.value?.isHoldable == true
        } else if (availability.value?.hasAvailableCopies == true) {
            //Otherwise show a checkout button
            buttonLabel = stringResource(R.string.item_detail_button_checkout)
            buttonIcon = ButtonIcon.DOWNLOAD
            buttonOnClick = { itemDetailsViewModel.onCheckoutClick() }
            buttonIsActive = true
        } else if (availability.value?.isHoldable == true) {
            //or a hold button
            buttonLabel = stringResource(R.string.item_detail_button_hold)
            buttonIcon = ButtonIcon.SQUARECHECK
            buttonOnClick = {
                itemDetailsViewModel.onPlaceHoldClick(
                    searchResult,
                    availability.value
                )
            }
            buttonIsActive = true
        } else {
            //or no main button
            buttonLabel = ""
            buttonIcon = null
            showButton = false
            // This value is never seen, because showButton is false. It is set only so the
            // variable is assigned on this path.
            buttonIsActive = true
        }
    } else { //if not logged in show login button
        buttonLabel = stringResource(R.string.item_detail_button_login)
        buttonIcon = ButtonIcon.LOGIN
        buttonOnClick = { itemDetailsViewModel.onLoginButtonClick() }
        buttonIsActive = true
    }

    Column(modifier = Modifier.testTag("item availability buttons")) {
        if (showButton) {
            Button(
                text = buttonLabel,
                modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp),
                style = ButtonStyle.FILLED,
                icon = buttonIcon,
                enabled = buttonIsActive,
                onClick = buttonOnClick
            )
        }

        // This is independent of login state, so a logged-out user with no ercId sees both the
        // login button and this button.
        if (hasNoErcId) {
            Button(
                text = stringResource(R.string.item_detail_button_view_availability),
                modifier = Modifier
                    .padding(start = 24.dp, top = 16.dp, end = 24.dp),
                icon = ButtonIcon.SEARCH,
                onClick = {
                    itemDetailsViewModel.onViewAvailabilityClick(availability.value!!)
                }
            )
        }
    }
}

/**
 * Lists the item's fields in a fixed order: pubdate, edition, series, language, subjects, ISBN.
 * Pubdate, edition and ISBN come from the search result itself. Series, language and subjects are
 * looked up in the additional-details map by their fieldIds key.
 */
@Composable
private fun ItemDetailsSection(
    itemDetailsViewModel: ItemDetailsViewModel,
    patronConfigViewModel: PatronConfigViewModel,
    fieldIds: Map<FieldNames, String>
) {
    val searchResult = itemDetailsViewModel.searchResult
    val additionalDetailsMap = searchResult?.additionalDetails?.details?.value
    // The clipboard manager is read from the CompositionLocal during composition, because the
    // onClick lambda that uses it is not composable.
    val clipboardManager = LocalClipboardManager.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 24.dp, end = 24.dp)
            .testTag("item detail section"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        //pubdate
        searchResult?.pubdate?.let { pubDateList ->
            if (pubDateList.isNotEmpty()) {
                // A multi-value row is tappable when the field is searchable or holds more than
                // one value. For example, pubdates ["2001", "2005"] on a non-searchable field give
                // a tappable row showing "2001, 2005" (joinToString's default ", " separator) with
                // a count of 2 in its accessibility label.
                val isClickable =
                    itemDetailsViewModel.isFieldSearchable(fieldIds[FieldNames.PUBDATE])
                            || pubDateList.size > 1
                // Only pubdate skips an empty list. The series and subject rows below render for
                // whatever list the map returns.
                ItemDetailRow(
                    isClickable = isClickable,
                    label = itemDetailsViewModel.displayLabelByFieldId(fieldIds[FieldNames.PUBDATE]),
                    value = pubDateList.joinToString(),
                    testTag = "item detail pubdate",
                    accessibilityDescription = stringResource(
                        R.string.component_item_detail_count_accessibility_label,
                        pubDateList.size
                    ),
                    onClick = {
                        itemDetailsViewModel.onFieldClick(
                            fieldIds[FieldNames.PUBDATE],
                            pubDateList.map { SearchResultField(null, it) }
                        )
                    }
                )
            }
        }
        //edition
        searchResult?.edition?.let { edition ->
            ItemDetailRow(
                isClickable = false,
                label = itemDetailsViewModel.displayLabelByFieldId(fieldIds[FieldNames.EDITION]),
                value = edition,
                testTag = "item detail edition"
            )
        }
//serieslist
        additionalDetailsMap?.get(fieldIds[FieldNames.SERIES])?.let { seriesList ->
            val isClickable =
                itemDetailsViewModel.isFieldSearchable(fieldIds[FieldNames.SERIES])
                        || seriesList.size > 1

            // Series values are already SearchResultField entries from the map and are passed
            // through unchanged, while pubdate strings are wrapped one by one.
            ItemDetailRow(
                isClickable = isClickable,
                label = itemDetailsViewModel.displayLabelByFieldId(fieldIds[FieldNames.SERIES]),
                value = seriesList.joinToString(),
                testTag = "item detail series",
                accessibilityDescription = stringResource(
                    R.string.component_item_detail_count_accessibility_label,
                    seriesList.size
                ),
                onClick = {
                    itemDetailsViewModel.onFieldClick(
                        fieldIds[FieldNames.SERIES],
                        seriesList
                    )
                }
            )
        }
        //language
        additionalDetailsMap?.get(fieldIds[FieldNames.LANGUAGE])?.let { language ->
            ItemDetailRow(
                isClickable = false,
                label = itemDetailsViewModel.displayLabelByFieldId(fieldIds[FieldNames.LANGUAGE]),
                value = language.joinToString(),
                testTag = "item detail language"
            )
        }
        //subjects
        additionalDetailsMap?.get(fieldIds[FieldNames.SUBJECT])
            ?.let { subjectList ->
                val isClickable =
                    itemDetailsViewModel.isFieldSearchable(fieldIds[FieldNames.SUBJECT])
                            || subjectList.size > 1
                // Same clickability rule as series: searchable, or more than one subject.
                ItemDetailRow(
                    isClickable = isClickable,
                    label = itemDetailsViewModel.displayLabelByFieldId(fieldIds[FieldNames.SUBJECT]),
                    value = subjectList.joinToString(),
                    testTag = "item detail subject",
                    accessibilityDescription = stringResource(
                        R.string.component_item_detail_count_accessibility_label,
                        subjectList.size
                    ),
                    onClick = {
                        itemDetailsViewModel.onFieldClick(
                            fieldIds[FieldNames.SUBJECT],
                            subjectList
                        )
                    }
                )
            }
        //isbn
        searchResult?.isbn?.let { isbnString ->
            ItemDetailRow(
                isClickable = true,
                label = itemDetailsViewModel.displayLabelByFieldId(fieldIds[FieldNames.ISBN]),
                value = isbnString,
                testTag = "item detail isbn",
                accessibilityDescription = stringResource(R.string.item_detail_button_copy_isbn),
                iconId = R.drawable.copy,
                iconColor = patronConfigViewModel.appConfig.brandColor,
                onClick = { itemDetailsViewModel.onIsbnCopyClick(clipboardManager) }
            )
        }
        // The divider closes the section and sits 24dp below its last row.
        HorizontalDivider(
            modifier = Modifier.padding(top = 24.dp),
            color = colorResource(R.color.utilityGray)
        )
    }
}

/**
 * One label/value line. The label sits at the start, the value fills the remaining width on a
 * single ellipsized line aligned to the end, and an icon trails it only when isClickable. The
 * default iconColor calls colorResource, which works because defaults of a composable are
 * evaluated in composition.
 */
@Composable
private fun ItemDetailRow(
    isClickable: Boolean,
    label: String,
    value: String,
    testTag: String,
    accessibilityDescription: String? = null,
    iconId: Int = R.drawable.arrow_right,
    iconColor: Color = colorResource(R.color.actionGray),
    onClick: (() -> Unit)? = null
) {
    // mergeDescendants makes screen readers announce the label, value and optional description as
    // one node, with the Button role added only for clickable rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .clickable(
                onClick = {
                    if (isClickable) {
                        // The click modifier is always attached, but the handler runs only when
                        // isClickable. onClick is nullable because rows such as edition and
                        // language pass none.
                        onClick?.invoke()
                    }
                }
            ).semantics(mergeDescendants = true) {
                if (isClickable) {
                    role = Role.Button
                }
                // The description is set only when a caller supplies one. Rows like edition and
                // language are announced from their text alone.
                if (accessibilityDescription !=null) {
                    description(accessibilityDescription)
                }
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = TextStyle(
                color = colorResource(R.color.textSecondary),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal
            )
        )
        // weight(1f) gives the value all the width left after the label and the 45dp gap. A long
        // joined list is cut to one line with an ellipsis, and the full list is reached through
        // the row's click.
        Text(
            text = value,
            modifier = Modifier
                .padding(start = 45.dp)
                .weight(1f),
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
        if (isClickable) {
            Icon(
                painter = painterResource(iconId),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(12.dp),
                tint = iconColor
            )
        }
    }
}

/**
 * Collapsible summary shown only when the result has summary HTML. Expansion state lives in the
 * view model as LiveData, with a default used until it emits.
 */
@Composable
private fun SummarySection(
    itemDetailsViewModel: ItemDetailsViewModel
) {
    val showContent =
        itemDetailsViewModel.isBookSummaryExpanded.observeAsState(itemDetailsViewModel.defaultIsBookSummaryExpanded)
    val searchResult = itemDetailsViewModel.searchResult
    // The summary is null-checked at every level, so a missing summary object or an unloaded value
    // leaves the section, including its divider, out entirely.
    searchResult?.summary?.summary?.value?.let { summaryHtml ->
        AccordionMenu(
            isExpanded = showContent.value,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 24.dp, end = 24.dp)
                .testTag("item detail summary")
                .semantics {
                    // The accordion is announced with a fixed label plus a state string picked
                    // from the current expansion, so the spoken state follows showContent on each
                    // recomposition.
                    description(R.string.common_accessibility_accordion_label)
                    state(
                        if (showContent.value) R.string.common_accessibility_accordion_header_expanded
                        else R.string.common_accessibility_accordion_header_collapsed
                    )
                },
            menuLabel = { summaryTitle() },
            onClick = { itemDetailsViewModel.onBookSummaryRowClick(showContent.value) },
            menuContent = {
                Column(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 24.dp, end = 24.dp)
                        .testTag("item detail summary content"),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The summary is treated as HTML, so its markup is rendered rather than shown
                    // as raw text.
                    HtmlTextView(
                        htmlText = summaryHtml,
                        fontSize = 16,
                        fontWeight = 400,
                        textColor = colorResource(R.color.textSecondary)
                    )
                }
            }
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp),
            color = colorResource(R.color.utilityGray)
        )
    }
}

/**
 * Collapsible list of extra fields, composed only when the observed list is non-null and
 * non-empty. Each entry pairs (label, fieldId) with (isLongField, values).
 */
@Composable
private fun AdditionalDetailSection(
    itemDetailsViewModel: ItemDetailsViewModel
) {
    val additionalDetailsList =
        itemDetailsViewModel.additionalDetailsList.observeAsState()
    val showContent =
        itemDetailsViewModel.isAdditionalDetailsExpanded
            .observeAsState(initial = itemDetailsViewModel.defaultIsAdditionalDetailsExpanded)

    // isNullOrEmpty covers both the pre-emission null and an empty list, so neither shows a header
    // or divider.
    if (!additionalDetailsList.value.isNullOrEmpty()) {
        AccordionMenu(
            isExpanded = showContent.value,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 24.dp, end = 24.dp)
                .testTag("item detail additional"),
            menuLabel = { additionalDetailsTitle() },
            onClick = { itemDetailsViewModel.onAdditionalDetailsRowClick(showContent.value) },
            menuContent = {
                Column(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 24.dp, end = 24.dp)
                        .testTag("item detail additional list"),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    additionalDetailsList.value?.forEach {
                        // The destructuring here relies on each element being a pair of pairs:
                        // first is (label, fieldId) and second is (isLongField, values).
                        val (label, fieldId) = it.first
                        val (isLongField, value) = it.second
                        AdditionalDetailsRow(
                            displayName = label,
                            fieldId = fieldId,
                            longField = isLongField,
                            value = value,
                            onClick = { itemDetailsViewModel.onFieldClick(fieldId, value) }
                        )
                    }
                }
            }
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp),
            color = colorResource(R.color.utilityGray)
        )
    }
}

/**
 * Renders one extra field in one of two layouts. A long field puts its label on its own heading
 * row and the full joined value on the row below, with no click. A short field uses a single
 * label/value line that is tappable, with a caret, only when it has more than one value.
 */
@Composable
private fun AdditionalDetailsRow(
    displayName: String?,
    fieldId: String,
    longField: Boolean,
    value: List<SearchResultField>,
    onClick: () -> Unit
) {
    // When displayName is null, both layouts fall back to showing the raw fieldId as the label.
    if (longField) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("item detail list $displayName")
                .semantics(mergeDescendants = true) {
                    itemListSemantics()
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayName ?: fieldId,
                textAlign = TextAlign.End,
                style = TextStyle(
                    color = colorResource(R.color.textSecondary),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal
                )
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike the short layout, this Text sets no maxLines or overflow, so a long joined
            // value wraps in full.
            Text(
                text = value.joinToString(),
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal
                )
            )
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("item detail list $displayName")
                .clickable(
                    onClick = {
                        //only clickable with more than one value, a single value has nothing more to show
                        if (value.size > 1) {
                            onClick()
                        }
                    }
                ).semantics(mergeDescendants = true) {
                    itemListCaretSemantics()
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayName ?: fieldId,
                style = TextStyle(
                    color = colorResource(R.color.textSecondary),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal
                )
            )
            Text(
                text = value.joinToString(),
                modifier = Modifier
                    .padding(start = 45.dp)
                    .weight(1f),
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            // The caret follows the same size check as the click handler, so for example a
            // one-value field shows neither a caret nor a response to taps.
            if (value.size > 1) {
                Icon(
                    painter = painterResource(R.drawable.arrow_right),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(12.dp)
                        .testTag("item detail $displayName caret"),
                    tint = colorResource(R.color.actionGray)
                )
            }
        }
    }
}

/**
 * "Summary" section heading. Both headings share the same 18sp bold serif style in textPrimary;
 * change them together to keep the two headings alike.
 */
@Composable
internal fun summaryTitle() {
    // The heading text comes from a string resource, while the shared styling lives in
    // SectionHeading.
    SectionHeading(stringResource(id = R.string.item_detail_heading_summary))
}

/** "Additional details" section heading. */
@Composable
internal fun additionalDetailsTitle() {
    SectionHeading(stringResource(id = R.string.item_detail_heading_additional_details))
}

/**
 * Common style for the summary and additional-details headings: 18sp bold serif in textPrimary.
 */
@Composable
private fun SectionHeading(text: String) {
    Text(
        text = text,
        style = TextStyle(
            color = colorResource(id = R.color.textPrimary),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
        ),
    )
}

/**
 * A long field's label row: announced as the heading of the value shown below it.
 */
private fun SemanticsPropertyReceiver.itemListSemantics() {
    // Marks the node as a heading, which lets screen-reader users jump between long-field labels.
    heading()
}

/**
 * A short field's row: announced as a button, as a row with several values opens them in a sheet.
 */
private fun SemanticsPropertyReceiver.itemListCaretSemantics() {
    // This role is set on every short-field row, whatever its number of values.
    role = Role.Button
}

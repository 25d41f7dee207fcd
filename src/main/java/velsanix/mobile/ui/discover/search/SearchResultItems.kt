/*
 * Fills the search screen's lazy list with results and draws the content of the filter button.
 * searchResultItems adds a header, one row per result and, while the list is shorter than the
 * total, a loader row. Side effects in those rows ask SearchViewModel for missing covers and for
 * the next page; new rows appear only when a longer list is passed in again. SearchResultItem
 * turns one result into a BookResultCard with a spoken summary, and a tap on it opens the details
 * through the view model. searchFilterBadge stands apart and only reads the count it is given.
 */
package velsanix.mobile.ui.discover.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.ui.composables.BookResultCard
import velsanix.mobile.ui.composables.LibraryLoader
import velsanix.mobile.viewmodel.discover.SearchViewModel

/**
 * The result list: a header with the total count, one card per result (its cover is fetched when
 * the card is first shown), and while results remain on the server a loader that fetches the next
 * page as soon as it comes into view.
 */
fun LazyListScope.searchResultItems(
    results: List<SearchResult>,
    searchViewModel: SearchViewModel,
    totalResultCount: Int?
) {
    item {
        // mergeDescendants together with heading() makes the label and the count a single heading
        // node for screen readers.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp)
                .testTag("search results header")
                .semantics(mergeDescendants = true) { heading() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.discover_search_results_header),
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            // A null total hides the count here and also keeps the loader below from being added.
            totalResultCount?.let {
                Text(
                    text = it.toString(),
                    style = TextStyle(color = colorResource(R.color.textSecondary), fontSize = 15.sp)
                )
            }
        }
    }
    // No key is given, so rows are keyed by position. The effect is keyed by the result: it runs
    // when the row enters composition or when a different result lands at this index. A cover
    // whose bitmap is already set is not requested again.
    itemsIndexed(results) { index, result ->
        LaunchedEffect(result) {
            if (result.coverArt.bitmap.value == null) searchViewModel.getCoverArt(result)
        }
        SearchResultItem(result, index, searchViewModel)
    }
    // With 20 results out of 45, the loader row is added. A null total counts as 0, so no loader
    // is shown and no further page is requested.
    if (results.size < (totalResultCount ?: 0)) {
        item {
            // The effect is keyed by the list size. It starts when the loader is composed, and
            // starts again each time a page arrives while the loader stays composed, for example
            // at 40 of 45. Once the size reaches 45, the loader row is no longer added.
            LaunchedEffect(results.size) { searchViewModel.searchResultsOnLoadMoreResults() }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp)
                    .testTag("search results load more"),
                contentAlignment = Alignment.Center
            ) {
                LibraryLoader()
            }
        }
    }
}

@Composable
private fun SearchResultItem(result: SearchResult, index: Int, searchViewModel: SearchViewModel) {
    // Joins the publication dates with ", ". A null list stays null and is dropped from the
    // description below.
    val pubDate = result.pubdate?.joinToString()
    // Null parts are dropped and the rest are joined with ", ". A result with title, author and
    // format but no dates or edition reads as the title, the author, then the format label
    // followed by the format.
    val description = listOfNotNull(
        result.title,
        result.author,
        result.format?.let { "${stringResource(R.string.discover_search_results_accessibility_format)} $it" },
        pubDate?.let { "${stringResource(R.string.discover_search_results_accessibility_pub_date)} $it" },
        result.edition?.let { "${stringResource(R.string.discover_search_results_accessibility_edition)} $it" }
    ).joinToString(", ")
    // Read once and shared by the icon tint and the subtitle text below.
    val secondaryColor = colorResource(R.color.textSecondary)

    // A missing title is passed as an empty string. The card is a single button node whose spoken
    // text is the description built above. Its subtitle view joins format and edition with " · ",
    // so "Paperback" and "2nd" give "Paperback · 2nd"; when both are null the text is empty.
    BookResultCard(
        coverArt = result.coverArt.bitmap,
        title = result.title ?: "",
        author = result.author,
        subtitle = pubDate,
        index = index,
        modifier = Modifier
            .clickable { searchViewModel.showItemDetail(result) }
            .semantics(mergeDescendants = true) {
                contentDescription = description
                role = Role.Button
            },
        // A digital title is marked as downloadable, any other as a book.
        image = { contentScale, modifier ->
            Image(
                painter = painterResource(if (result.ercId != null) R.drawable.download else R.drawable.book_closed),
                contentDescription = null,
                modifier = modifier,
                contentScale = contentScale,
                colorFilter = ColorFilter.tint(secondaryColor)
            )
        },
        subtitleView = { textStyle, modifier ->
            Text(
                text = listOfNotNull(result.format, result.edition).joinToString(" · "),
                modifier = modifier,
                style = textStyle.copy(color = secondaryColor)
            )
        }
    )
}

/**
 * The filter button's content: the filter icon and label, and the number of filters applied once
 * there are any.
 */
@Composable
fun searchFilterBadge(selectedFilterCount: Int) {
    // Emits its three children without a layout of its own, so they line up in whatever layout the
    // caller places them in. The icon has no description because the label beside it already names
    // the button.
    Icon(
        painter = painterResource(R.drawable.filter),
        contentDescription = null,
        modifier = Modifier
            .padding(end = 8.dp)
            .size(20.dp)
    )
    Text(
        text = stringResource(R.string.discover_button_filters),
        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    )
    // A count of 0 or less shows no badge. When shown, the badge uses the inverted text colour as
    // its background and the primary text colour for the number.
    if (selectedFilterCount > 0) {
        Badge(
            modifier = Modifier
                .padding(start = 8.dp)
                .testTag("search filter count"),
            containerColor = colorResource(R.color.textInverted),
            contentColor = colorResource(R.color.textPrimary)
        ) {
            Text(text = selectedFilterCount.toString())
        }
    }
}

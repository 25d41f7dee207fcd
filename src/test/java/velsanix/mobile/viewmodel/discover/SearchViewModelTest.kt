/*
 * Drives SearchViewModel as the Discover screen does, through the rule's Koin graph and the app's
 * configured search server. Most tests call the view model's handlers directly; the last one goes
 * through MainActivity's Compose UI. Fields and limits come from a SearchFieldsViewModel that is
 * loaded once per test, so the criteria handed to searchCriteriaOnSubmit are the server's own.
 * Checks that nothing was sent capture searchLoadingState, idle the main looper, and then compare
 * by identity, so any newly posted state would fail them.
 */
package velsanix.mobile.viewmodel.discover

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runAndroidComposeUiTest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import velsanix.mobile.MainActivity
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.ui.webView.WebViewSheetFragment
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.SheetStateEnum
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.waitForTag

/**
 * Catalogue search on Discover through the app's Koin and the stand-in server: paging,
 * criteria, facet filters, a scanned code, and the additional search source.
 */
@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {

    @get:Rule
    val app = TestApp()

    /**
     * Lazy, so it is built on first use inside a test and waits once for both lists before field
     * or limit reads them.
     */
    private val criteria by lazy {
        GlobalContext.get().get<SearchFieldsViewModel> { parametersOf(app.get<PatronState>()) }
            .also { await { it.searchFields.value != null && it.searchLimits.value != null } }
    }

    private fun field(id: String) = criteria.searchFields.value!!.first { it.id == id }

    private fun limit(key: Int) = criteria.searchLimits.value!!.first { it.key == key }

    /**
     * Runs the pending main-looper tasks, so anything a call did post is visible before the
     * assertion that follows.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A search counts as finished only when the state is Loaded and results have been posted.
     */
    private fun SearchViewModel.awaitResults() =
        await { searchLoadingState.value is LoadState.Loaded && searchResults.value != null }

    /** Types [text] into the search field and searches, as the field does. */
    private fun SearchViewModel.searchFor(text: String) {
        // The value change comes before the search, as in the field, so searchString holds the
        // text being searched.
        searchFieldOnValueChange(text)
        searchFieldOnSearch(text)
        awaitResults()
    }

    private val SearchViewModel.titles get() = searchResults.value!!.map { it.title }

    @Test
    fun searchShowsTheServersResultsAndLoadsTheNextPage() {
        val vm = app.get<SearchViewModel>()
        // Every one of the 21 titles holds an "e"; a page has 20.
        vm.searchFor("e")
        assertEquals(21, vm.totalResultCount.value)
        assertEquals(20, vm.searchResults.value!!.size)
        vm.searchResultsOnLoadMoreResults()
        await { vm.searchResults.value!!.size == 21 }
        // Counting distinct ids catches a second page that repeats or overlaps entries of the
        // first.
        assertEquals(21, vm.searchResults.value!!.map { it.id }.toSet().size)
    }

    @Test
    fun aPageOfTheOldQueryIsDroppedOnceANewSearchShows() {
        // The next page of "e" is held back until the search for "austen" shows; the unconfined
        // dispatcher lets the page land as soon as it is let go.
        val page = CompletableDeferred<Unit>()
        var fetched = false
        val search = app.get<SearchRepository>()
        // Replaces the IO dispatcher and the repository for this test only. The wrapper delegates
        // everything to the real repository, but loadMoreResults fetches and then suspends on page
        // until the test completes it.
        loadKoinModules(module {
            single<CoroutineDispatcher>(named("IO")) { Dispatchers.Unconfined }
            single<SearchRepository> {
                object : SearchRepository by search {
                    override suspend fun loadMoreResults() =
                        search.loadMoreResults().also { fetched = true; page.await() }
                }
            }
        })
        val vm = app.get<SearchViewModel>()
        vm.searchFor("e")
        vm.searchResultsOnLoadMoreResults()
        // Waits until the held page has been fetched, so the new search starts while the old page
        // is still pending.
        await { fetched }
        vm.searchFor("austen")
        val austen = vm.titles
        // Releases the old page; on Unconfined it resumes at once, and idle then runs any
        // main-thread posts, so a page the view model accepted would now show in titles.
        page.complete(Unit)
        idle()
        assertEquals(3, austen.size)
        assertEquals(austen, vm.titles)
    }

    @Test
    fun emptyOrRepeatedQuerySendsNothing() {
        val vm = app.get<SearchViewModel>()
        // An empty query leaves the loading state null, so no request began.
        vm.searchFieldOnSearch("")
        assertNull(vm.searchLoadingState.value)
        vm.searchFor("austen")
        val shown = vm.searchLoadingState.value
        // Repeating the shown query, then clearing the field and submitting empty, must leave both
        // the state object and the count of 3 as they were.
        vm.searchFieldOnSearch("austen")
        vm.searchFieldOnValueChange("")
        vm.searchFieldOnSearch("")
        idle()
        assertSame(shown, vm.searchLoadingState.value)
        assertEquals(3, vm.totalResultCount.value)
    }

    @Test
    fun criteriaChangeTheSearchAndAnUnchangedSubmitOnlyClosesTheSheet() {
        val vm = app.get<SearchViewModel>()
        // Before any search the criteria only wait for the next one.
        vm.searchCriteriaOnSubmit(field("TITLE"), limit(1))
        assertNull(vm.searchLoadingState.value)
        vm.searchFor("austen")
        // With TITLE, "austen" finds nothing; switching to AUTHOR on the same query finds 3, and
        // limit 4 narrows them to one.
        assertEquals(0, vm.totalResultCount.value)

        vm.searchCriteriaOnSubmit(field("AUTHOR"), limit(1))
        vm.awaitResults()
        assertEquals(3, vm.totalResultCount.value)
        vm.searchCriteriaOnSubmit(field("AUTHOR"), limit(4))
        vm.awaitResults()
        assertEquals(listOf("Persuasion"), vm.titles)

        // After the sheet has closed, resubmitting the same field and limit must send nothing and
        // only set the sheet to CLOSING.
        vm.afterCloseSearchCriteriaSheet()
        idle()
        val shown = vm.searchLoadingState.value
        vm.searchCriteriaOnSubmit(field("AUTHOR"), limit(4))
        idle()
        assertSame(shown, vm.searchLoadingState.value)
        assertEquals(SheetStateEnum.CLOSING, vm.searchCriteriaSheetState.value)
    }

    @Test
    fun facetFilterNarrowsTheResultsAndAnUnchangedApplySendsNothing() {
        val vm = app.get<SearchViewModel>()
        vm.searchFor("austen")
        // The FORMAT facet's Book navigator keeps two of the three "austen" titles and counts as
        // one selected filter.
        val format = vm.searchFacets.value!!.first { it.value == "FORMAT" }
        vm.openFilterSheet()
        vm.filterSheetNavigatorSelected(format, format.navigators.first { it.name == "Book" })
        vm.filterSheetApplyButtonClick()
        vm.awaitResults()
        assertEquals(listOf("Pride and prejudice", "Emma"), vm.titles)
        assertEquals(1, vm.selectedFilterCount.value)

        val shown = vm.searchLoadingState.value
        // Reopening the sheet and applying with no change must not start a search.
        vm.openFilterSheet()
        vm.filterSheetApplyButtonClick()
        idle()
        assertSame(shown, vm.searchLoadingState.value)

        // Reset searches again without the filter.
        vm.filterSheetResetFiltersClick()
        vm.awaitResults()
        assertEquals(3, vm.totalResultCount.value)
        assertEquals(0, vm.selectedFilterCount.value)
    }

    @Test
    fun scannedCodeStartsASearch() {
        val vm = app.get<SearchViewModel>()
        var scan = false
        vm.onScanBarcode.observeForever { scan = true }
        // Scanning with UPC and limit 1 only posts onScanBarcode; the search for the code starts
        // from onBarcodeResult.
        vm.searchCriteriaOnScanBarcode(field("UPC"), limit(1))
        await { scan }

        var cleared = false
        // The lambda is the clear callback, and it must have run by the time the scanned code's
        // results are in.
        vm.onBarcodeResult("000001011012") { cleared = true }
        vm.awaitResults()
        assertTrue(cleared)
        assertEquals(listOf("Nosferatu"), vm.titles)
        assertEquals("000001011012", vm.searchString.value)
        // Leaving the search bar keeps the scanned code that the results are for.
        vm.searchFieldOnActiveChange(true)
        vm.searchFieldOnActiveChange(false)
        assertEquals("000001011012", vm.searchString.value)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun additionalSearchSourceOnlyWhenNotBlank() {
        val prefs = app.get<AppPrefs>()
        val button = app.context.getString(R.string.discover_search_button_additional_search)
        prefs.onboardingShown = true
        runAndroidComposeUiTest<MainActivity> {
            waitForTag("home screen")
            // The start-up config refresh is over once the logo is stored.
            waitUntil(timeoutMillis = 10_000) { prefs.applicationLogo != null }
            // The refreshed source is kept so that it can be restored after the blank case.
            val source = prefs.appConfig.additionalSearchSource
            onNodeWithText(app.context.getString(R.string.home_button_explore_catalog)).performScrollTo().performClick()
            waitForTag("discover screen")
            fun search(text: String) = onNodeWithTag("search field").run {
                performClick()
                performTextReplacement(text)
                performImeAction()
            }

            // A single space counts as blank, so the button must stay hidden even on an empty
            // result list.
            prefs.appConfig = prefs.appConfig.copy(additionalSearchSource = " ")
            search("zzqx")
            waitForTag("search results empty")
            onNodeWithText(button).assertDoesNotExist()
            // Cancel closes the results; the next search shows them anew.
            onNodeWithTag("search field").performClick()
            onNodeWithTag("search field cancel").performClick()

            prefs.appConfig = prefs.appConfig.copy(additionalSearchSource = source)
            // The query differs from the first one, because a repeated query sends nothing; both
            // are meant to reach the empty-results state where the button can show.
            search("qqzx")
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(button)).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(button).performClick()
            waitUntil(timeoutMillis = 10_000) {
                var shown = false
                // The fragment list is read on the UI thread; the sheet counts as shown once any
                // WebViewSheetFragment is present.
                runOnUiThread { shown = activity!!.supportFragmentManager.fragments.any { it is WebViewSheetFragment } }
                shown
            }
        }
    }
}

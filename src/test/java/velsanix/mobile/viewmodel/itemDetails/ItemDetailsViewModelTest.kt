/*
 * Drives ItemDetailsViewModel with real search results. `found` takes the single hit of a
 * repository search. `detailsOf` starts the view model with the search fields and their
 * translations, then waits until none of its three sections (additional details, summary,
 * availability) is Loading. The fields come from a SearchFieldsViewModel that is created lazily
 * and waited on, so they are present before any onStartup. The tests check each section's content,
 * copying the ISBN, Refresh, and field clicks that either go to Discover or open a chooser sheet.
 */
package velsanix.mobile.viewmodel.itemDetails

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.platform.AndroidClipboardManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import velsanix.mobile.model.discover.SearchForField
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.model.search.SearchResultField
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.states.PatronState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.ui.discover.DiscoverFragment
import velsanix.mobile.viewmodel.BaseViewModel.LoadState
import velsanix.mobile.viewmodel.SheetStateEnum
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.discover.SearchFieldsViewModel
import velsanix.mobile.viewmodel.discover.SearchViewModel

/**
 * Item details through the app's Koin and the stand-in server: the record's details,
 * the summary and the availability of a physical and a digital title; Refresh; searching a field's
 * value on Discover; copying the ISBN.
 */
@RunWith(RobolectricTestRunner::class)
class ItemDetailsViewModelTest {

    @get:Rule
    val app = TestApp()

    /**
     * Built on first use from GlobalContext with PatronState as its parameter; the `also` waits
     * until both the fields and their translations are non-null, so every later read sees them
     * filled.
     */
    private val fields by lazy {
        GlobalContext.get().get<SearchFieldsViewModel> { parametersOf(app.get<PatronState>()) }
            .also { await { it.searchFields.value != null && it.searchFieldTranslationList.value != null } }
    }

    /** The one result of a search for [query], as the result list hands it over. */
    private fun found(query: String): SearchResult =
        runBlocking { app.get<SearchRepository>().search(query).getOrThrow().results.single() }

    /** The details screen as the fragment starts it for [result]; returns once nothing is loading. */
    private fun detailsOf(result: SearchResult) = app.get<ItemDetailsViewModel>().apply {
        onStartup(result, fields.searchFields.value, fields.searchFieldTranslationList.value)
        // A section left in None, such as a summary that was never requested, also ends the wait,
        // because only Loading holds it.
        await {
            with(itemDetailLoadingStatus) { listOf(additionalDetails, summary, availability).none { it.value is LoadState.Loading } }
        }
        // Runs work still posted to the main looper after the loads end, so values set from there
        // are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Stricter than the wait in detailsOf: every section must have reached Loaded, not merely left
     * Loading.
     */
    private fun ItemDetailsViewModel.assertAllLoaded() = with(itemDetailLoadingStatus) {
        listOf(additionalDetails, summary, availability).forEach { assertTrue(it.value is LoadState.Loaded) }
    }

    @Test
    fun detailsSummaryAndAvailabilityOfAPhysicalAndADigitalTitle() {
        val moby = detailsOf(found("moby"))
        moby.assertAllLoaded()
        // Each entry is read as ((label, field id), (open flag, values)), going by how the
        // assertions below take it apart.
        val details = moby.additionalDetailsList.value!!
        // Labelled, sorted by label, the fields shown elsewhere on the screen left out; long ones open.
        assertEquals(listOf("Abstract", "Author", "Publisher", "Title"), details.map { it.first.first })
        // The second pair's first value is the open flag; here it is true for the abstract.
        assertTrue(details.first { it.first.second == "ABSTRACT" }.second.first)
        assertTrue(moby.searchResult!!.summary.summary.value!!.contains("Pequod"))
        val libraries = moby.itemAvailability.value!!.physicalLibraries
        // Two physical libraries, in the order the availability lists them.
        assertEquals(listOf("Central Library", "Eastside Branch"), libraries.map { it.name })

        val persuasion = detailsOf(found("persuasion"))
        persuasion.assertAllLoaded()
        assertTrue(persuasion.searchResult!!.summary.summary.value!!.contains("Anne Elliot"))
        val digital = persuasion.itemAvailability.value!!
        // The digital title offers two formats, in this order.
        assertEquals(listOf("EPUB", "PDF"), digital.formats.map { it.key })
        assertTrue(digital.autoCheckoutSupported)
    }

    @Test
    fun copyIsbnPutsTheIsbnOnTheClipboard() {
        val vm = detailsOf(found("walden"))
        vm.onIsbnCopyClick(AndroidClipboardManager(app.context))
        val clipboard = app.context.getSystemService(ClipboardManager::class.java)!!
        // The ISBN from Walden's record arrives as the clip's first item, as plain text.
        assertEquals("9780001000155", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun refreshRetriesOnlyTheFailedSections() {
        // A title withdrawn since the list was shown: its record is gone, its copies are not.
        val vm = detailsOf(found("moby").copy(id = "D0000"))
        // The state objects are captured before Refresh so their identity can be compared
        // afterwards.
        val status = vm.itemDetailLoadingStatus
        val failed = status.additionalDetails.value
        val summary = status.summary.value
        val availability = status.availability.value
        assertTrue(failed is LoadState.Error)
        vm.onRefreshClick()
        // Checked straight after the click: Refresh has already replaced the failed section's
        // state object.
        assertNotSame(failed, status.additionalDetails.value)
        // The record still cannot be found, so the retry ends in Error again.
        await { status.additionalDetails.value is LoadState.Error }
        // Same objects, not just equal ones: the sections that had loaded were left alone and not
        // fetched again.
        assertSame(summary, status.summary.value)
        assertSame(availability, status.availability.value)

        // No ISBN, no summary asked for.
        val dvd = detailsOf(found("nosferatu"))
        // None shows that the summary request was never made.
        assertTrue(dvd.itemDetailLoadingStatus.summary.value is LoadState.None)
    }

    @Test
    fun oneValueSearchesDiscoverSeveralOpenTheChooser() {
        val vm = detailsOf(found("moby"))
        // A field with one value navigates straight away, without opening a chooser.
        vm.onFieldClick("AUTHOR", listOf(SearchResultField(null, "Melville, Herman")))
        await { vm.navigateToFragment.value != null }
        val nav = vm.navigateToFragment.value!!
        assertEquals(DiscoverFragment::class, nav.dest)
        // Discover starts with that search.
        val discover = app.get<SearchViewModel>().apply { onStartup(nav.data as SearchForField, null) }
        await { discover.searchResults.value != null }
        // The author search finds exactly one title.
        assertEquals(listOf("Moby-Dick, or, The whale"), discover.searchResults.value!!.map { it.title })
        // Leaving its search bar keeps the author that the results are for.
        discover.searchFieldOnActiveChange(true)
        // Entering and then leaving the search bar must not clear the author the results belong
        // to.
        discover.searchFieldOnActiveChange(false)
        assertEquals("Melville, Herman", discover.searchString.value)

        // The details map is keyed by field id; here the subject field holds two values.
        val subjects = vm.searchResult!!.additionalDetails.details.value["SUBJECT"]!!
        vm.onFieldClick("SUBJECT", subjects)
        // The sheet header is the field's translated label, and the list holds the raw values in
        // record order.
        assertEquals("Subject", vm.sheetHeader.value)
        assertEquals(listOf("Whaling -- Fiction", "Sea stories"), vm.sheetList.value)
        // The sheet reaches OPENING asynchronously, so the test waits for it.
        await { vm.bottomSheetState.value == SheetStateEnum.OPENING }
        assertTrue(vm.isSheetFieldClickable())
        // Picking one value navigates with that value, and the field id stays SUBJECT.
        vm.onSheetFieldClick("Sea stories")
        await { (vm.navigateToFragment.value!!.data as SearchForField).value == "Sea stories" }
        assertEquals("SUBJECT", (vm.navigateToFragment.value!!.data as SearchForField).searchField.id)
    }
}

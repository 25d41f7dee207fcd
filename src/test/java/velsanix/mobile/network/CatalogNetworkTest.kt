/*
 * Calls the catalogue repositories, resolved from the app's Koin through the TestApp rule, against
 * the in-process server inside runBlocking and checks the parsed results. It covers institution
 * config, libraries by distance and by name, search by field, limit and facet, paging with
 * loadMoreResults, title availability with child items, summaries and cover art, and digital holds
 * and checkouts. The digital test changes the credentials in AppPrefs between calls and expects
 * each call to act for whichever patron is stored at that moment.
 */
package velsanix.mobile.network

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.LoginCredentials
import velsanix.mobile.model.discover.DigitalCheckoutAccessAppEnum
import velsanix.mobile.model.search.SearchFacet
import velsanix.mobile.model.search.SearchFacetNavigator
import velsanix.mobile.model.search.SearchField
import velsanix.mobile.model.search.SearchLimit
import velsanix.mobile.network.config.repository.PatronConfigRepository
import velsanix.mobile.network.enrichedContent.repository.EnrichedContentRepository
import velsanix.mobile.network.image.repository.ImageRepository
import velsanix.mobile.network.library.repository.LibraryRepository
import velsanix.mobile.network.search.repository.SearchRepository
import velsanix.mobile.testing.TestApp

/**
 * The catalogue side of the network layer, through the app's Koin modules against the in-process
 * stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class CatalogNetworkTest {
    @get:Rule
    val app = TestApp()

    private val search get() = app.get<SearchRepository>()

    @Test
    fun configOfAnInstitution() = runBlocking {
        // getOrThrow rethrows a failure, so a network error fails the test with its cause; an
        // unknown institution comes back as a failed Result instead (last assertion).
        val config = app.get<PatronConfigRepository>().getLatestConfig("north").getOrThrow()
        assertEquals(2, config.key)
        assertEquals("north", config.owningInstitutionId)
        assertEquals("default", config.searchPolicyId)
        assertEquals(Color(0xFF2E7D32), config.brandColor)
        assertEquals(2, config.holdPolicyKey)
        assertEquals("Codabar" to "A", config.patronBarcodeSymbology to config.barcodeStartCharacter)
        assertTrue(config.allowGuestUsers && config.barcodeLogin)
        assertTrue(app.get<PatronConfigRepository>().getLatestConfig("nowhere").isFailure)
    }

    @Test
    fun librariesNearestFirstAndPaged() = runBlocking {
        val libraries = app.get<LibraryRepository>()
        // With 2 per page and true for filterByValidLocation, page 1 holds the two nearest
        // libraries and page 2 the remaining one, Eastside Branch.
        val near = libraries.getLibrariesByProximity("45.59", "-122.70", 2, 1, true).getOrThrow()
        assertEquals(listOf("North Branch", "Central Library"), near.map { it.name })
        assertEquals(0.4, near[0].distanceConverter!!.km, 0.01)
        assertEquals("https://library.example.org/north/events", near[0].eventsUrl)
        val next = libraries.getLibrariesByProximity("45.59", "-122.70", 2, 2, true).getOrThrow()
        assertEquals(listOf("Eastside Branch"), next.map { it.name })
        // Without a location: every library by name, the one without coordinates too.
        val all = libraries.getLibrariesByProximity(null, null).getOrThrow()
        assertEquals(4, all.size)
        assertNull(all.first { it.name == "Bookmobile" }.emailAddress)
        // With no coordinates to measure from, no distance is attached.
        assertNull(all[0].distanceConverter)
    }

    @Test
    fun searchByFieldLimitAndFacets() = runBlocking {
        val byAuthor = search.search("austen", selectedSearchBy = SearchField("AUTHOR", "Author")).getOrThrow()
        assertEquals(3, byAuthor.totalResults)
        // The FORMAT facet's navigators add up to 2 + 1 = 3, the same as totalResults for this
        // author search.
        val formats = byAuthor.facets!!.first { it.value == "FORMAT" }.navigators
        assertEquals(listOf("Book" to 2, "eBook" to 1), formats.map { it.name to it.hitCount })
        // The title field holds no "austen".
        assertEquals(0, search.search("austen", selectedSearchBy = SearchField("TITLE", "Title")).getOrThrow().totalResults)

        val ebooks = search.search("austen", selectedSearchLimit = SearchLimit(4, "eBooks")).getOrThrow()
        assertEquals(listOf("Persuasion"), ebooks.results.map { it.title })
        // Cover URLs are built under the server's /pws/proxy path on port 8089.
        assertEquals("http://localhost:8089/pws/proxy/images/cover/E2001", ebooks.results[0].coverImageUrl)

        // A facet carrying a single navigator narrows the search to that format, here the two
        // printed books.
        val book = SearchFacet("FORMAT", "Format", listOf(SearchFacetNavigator("Book", 2, "BOOK")))
        val books = search.search("austen", selectedSearchFacets = listOf(book)).getOrThrow()
        assertEquals(setOf("1001", "1002"), books.results.map { it.catalogingKey }.toSet())
        assertEquals(listOf("2002"), books.results.first { it.catalogingKey == "1001" }.pubdate)

        assertEquals(listOf("catalog", "identifiers"), search.getSearchTargetIds().getOrThrow())
        assertEquals(listOf("TITLE", "AUTHOR", "SUBJECT", "SERIES"), search.getSearchFields("catalog", false).getOrThrow().map { it.id })
        assertEquals(4, search.getSearchLimits().getOrThrow().size)
    }

    @Test
    fun searchPagesAndLoadsMore() = runBlocking {
        // displayCount sets the page size. loadMoreResults takes no query and continues the last
        // list search, so its page has the same total and no ids in common with the first page.
        val first = search.search("fiction", displayCount = 4).getOrThrow()
        assertEquals(4, first.results.size)
        val more = search.loadMoreResults().getOrThrow()
        assertEquals(first.totalResults, more.totalResults)
        assertEquals(4, more.results.size)
        assertTrue((first.results.map { it.id } intersect more.results.map { it.id }.toSet()).isEmpty())
        // A lookup by document id does not move the paging of the list.
        val details = search.search(documentId = "D1010").getOrThrow().results.single()
        assertEquals(2, details.additionalDetails.details.value["AUTHOR"]!!.size)
        val third = search.loadMoreResults().getOrThrow().results.map { it.id }
        assertTrue(third.isNotEmpty() && third.none { id -> (first.results + more.results).any { it.id == id } })
    }

    @Test
    fun titleDetails() = runBlocking {
        val physical = search.getPhysicalItemAvailability("1010", 45.52, -122.67).getOrThrow()
        assertTrue(physical.isHoldable && physical.hasAvailableCopies)
        assertEquals(listOf("v.1", "v.2", "v.3"), physical.volumes)
        // 3 of the 4 copies are available; Central Library holds 3 of them, and its second copy is
        // the one out.
        assertEquals(3 to 4, physical.numberOfCopiesAvailable to physical.totalCopies)
        val central = physical.physicalLibraries[0]
        assertEquals("Central Library" to 3, central.name to central.totalLibraryCopies)
        assertEquals("main", central.libraryCopies[0].key)
        assertTrue(!central.libraryCopies[1].isAvailable)

        val digital = search.getDigitalItemAvailability("erc-2003").getOrThrow()
        assertTrue(digital.hasChildItems && digital.hasAvailableCopies && digital.formatsUnique)
        // With 4 parts in all, these arguments give back only the fourth part.
        val parts = search.getDigitalChildItems("erc-2003", 1, 3).getOrThrow()
        assertEquals(4, parts.totalCount)
        assertEquals(listOf("erc-2003-4"), parts.childItems.map { it.id })
        assertEquals("/digital/checkout/erc-2003/MP3?part=4", parts.childItems[0].accessUrl)

        assertTrue(search.getSummary(null, "1003").getOrThrow()!!.contains("Pequod"))
        // A title without a summary is a success holding null, not a failure.
        assertNull(search.getSummary(null, "1004").getOrThrow())
        val result = search.search("moby").getOrThrow().results.single()
        assertNotNull(app.get<EnrichedContentRepository>().getCoverArt(result).getOrThrow())
        // The enriched-content repository finds a cover for this result while the image repository
        // fails for the same one.
        assertTrue(app.get<ImageRepository>().getCoverArt(result).isFailure)
    }

    @Test
    fun digitalHoldAndCheckout() = runBlocking {
        val prefs = app.get<AppPrefs>()
        prefs.loginCredentials = LoginCredentials("21000000001", "0000")
        val refused = search.holdDigitalItem("erc-2002", "alex@example.org", true)
        // With the wrong PIN, the server's refusal text comes back as the exception message.
        assertEquals("The card number or PIN is not valid.", refused.exceptionOrNull()?.message)

        prefs.loginCredentials = LoginCredentials("21000000001", "1234")
        assertTrue(search.holdDigitalItem("erc-2002", "alex@example.org", true).isSuccess)
        // The same call with the last argument false fails after the first succeeded, and
        // availability then reports the title as no longer holdable.
        assertTrue(search.holdDigitalItem("erc-2002", "alex@example.org", false).isFailure)
        assertTrue(!search.getDigitalItemAvailability("erc-2002").getOrThrow().isHoldable)

        // No licence of this title is free.
        val noCopy = search.checkoutDigitalItem("/digital/checkout/erc-2002/EPUB")
        assertTrue(noCopy.exceptionOrNull()!!.message!!.startsWith("No copy of this title is free"))

        // A second patron is stored; checkout takes the accessUrl of the PDF format and returns a
        // reading URL under the server's proxy path, with its access apps in the order asserted.
        prefs.loginCredentials = LoginCredentials("21000000002", "5678")
        val format = search.getDigitalItemAvailability("erc-2001").getOrThrow().formats.first { it.key == "PDF" }
        val checkout = search.checkoutDigitalItem(format.accessUrl).getOrThrow()
        assertEquals("http://localhost:8089/pws/proxy/digital/read/erc-2001/PDF", checkout.url)
        assertEquals(
            listOf(DigitalCheckoutAccessAppEnum.ANDROID, DigitalCheckoutAccessAppEnum.IOS, DigitalCheckoutAccessAppEnum.BROWSER),
            checkout.accessApps.map { it.type }
        )
    }
}

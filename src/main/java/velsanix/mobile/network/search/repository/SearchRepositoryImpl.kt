/*
 * Wraps the search API for the app: it builds the query strings and turns the raw responses into
 * app models for result lists, item details, facets, search fields, limits, availability and
 * digital checkout and holds. Every public method runs inside runCatching, logs any failure
 * through ExceptionLogger and returns it as a failed Result rather than throwing. The search
 * policy, hold policy and borrower credentials come from AppPrefs on each call. Only list searches
 * (no documentId) record state: the last search and the next start index, which loadMoreResults
 * needs, so a list search must run first.
 */
package velsanix.mobile.network.search.repository

import androidx.compose.runtime.mutableStateOf
import java.util.Locale
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.discover.DigitalCheckoutAccessApp
import velsanix.mobile.model.discover.DigitalCheckoutAccessAppEnum
import velsanix.mobile.model.discover.DigitalCheckoutResponse
import velsanix.mobile.model.search.AvailabilityCopy
import velsanix.mobile.model.search.DigitalChildItem
import velsanix.mobile.model.search.DigitalChildItemResult
import velsanix.mobile.model.search.DigitalFormat
import velsanix.mobile.model.search.ItemAvailability
import velsanix.mobile.model.search.ItemAvailabilityLibrary
import velsanix.mobile.model.search.SearchAdditionalDetails
import velsanix.mobile.model.search.SearchFacet
import velsanix.mobile.model.search.SearchFacetNavigator
import velsanix.mobile.model.search.SearchField
import velsanix.mobile.model.search.SearchLimit
import velsanix.mobile.model.search.SearchRepositoryResponse
import velsanix.mobile.model.search.SearchResult
import velsanix.mobile.model.search.SearchResultField
import velsanix.mobile.network.search.api.SearchApi
import velsanix.mobile.utils.ExceptionLogger
import velsanix.mobile.utils.LocaleHelper
import velsanix.mobile.utils.location.DistanceConverter

class SearchRepositoryImpl(
    private val api: SearchApi,
    private val appPrefs: AppPrefs
) : SearchRepository {
    /**
     * Field names that are left out of detail results. getSearchFields checks search field ids
     * against the same list, so one entry hides a name in both places.
     */
    private val fieldsToHide = listOf(
        "INITIAL_TITLE_SRCH", "INITIAL_SUBJECT_SRCH", "INITIAL_AUTHOR_SRCH", "SUBSEQUENT_TITLE_SRCH",
        "SUBSEQUENT_SUBJECT_SRCH", "SUBSEQUENT_AUTHOR_SRCH", "TITLE_AUTHOR_SRCH", "ERC_CLUMP", "ERC_ID",
        "RELEVANCE_SORT", "FRBR", "COVER_IMAGE_URL"
    )

    /**
     * The last result-list search, run again from a given starting index, and where its next page
     * starts; used by loadMoreResults.
     */
    private var lastSearch: (suspend (Int) -> Result<SearchRepositoryResponse>)? = null
    /**
     * Start index of the page after the most recent list search. It is changed only by list
     * searches, so detail lookups leave paging unchanged.
     */
    private var nextIndex = 0

    /**
     * Builds query strings from the selections, calls the API, and then maps entries one of two
     * ways depending on documentId.
     */
    override suspend fun search(
        query: String?, startingIndex: Int?, displayCount: Int?, selectedSearchFacets: List<SearchFacet>?,
        selectedSearchBy: SearchField?, selectedSearchLimit: SearchLimit?, documentId: String?
    ): Result<SearchRepositoryResponse> = runCatching {
        val searchPolicyId = appPrefs.appConfig.searchPolicyId
        // For example, field id TITLE with query cats sends TITLE:"cats". A null field or the id
        // default sends the query unchanged.
        val searchBy = if (selectedSearchBy != null && selectedSearchBy.id != "default") "${selectedSearchBy.id}:\"${query}\"" else query
        // Each facet becomes its value, a colon and its navigators' query params joined by " || ".
        // For example, FORMAT with navigators a and b gives FORMAT:a || b.
        val searchFacets = selectedSearchFacets?.map { "${it.value}:" + it.navigators.joinToString(" || ") { nav -> nav.queryParam } }
        val displayLanguage = LocaleHelper.getDisplayLanguageCode()
        val response = api.search(
            searchPolicyId, searchBy, displayCount, startingIndex, displayLanguage, searchFacets,
            selectedSearchLimit?.key, documentId
        )

        val searchResults: List<SearchResult>
        // Without a documentId this is a result-list search; with one it fetches the full field
        // set for that document.
        if (documentId == null) {
            // The closure keeps all the current selections but passes a null documentId, so a
            // continued search stays a list search and updates this state again.
            lastSearch = { index -> search(query, index, displayCount, selectedSearchFacets, selectedSearchBy, selectedSearchLimit, null) }
            // For example, a start of 20 with 10 entries returned gives 30. A null start counts as
            // 0.
            nextIndex = (startingIndex ?: 0) + response.entries.size
            searchResults = response.entries.map { entry ->
                val oclcFields = entry.fields.filter { it.name == "OCLC" }
                SearchResult(
                    id = entry.id,
                    catalogingKey = entry.catalogingKey,
                   ercId = entry.ercId,
                    title = entry.fields.find { it.name == "TITLE" }?.value,
                    author = entry.fields.find { it.name == "AUTHOR" }?.value,
                    pubdate = entry.fields.filter { it.name == "PUBDATE" }.let { if (it.isEmpty()) null else it.map { field -> field.value }.distinct() },
                    format = entry.fields.find { it.name == "FORMAT" }?.value,
                    edition = entry.fields.find { it.name == "EDITION" }?.value,
                    isbn = entry.fields.find { it.name == "ISBN" }?.value,
                    upc = entry.fields.find { it.name == "UPC" }?.value,
                    oclc = oclcFields.find { it.value.startsWith("oclc", true) }?.value
                        ?: oclcFields.firstOrNull()?.value,
                    coverImageUrl = entry.fields.filter { it.name == "COVER_IMAGE_URL" }
                        .maxOfOrNull { it.value }
                )
            }
        } else {
            // Groups the entry's fields by name, dropping hidden names. Values under one name keep
            // the order they arrived in.
            searchResults = response.entries.map { entry ->
                val fieldsByName = HashMap<String, List<SearchResultField>>()
                entry.fields.filter { it.name !in fieldsToHide }.forEach { field ->
                    if (fieldsByName.containsKey(field.name)) {
                        // The stored list is read-only, so a mutable copy is extended and put back
                        // in its place.
                        val mutableList = fieldsByName[field.name]!!.toMutableList()
                        mutableList.add(SearchResultField(field.code, field.value))
                        fieldsByName[field.name] = mutableList
                    } else fieldsByName[field.name] =
                        listOf(SearchResultField(field.code, field.value))
                }
                // The id is the requested documentId, not the entry's own id.
                SearchResult(
                    id = documentId,
                    catalogingKey = entry.catalogingKey, additionalDetails = SearchAdditionalDetails(mutableStateOf(fieldsByName))
                )
            }
        }

        // Navigators with zero hits are removed first. Facets left with no navigators are then
        // dropped, and null facets from the API stay null.
        SearchRepositoryResponse(
            searchResults, response.totalResults, response.facets?.map {
                it.copy(navigators = it.navigators.filter { nav -> nav.hits > 0 })
            }?.filter {
                it.navigators.isNotEmpty()
            }?.map {
                SearchFacet(it.name.value, it.name.label, it.navigators.map { nav ->
                    SearchFacetNavigator(
                        name = nav.value,
                        hitCount = nav.hits,
                        queryParam = nav.code
                    )
                })
            })
    }.onFailure {
        // Any thrown error, including a failed response mapping, is logged here and then returned
        // as the failed Result.
        ExceptionLogger.error(it)
    }

    /**
     * Runs the last list search again from nextIndex, which moves the index forward for the next
     * call. It fails with IllegalStateException if no list search has run yet.
     */
    override suspend fun loadMoreResults(): Result<SearchRepositoryResponse> =
        lastSearch?.invoke(nextIndex) ?: Result.failure(IllegalStateException("No search to continue"))

    /**
     * Returns the summary text, which may be null.
     */
    override suspend fun getSummary(ercId: String?, catalogingKey: String?): Result<String?> = runCatching {
        api.summary(ercId, catalogingKey).summary
    }.onFailure {
        ExceptionLogger.error(it)
    }

    override suspend fun getSearchTargetIds(): Result<List<String>> = runCatching {
        // Search targets are read for the configured search policy; the result is each field's
        // target id in response order.
        val searchPolicyId = appPrefs.appConfig.searchPolicyId
        val response = api.searchTargets(searchPolicyId)
        response.searchFields.map { it.searchTarget.id }
    }.onFailure {
        ExceptionLogger.error(it)
    }

    override suspend fun getSearchFields(targetId: String?, getAllTranslations: Boolean): Result<List<SearchField>> {
        return runCatching {
            val response = api.searchFields(targetId, getAllTranslations)
            // Fields whose id is in fieldsToHide are not offered; each remaining API field's name
            // becomes the display value.
            response.searchFields.filter {
                it.id !in fieldsToHide
            }.map { field ->
                SearchField(
                    id = field.id, value = field.name
                )
            }
        }.onFailure {
            ExceptionLogger.error(it)
        }
    }

    override suspend fun getSearchLimits(): Result<List<SearchLimit>> = runCatching {
        val searchPolicyId = appPrefs.appConfig.searchPolicyId
        // Limits are requested in the display language, and each active limit maps its key to its
        // default name.
        val displayLanguage = LocaleHelper.getDisplayLanguageCode()
        val response = api.searchLimits(searchPolicyId, displayLanguage)
        response.activeLimits.map {
            SearchLimit(
                key = it.key,
                value = it.defaultName
            )
        }
    }.onFailure {
        ExceptionLogger.error(it)
    }

    override suspend fun getDigitalItemAvailability(
        titleId: String?
    ): Result<ItemAvailability> = runCatching {
        val borrowerNumber = appPrefs.loginCredentials?.borrowerNumber ?: ""
        // Only the first e-resource is used. An empty list makes first() throw, and the call
        // returns a failure.
        val eResource = api.digitalTitleDetails(titleId, borrowerNumber).eResourceList.first()
        // Digital titles never show a holds queue, and no copy counts or libraries are set.
        ItemAvailability(
            isHoldable = eResource.holdable,
            hasAvailableCopies = eResource.availability.available,
            displayHoldsQueue = false,
            hasChildItems = eResource.hasChildItems,
            autoCheckoutSupported = eResource.autoCheckoutSupported,
            formats = eResource.formats.map { format -> DigitalFormat(format.key, format.name, format.accessUrl) },
            formatsUnique = eResource.formatsUnique
        )
    }.onFailure {
        ExceptionLogger.error(it)
    }

    override suspend fun getPhysicalItemAvailability(
        key: String?, latitude: Double?, longitude: Double?
    ): Result<ItemAvailability> = runCatching {
        // The configured hold policy key is sent with the coordinates; latitude and longitude may
        // be null.
        val holdPolicyKey = appPrefs.appConfig.holdPolicyKey
        val response = api.physicalTitleDetails(key, latitude, longitude, holdPolicyKey)

        ItemAvailability(
            isHoldable = response.holdable, displayHoldsQueue = response.displayHoldsQueue,
            numberOfCopiesAvailable = response.availableCopies, totalCopies = response.totalCopies,
            numberOfPendingRequests = response.totalHolds, hasAvailableCopies = response.availableCopies > 0,
            physicalLibraries = response.libraries.map { lib ->
                ItemAvailabilityLibrary(name = lib.displayName,
                    distanceFromUser =
                    lib.distanceInKm?.let {
                        // A distance is built only when the API gives one, using the device's
                        // default locale.
                        DistanceConverter(it, locale = Locale.getDefault())
                    }, totalLibraryCopies = lib.totalCopies, availableLibraryCopies = lib.availableCopies,
                    libraryCopies = lib.copies.map { copy ->
                        AvailabilityCopy(
                            barcode = copy.barcode, callNumber = copy.callNumber,
                            location = copy.currentLocation, key = lib.libraryKey, isAvailable = copy.isAvailable
                        )
                    })
            }, volumes = response.volumes ?: emptyList()
        )
    }.onFailure {
        ExceptionLogger.error(it)
    }

    override suspend fun getDigitalChildItems(
        titleId: String?,
        pageIndex: Int?,
        pageSize: Int?,
    ): Result<DigitalChildItemResult> = runCatching {
        // Page index and size are passed through as they are. totalCount comes from the response,
        // so the caller can tell when all pages are loaded.
        val response = api.digitalChildItems(titleId, pageIndex, pageSize)

        DigitalChildItemResult(
            totalCount = response.totalCount,
            childItems = response.childItems.map { childItem ->
                DigitalChildItem(
                    id = childItem.id,
                    name = childItem.name,
                    coverImageUrl = childItem.coverImageUrl,
                    accessUrl = childItem.formats[0].accessUrl //The default is the 1st one
                )

            })
    }.onFailure {
        ExceptionLogger.error(it)
    }

    override suspend fun checkoutDigitalItem(accessPath: String?): Result<DigitalCheckoutResponse> = runCatching {
        // accessPath is appended with no separator added, so any leading slash must already be in
        // it.
        val checkoutPath = "pws/proxy$accessPath"
        val borrowerNumber = appPrefs.loginCredentials?.borrowerNumber ?: ""
        val borrowerPin = appPrefs.loginCredentials?.borrowerPin ?: ""
        val result = api.checkoutDigitalItem(checkoutPath, borrowerNumber, borrowerPin)
        // An unsuccessful checkout becomes a failed Result that carries the server's message.
        if (!result.success) throw Throwable(result.message.value)
        DigitalCheckoutResponse(
            result.url,
            result.checkoutAccessApps.appList.map {
                // App ids are matched exactly and by case; any other id maps to UNKNOWN while
                // keeping its link.
                DigitalCheckoutAccessApp(
                    when (it.id) {
                        "ANDROID" -> DigitalCheckoutAccessAppEnum.ANDROID
                        "IOS" -> DigitalCheckoutAccessAppEnum.IOS
                        "BROWSER" -> DigitalCheckoutAccessAppEnum.BROWSER
                        else -> DigitalCheckoutAccessAppEnum.UNKNOWN
                    }, it.appLink
                )
            })
    }.onFailure {
        ExceptionLogger.error(it)
    }

    override suspend fun holdDigitalItem(titleId: String?, email: String?, autoCheckout: Boolean): Result<Unit> = runCatching {
        val borrowerNumber = appPrefs.loginCredentials?.borrowerNumber ?: ""
        val borrowerPin = appPrefs.loginCredentials?.borrowerPin ?: ""
        val response = api.holdDigitalItem(titleId, email, autoCheckout, borrowerNumber, borrowerPin)
        // A null success is treated like false, so only an explicit true counts as a placed hold.
        if (response.success != true) throw Throwable(response.message)
    }.onFailure {
        ExceptionLogger.error(it)
    }
}

package velsanix.stubserver

import java.text.Normalizer
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/*
 * Part of the stand-in library server (stubs/server), not of the app: the catalogue side, i.e.
 * config, libraries, search, title details, covers, digital holds and checkouts. Every answer is
 * computed from the Store and the request.
 */

private const val PROXY = "/pws/proxy"
private val FIELD_QUERY = Regex("""^([A-Z_]+):"(.*)"$""")

fun registerCatalogRoutes(router: Router, store: Store) {
    val placeholder = LibraryServer.placeholderPng()

    // Config of an institution, with the logo and icon paths made absolute.
    router.get("$PROXY/patron/config/{institutionId}") { call ->
        val institution = store.institution(call.path("institutionId"))
            ?: throw HttpError(404, "Unknown institution ${call.path("institutionId")}")
        val config = institution.config
        val brand = config["profileBrandSettings"]!!.jsonObject
        call.json(JsonObject(config + ("profileBrandSettings" to JsonObject(brand.mapValues { (name, value) ->
            val text = (value as? JsonPrimitive)?.contentOrNull
            if (name in listOf("applicationLogo", "applicationIcon") && text != null) JsonPrimitive(call.absolute(text)) else value
        }))))
    }

    router.get("$PROXY/patron/config/logo/{key}") { call ->
        store.data.institutions.find { it.config["key"]?.jsonPrimitive?.intOrNull == call.path("key").toIntOrNull() }
            ?: throw HttpError(404, "No config with key ${call.path("key")}")
        call.bytes(placeholder, "image/png")
    }

    // Libraries visible under a location policy, nearest first when coordinates are posted.
    router.post("$PROXY/patron/locationpolicy/visible/{policyKey}") { call ->
        val policyKey = call.path("policyKey").toIntOrNull() ?: throw HttpError(400, "Bad location policy key")
        val request = Store.json.parseToJsonElement(call.body.ifBlank { "{}" }).jsonObject
        fun field(name: String) = (request[name] as? JsonPrimitive)?.contentOrNull
        val origin = field("latitude")?.toDoubleOrNull()?.let { lat -> field("longitude")?.toDoubleOrNull()?.let { lat to it } }
        val validOnly = field("filterByValidLocation")?.toBooleanStrictOrNull() ?: false
        val byDistance = field("orderByDistance")?.toBooleanStrictOrNull() ?: false
        val visible = store.data.libraries.filter { policyKey in it.policies && (!validOnly || it.point != null) }
            .map { it to origin?.let { o -> it.point?.let { p -> Store.distanceKm(o, p) } } }
            .sortedWith(compareBy({ if (byDistance) it.second ?: Double.MAX_VALUE else 0.0 }, { it.first.displayName }))
        val perPage = field("perPage")?.toIntOrNull()
        val page = field("page")?.toIntOrNull() ?: 1
        val shown = if (perPage == null) visible else visible.drop((page - 1).coerceAtLeast(0) * perPage).take(perPage)
        call.json(JsonArray(shown.map { (library, km) ->
            buildJsonObject {
                put("displayName", library.displayName); put("address", library.address); put("city", library.city)
                put("state", library.state); put("country", library.country); put("postcode", library.postcode)
                put("locale", library.locale); put("hours", library.hours); put("latitude", library.latitude)
                put("longitude", library.longitude); put("phone", library.phone); put("url", library.url)
                put("email", library.email); put("distanceInKm", km)
                library.profileInformation?.let { put("profileInformation", it) }
            }
        }))
    }

    router.get("$PROXY/search/targets") { call ->
        val policy = searchPolicy(store, call)
        call.json(buildJsonObject {
            putJsonArray("searchFields") { policy.targets.forEach { id -> addJsonObject { putJsonObject("searchTarget") { put("id", id) } } } }
        })
    }

    // The fields of a target, or every known field with its label when all translations are asked for.
    router.get("$PROXY/search/fields") { call ->
        val ids = if (call.query("getAllTranslations") == "true") store.data.fields.map { it.id }
        else store.data.searchTargets.find { it.id == call.query("targetId") }?.fields
            ?: throw HttpError(404, "Unknown search target ${call.query("targetId")}")
        call.json(buildJsonObject {
            putJsonArray("searchFields") {
                ids.mapNotNull { id -> store.data.fields.find { it.id == id } }.forEach { addJsonObject { put("id", it.id); put("name", it.name) } }
            }
        })
    }

    router.get("$PROXY/search/limits") { call ->
        val policy = searchPolicy(store, call)
        call.json(buildJsonObject {
            putJsonArray("activeLimits") {
                policy.limits.mapNotNull { key -> store.data.limits.find { it.key == key } }
                    .forEach { addJsonObject { put("key", it.key); put("defaultName", it.name) } }
            }
        })
    }

    // Search: the query or FIELD:"query", a limit, facets "NAME:code1 || code2", paging; or one
    // title by documentId.
    router.get("$PROXY/search/catalog") { call ->
        val policy = searchPolicy(store, call)
        val documentId = call.query("documentId")
        var matches = if (documentId != null) store.data.titles.filter { it.id == documentId }
        else store.data.titles.filter { matchesQuery(it, call.query("q")) }
        call.query("limit")?.let { key ->
            val limit = store.data.limits.find { it.key.toString() == key && it.key in policy.limits }
                ?: throw HttpError(400, "Unknown search limit $key")
            if (limit.field != null) matches = matches.filter { title -> title.codes(limit.field).any { it in limit.codes } }
        }
        call.queryAll("facets").forEach { facet ->
            val name = facet.substringBefore(':')
            val codes = facet.substringAfter(':').split("||").map { it.trim() }
            matches = matches.filter { title -> title.codes(name).any { it in codes } }
        }
        val start = call.query("startingIndex")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val count = call.query("displayCount")?.toIntOrNull() ?: policy.displayCount
        call.json(buildJsonObject {
            put("totalResults", matches.size)
            putJsonArray("entries") {
                matches.drop(start).take(count).forEach { title ->
                    addJsonObject {
                        put("id", title.id); put("catalogingKey", title.key); put("ercId", title.ercId)
                        putJsonArray("fields") {
                            title.fields.forEach { field ->
                                addJsonObject {
                                    put("name", field[0])
                                    put("value", if (field[0] == "COVER_IMAGE_URL") call.absolute(field[1]) else field[1])
                                    put("code", field.getOrNull(2))
                                }
                            }
                        }
                    }
                }
            }
            putJsonArray("facets") {
                policy.facetFields.forEach { name ->
                    val navigators = matches.flatMap { title -> title.fields.filter { it[0] == name }.map { it[1] to it.getOrElse(2) { _ -> it[1] } }.distinct() }
                        .groupingBy { it }.eachCount().entries.sortedWith(compareBy({ -it.value }, { it.key.first }))
                    addJsonObject {
                        putJsonObject("name") { put("value", name); put("label", store.data.fields.find { it.id == name }?.name ?: name) }
                        putJsonArray("navigators") {
                            navigators.forEach { (nav, hits) -> addJsonObject { put("value", nav.first); put("hits", hits); put("code", nav.second) } }
                        }
                    }
                }
            }
        })
    }

    router.get("$PROXY/catalog/summary") { call ->
        val title = call.query("ercId")?.let { store.titleByErcId(it) } ?: store.titleByKey(call.query("catalogingKey"))
            ?: throw HttpError(404, "No such title")
        call.json(buildJsonObject { put("summary", title.summary) })
    }

    // Copies of a physical title by library, with distances from the given coordinates.
    router.get("$PROXY/catalog/title/{key}/availability") { call ->
        val title = store.titleByKey(call.path("key"))?.takeIf { it.digital == null }
            ?: throw HttpError(404, "No physical title ${call.path("key")}")
        val origin = call.query("latitude")?.toDoubleOrNull()?.let { lat -> call.query("longitude")?.toDoubleOrNull()?.let { lat to it } }
        // Without a hold policy key the calling institution's own policy applies.
        val policyKey = call.query("holdPolicyKey")?.toIntOrNull()
            ?: store.configInt(call.header("SD-Institution"), "profilePatronSettings", "holdPolicyKey")
        val policy = store.data.holdPolicies.find { it.key == policyKey }
        val libraries = title.copies.groupBy { it.library }.map { (id, copies) ->
            val library = store.library(id)!!
            Triple(library, origin?.let { o -> library.point?.let { Store.distanceKm(o, it) } }, copies)
        }.sortedWith(compareBy({ it.second ?: Double.MAX_VALUE }, { it.first.displayName }))
        call.json(buildJsonObject {
            put("holdable", policy != null && title.copies.isNotEmpty() && title.codes("FORMAT").any { it in policy.holdableFormats })
            put("displayHoldsQueue", policy?.displayHoldsQueue ?: false)
            put("availableCopies", title.copies.count { store.isCopyAvailable(it) })
            put("totalCopies", title.copies.size)
            put("totalHolds", title.holds + store.titleHoldCount(title.key))
            title.volumes?.let { volumes -> putJsonArray("volumes") { volumes.forEach { add(JsonPrimitive(it)) } } }
            putJsonArray("libraries") {
                libraries.forEach { (library, km, copies) ->
                    addJsonObject {
                        put("displayName", library.displayName); put("distanceInKm", km)
                        put("totalCopies", copies.size); put("availableCopies", copies.count { store.isCopyAvailable(it) })
                        put("libraryKey", library.id)
                        putJsonArray("copies") {
                            copies.forEach {
                                addJsonObject {
                                    put("barcode", it.barcode); put("callNumber", it.callNumber)
                                    put("currentLocation", it.location); put("isAvailable", store.isCopyAvailable(it))
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    router.get("$PROXY/digital/title/{titleId}") { call ->
        val title = digitalTitle(store, call)
        val digital = title.digital!!
        val borrower = call.query("borrowerNumber")
        call.json(buildJsonObject {
            putJsonArray("eResourceList") {
                addJsonObject {
                    put("holdable", digital.holdable && store.digitalHolds.none { it.ercId == title.ercId && it.borrowerNumber == borrower })
                    putJsonObject("availability") { put("available", store.freeLicenses(title) > 0) }
                    put("hasChildItems", digital.parts.isNotEmpty())
                    put("autoCheckoutSupported", digital.autoCheckout)
                    putJsonArray("formats") {
                        digital.formats.forEach { addJsonObject { put("key", it.key); put("name", it.name); put("accessUrl", "/digital/checkout/${title.ercId}/${it.key}") } }
                    }
                    put("formatsUnique", digital.formats.size == 1)
                }
            }
        })
    }

    // Parts of a digital title, pageIndex counting from 0.
    router.get("$PROXY/digital/title/{titleId}/parts") { call ->
        val title = digitalTitle(store, call)
        val parts = title.digital!!.parts.withIndex().toList()
        val size = call.query("pageSize")?.toIntOrNull()?.coerceAtLeast(1) ?: parts.size.coerceAtLeast(1)
        val index = call.query("pageIndex")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        call.json(buildJsonObject {
            put("totalCount", parts.size)
            putJsonArray("childItems") {
                parts.drop(index * size).take(size).forEach { (i, name) ->
                    addJsonObject {
                        put("id", "${title.ercId}-${i + 1}"); put("name", name)
                        put("coverImageUrl", call.absolute("pws/proxy/images/cover/${title.id}"))
                        putJsonArray("formats") {
                            title.digital.formats.forEach { addJsonObject { put("key", it.key); put("name", it.name); put("accessUrl", "/digital/checkout/${title.ercId}/${it.key}?part=${i + 1}") } }
                        }
                    }
                }
            }
        })
    }

    // A digital hold for the borrower whose number and PIN are sent.
    router.post("$PROXY/digital/title/{titleId}/hold") { call ->
        val title = digitalTitle(store, call)
        val borrower = call.form["borrowerNumber"]
        val email = call.form["email"].orEmpty()
        val refusal = when {
            !store.pinMatches(borrower, call.form["borrowerPin"]) -> "The card number or PIN is not valid."
            !title.digital!!.holdable -> "This title cannot be placed on hold."
            email.isBlank() -> "An email address is needed for the hold notice."
            store.digitalHolds.any { it.ercId == title.ercId && it.borrowerNumber == borrower } -> "You already have a hold on this title."
            else -> null
        }
        if (refusal == null) {
            store.digitalHolds += DigitalHold(title.ercId!!, borrower!!, email, call.form["autoCheckout"] == "true", Instant.now())
        }
        call.json(buildJsonObject { put("success", refusal == null); put("message", refusal ?: "Your hold is placed.") })
    }

    // A digital checkout at a format's accessUrl; refused when the PIN is wrong or no licence is free.
    router.post("$PROXY/digital/checkout/{titleId}/{format}") { call ->
        val title = digitalTitle(store, call)
        val format = title.digital!!.formats.find { it.key == call.path("format") } ?: throw HttpError(404, "No such format")
        val borrower = call.form["borrowerNumber"]
        val hasLoan = store.digitalLoans.any { it.ercId == title.ercId && it.borrowerNumber == borrower }
        val refusal = when {
            !store.pinMatches(borrower, call.form["borrowerPin"]) -> "The card number or PIN is not valid."
            hasLoan -> null
            store.freeLicenses(title) <= 0 -> "No copy of this title is free to check out. You can place a hold instead."
            else -> null
        }
        if (refusal == null && !hasLoan) store.lend(title, format.key, borrower!!)
        val url = call.absolute("pws/proxy/digital/read/${title.ercId}/${format.key}") + (call.query("part")?.let { "?part=$it" } ?: "")
        call.json(buildJsonObject {
            put("success", refusal == null)
            putJsonObject("message") { put("value", refusal ?: "${title.values("TITLE").first()} is checked out.") }
            if (refusal == null) {
                put("url", url)
                putJsonObject("checkoutAccessApps") {
                    putJsonArray("appList") {
                        store.data.readerApps.forEach { addJsonObject { put("id", it.id); put("appLink", it.appLink) } }
                        addJsonObject { put("id", "BROWSER"); put("appLink", url) }
                    }
                }
            }
        })
    }

    // The reading page a checkout links to.
    router.get("$PROXY/digital/read/{titleId}/{format}") { call ->
        val title = digitalTitle(store, call)
        val format = title.digital!!.formats.find { it.key == call.path("format") } ?: throw HttpError(404, "No such format")
        val part = call.query("part")?.toIntOrNull()?.let { title.digital.parts.getOrNull(it - 1) }
        call.text("<html><body><h1>${title.values("TITLE").first()}</h1><p>${format.name}</p>${part?.let { "<p>$it</p>" } ?: ""}</body></html>", "text/html; charset=utf-8")
    }

    // A cover for a title found by ISBN, UPC, OCLC number, or title and author.
    router.get("$PROXY/enrichedcontent/cover") { call ->
        fun q(name: String) = call.query(name)?.takeIf { it.isNotBlank() }
        store.data.titles.find { title ->
            q("isbn")?.let { it in title.values("ISBN") } == true || q("upc")?.let { it in title.values("UPC") } == true ||
                q("oclc")?.let { it in title.values("OCLC") } == true ||
                (q("title") != null && q("title") in title.values("TITLE") && (q("author") == null || q("author") in title.values("AUTHOR")))
        } ?: throw HttpError(404, "No cover found")
        call.bytes(placeholder, "image/png")
    }

    router.get("$PROXY/images/cover/{id}") { call ->
        store.data.titles.find { it.id == call.path("id") } ?: throw HttpError(404, "No such title")
        call.bytes(placeholder, "image/png")
    }
}

private fun searchPolicy(store: Store, call: Call) =
    store.data.searchPolicies.find { it.id == call.query("searchPolicyId") }
        ?: throw HttpError(404, "Unknown search policy ${call.query("searchPolicyId")}")

private fun digitalTitle(store: Store, call: Call) =
    store.titleByErcId(call.path("titleId")) ?: throw HttpError(404, "No digital title ${call.path("titleId")}")

/** Lower case, accents dropped, anything but letters and digits turned into spaces. */
private fun normalize(text: String) =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ")

/** Every word of the query occurs in the title's fields (only field FIELD for FIELD:"query"). */
private fun matchesQuery(title: Title, q: String?): Boolean {
    if (q.isNullOrBlank()) return true
    val byField = FIELD_QUERY.matchEntire(q.trim())
    val texts = if (byField != null) title.values(byField.groupValues[1]) else title.fields.filter { it[0] != "COVER_IMAGE_URL" }.map { it[1] }
    val haystack = texts.joinToString(" ") { normalize(it) }
    return normalize(byField?.groupValues?.get(2) ?: q).split(' ').filter { it.isNotEmpty() }.all { haystack.contains(it) }
}

package velsanix.stubserver

import java.time.Duration
import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/*
 * Part of the stand-in library server (stubs/server), not of the app: the shape of
 * data/library-data.json and the in-memory state built from it.
 */

@Serializable
class LibraryData(
    val institutions: List<Institution>,
    val libraries: List<Library>,
    val holdPolicies: List<HoldPolicy>,
    val searchPolicies: List<SearchPolicy>,
    val searchTargets: List<SearchTarget>,
    val fields: List<FieldDefinition>,
    val limits: List<Limit>,
    val readerApps: List<ReaderApp>,
    val titles: List<Title>,
    /** Patrons; the catalogue side reads only "barcode" and "pin" (see [Store.pinMatches]). */
    val patrons: List<JsonObject> = emptyList(),
)

/** An institution and the app config it serves (the shape PatronConfigApi reads). */
@Serializable
class Institution(val id: String, val config: JsonObject)

/** A library building; [policies] are the location policy keys it is visible under. */
@Serializable
class Library(
    val id: String, val displayName: String, val address: String, val city: String, val state: String,
    val country: String, val postcode: String, val locale: String, val hours: String, val latitude: String,
    val longitude: String, val phone: String, val url: String, val email: String, val policies: List<Int>,
    val profileInformation: JsonObject? = null,
) {
    val point: Pair<Double, Double>?
        get() = latitude.toDoubleOrNull()?.let { lat -> longitude.toDoubleOrNull()?.let { lat to it } }
}

/** Titles whose FORMAT code is in [holdableFormats] can be held under this policy. */
@Serializable
class HoldPolicy(val key: Int, val holdableFormats: List<String>, val displayHoldsQueue: Boolean)

@Serializable
class SearchPolicy(
    val id: String, val targets: List<String>, val limits: List<Int>, val displayCount: Int,
    val facetFields: List<String>,
)

@Serializable
class SearchTarget(val id: String, val fields: List<String>)

@Serializable
class FieldDefinition(val id: String, val name: String)

/** A search limit; without [field] it keeps every title, else those with a [field] code in [codes]. */
@Serializable
class Limit(val key: Int, val name: String, val field: String? = null, val codes: List<String> = emptyList())

@Serializable
class ReaderApp(val id: String, val appLink: String)

/**
 * A catalogue title. [fields] are [name, value] or [name, value, code]. A digital title has an
 * [ercId] and [digital]; a physical one has [copies]. [holds] counts the holds of patrons outside
 * the data file.
 */
@Serializable
class Title(
    val id: String, val key: String, val ercId: String? = null, val fields: List<List<String>>,
    val summary: String? = null, val holds: Int = 0, val volumes: List<String>? = null,
    val copies: List<Copy> = emptyList(), val digital: Digital? = null,
) {
    fun values(name: String): List<String> = fields.filter { it[0] == name }.map { it[1] }

    /** The codes of field [name]; a field without a code uses its value. */
    fun codes(name: String): List<String> = fields.filter { it[0] == name }.map { it.getOrElse(2) { _ -> it[1] } }
}

@Serializable
class Copy(
    val library: String, val barcode: String, val callNumber: String, val location: String,
    val available: Boolean, val volume: String? = null,
)

/** Licences of a digital title: [licenses] in all, [onLoan] of them lent outside the data file. */
@Serializable
class Digital(
    val licenses: Int, val onLoan: Int = 0, val holdable: Boolean = true, val autoCheckout: Boolean = false,
    val formats: List<DigitalFormat>, val parts: List<String> = emptyList(),
)

@Serializable
class DigitalFormat(val key: String, val name: String)

/** A digital checkout made through the server. */
class DigitalLoan(val ercId: String, val format: String, val borrowerNumber: String, val checkedOut: Instant, val due: Instant)

/** A digital hold placed through the server. */
class DigitalHold(val ercId: String, val borrowerNumber: String, val email: String, val autoCheckout: Boolean, val placed: Instant)

/**
 * The server's state: the data file as loaded ([raw] keeps every section, including ones only the
 * patron routes read) and what the calls change. Calls run one at a time on the server's thread.
 */
class Store(val raw: JsonObject) {
    val data: LibraryData = json.decodeFromJsonElement(LibraryData.serializer(), raw)

    val digitalLoans = mutableListOf<DigitalLoan>()
    val digitalHolds = mutableListOf<DigitalHold>()

    /** Holds placed through the server on a physical title, by cataloging key (set by the patron routes). */
    var titleHoldCount: (catalogingKey: String) -> Int = { 0 }

    /** Whether a copy is lent to a patron through the server, by barcode (set by the patron routes). */
    var copyOnLoan: (barcode: String) -> Boolean = { false }

    fun patron(number: String?): JsonObject? = data.patrons.find { it["barcode"]?.jsonPrimitive?.contentOrNull == number }

    fun pinMatches(number: String?, pin: String?): Boolean =
        pin != null && patron(number)?.get("pin")?.jsonPrimitive?.contentOrNull == pin

    fun titleByKey(key: String?) = data.titles.find { it.key == key }

    fun titleByErcId(ercId: String?) = data.titles.find { it.ercId != null && it.ercId == ercId }

    fun library(id: String) = data.libraries.find { it.id == id }

    fun institution(id: String?) = data.institutions.find { it.id == id }

    /** An integer setting of an institution's config, e.g. ("profilePatronSettings", "holdPolicyKey"). */
    fun configInt(institutionId: String?, section: String, name: String): Int? =
        institution(institutionId)?.config?.get(section)?.jsonObject?.get(name)?.let { (it as? JsonPrimitive)?.intOrNull }

    fun freeLicenses(title: Title): Int =
        title.digital!!.licenses - title.digital.onLoan - digitalLoans.count { it.ercId == title.ercId }

    fun isCopyAvailable(copy: Copy) = copy.available && !copyOnLoan(copy.barcode)

    fun lend(title: Title, format: String, borrowerNumber: String): DigitalLoan {
        val now = Instant.now()
        digitalHolds.removeAll { it.ercId == title.ercId && it.borrowerNumber == borrowerNumber }
        return DigitalLoan(title.ercId!!, format, borrowerNumber, now, now + DIGITAL_LOAN_PERIOD).also { digitalLoans += it }
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }
        val DIGITAL_LOAN_PERIOD: Duration = Duration.ofDays(14)

        /** Great-circle distance in kilometres. */
        fun distanceKm(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val rad = Math.PI / 180
            val h = sin((b.first - a.first) * rad / 2).pow(2) +
                cos(a.first * rad) * cos(b.first * rad) * sin((b.second - a.second) * rad / 2).pow(2)
            return Math.round(2 * 6371.0 * asin(sqrt(h)) * 100) / 100.0
        }
    }
}

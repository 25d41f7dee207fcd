/*
 * Registers the patron routes on the router, with every hold, loan and session kept in memory
 * inside the registering function. At startup each patron of the store's data becomes an Account
 * whose hold and checkout day offsets are turned into dates counted from that moment; digital ones
 * are also added to the store's shared digital hold and loan lists. The store is handed two
 * lambdas that count physical holds per title and tell whether a copy is on loan, both computed
 * from these accounts. Login stores a random session id that maps to an Account and sets it as a
 * cookie; each later route looks up the account from that cookie and first re-syncs its digital
 * holds and loans with the store's lists, so changes made on the catalogue side show up. Handlers
 * then change the records and answer with JSON built by the shared hold and loan builders.
 */
package velsanix.stubserver

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/*
 * Part of the stand-in library server (stubs/server), not of the app: the patron side, i.e. login
 * and the session cookie, patron info, the account summary, checkouts (renew, return), holds
 * (place, cancel, suspend), fines, pickup locations and the home institution. Every answer is
 * computed from the patrons of the data file and the calls made since the server started; calls
 * without a session are answered 401.
 */

private const val PATRON = "/pws/proxy/patron"
private const val SESSION_COOKIE = "PatronSession"
private const val DIGITAL_RENEWALS = 1
private val PHYSICAL_LOAN_PERIOD: Duration = Duration.ofDays(21)
private val HOLD_LIFETIME: Period = Period.ofYears(1)

/** A patron of the data file; day counts are relative to the day the server starts. */
@Serializable
private class PatronData(
    val barcode: String, val name: String, val homeInstitution: String, val email: String = "",
    val fines: List<FineData> = emptyList(), val holds: List<HoldData> = emptyList(),
    val checkouts: List<LoanData> = emptyList(),
)

@Serializable
private class FineData(val key: String, val name: String, val amount: Double, val currency: String)

/** A hold on a physical title ([titleKey], with [pickup] library) or on a digital one ([ercId]). */
@Serializable
private class HoldData(
    val key: String, val titleKey: String? = null, val ercId: String? = null, val status: String = "PLACED",
    val pickup: String? = null, val volume: String? = null, val placedDaysAgo: Long = 0, val pickupInDays: Long? = null,
)

/** A loan of a physical copy ([barcode]) or of a digital title ([ercId] in [format]). */
@Serializable
private class LoanData(
    val key: String, val barcode: String? = null, val ercId: String? = null, val format: String? = null,
    val dueInDays: Long, val renewalsRemaining: Int,
)

/** A hold as the calls change it; a digital one is the [digitalHold] the catalogue side also sees. */
private class HoldRecord(
    val key: String, val title: Title, var status: String, val pickup: String?, val volume: String?,
    val placed: LocalDate, val pickupBy: LocalDate?, val digitalHold: DigitalHold? = null,
) {
    var suspendBegin: LocalDate? = null
    var suspendEnd: LocalDate? = null
    val physical get() = digitalHold == null
}

/** A loan as the calls change it; a digital one is the [digitalLoan] the catalogue side also sees. */
private class LoanRecord(
    val key: String, val title: Title, val barcode: String?, val digitalLoan: DigitalLoan?, var due: Instant,
    var renewalsRemaining: Int,
)

private class Account(val data: PatronData) {
    val holds = mutableListOf<HoldRecord>()
    val loans = mutableListOf<LoanRecord>()
}

fun registerPatronRoutes(router: Router, store: Store) {
    val started = LocalDate.now()
    var nextKey = 1000
    fun newKey(prefix: String) = prefix + nextKey++
    fun titleOfCopy(barcode: String?) = store.data.titles.find { title -> title.copies.any { it.barcode == barcode } }

    val accounts = store.data.patrons.map { Account(Store.json.decodeFromJsonElement(PatronData.serializer(), it)) }
    accounts.forEach { account ->
        val number = account.data.barcode
        account.data.holds.forEach { hold ->
            val placed = started.minusDays(hold.placedDaysAgo)
            account.holds += if (hold.ercId != null) {
                val digital = DigitalHold(hold.ercId, number, account.data.email, false, placed.atStartOfDay(ZoneId.systemDefault()).toInstant())
                store.digitalHolds += digital
                HoldRecord(hold.key, store.titleByErcId(hold.ercId)!!, hold.status, null, null, placed, null, digital)
            } else {
                HoldRecord(hold.key, store.titleByKey(hold.titleKey)!!, hold.status, hold.pickup, hold.volume, placed,
                    hold.pickupInDays?.let { started.plusDays(it) })
            }
        }
        account.data.checkouts.forEach { loan ->
            val due = Instant.now() + Duration.ofDays(loan.dueInDays)
            account.loans += if (loan.ercId != null) {
                val digital = DigitalLoan(loan.ercId, loan.format!!, number, due - Store.DIGITAL_LOAN_PERIOD, due)
                store.digitalLoans += digital
                LoanRecord(loan.key, store.titleByErcId(loan.ercId)!!, null, digital, due, loan.renewalsRemaining)
            } else {
                LoanRecord(loan.key, titleOfCopy(loan.barcode)!!, loan.barcode, null, due, loan.renewalsRemaining)
            }
        }
    }
    store.titleHoldCount = { key -> accounts.sumOf { account -> account.holds.count { it.physical && it.title.key == key } } }
    store.copyOnLoan = { barcode -> accounts.any { account -> account.loans.any { it.barcode == barcode } } }

    // Digital holds and loans made or ended on the catalogue side (a checkout ends the hold on
    // the title) show in the patron's lists.
    fun sync(account: Account) {
        val number = account.data.barcode
        account.holds.removeAll { hold -> hold.digitalHold != null && store.digitalHolds.none { it === hold.digitalHold } }
        store.digitalHolds.filter { digital -> digital.borrowerNumber == number && account.holds.none { it.digitalHold === digital } }
            .forEach { digital ->
                account.holds += HoldRecord(newKey("H"), store.titleByErcId(digital.ercId)!!, "PLACED", null, null,
                    digital.placed.atZone(ZoneId.systemDefault()).toLocalDate(), null, digital)
            }
        account.loans.removeAll { loan -> loan.digitalLoan != null && store.digitalLoans.none { it === loan.digitalLoan } }
        store.digitalLoans.filter { digital -> digital.borrowerNumber == number && account.loans.none { it.digitalLoan === digital } }
            .forEach { account.loans += LoanRecord(newKey("C"), store.titleByErcId(it.ercId)!!, null, it, it.due, DIGITAL_RENEWALS) }
    }

    val sessions = mutableMapOf<String, Account>()
    fun account(call: Call): Account =
        call.cookies[SESSION_COOKIE]?.let { sessions[it] }?.also { sync(it) } ?: throw HttpError(401, "Not signed in")

    fun bodyField(call: Call, name: String): String? =
        (Store.json.parseToJsonElement(call.body.ifBlank { "{}" }).jsonObject[name] as? JsonPrimitive)?.contentOrNull

    fun date(text: String?): LocalDate? =
        text?.let { runCatching { LocalDate.parse(it) }.getOrElse { _ -> throw HttpError(400, "Not a date: $text") } }

    fun pickupLibraries(account: Account): List<Library> {
        val policyKey = store.configInt(account.data.homeInstitution, "profileGeneralSettings", "locationPolicyKey")
        return store.data.libraries.filter { policyKey in it.policies }
    }

    // A physical hold is ready when the library holds the copy for the patron; a digital one when
    // a licence is free.
    fun available(hold: HoldRecord) =
        if (hold.physical) hold.status == "BEING_HELD" else store.freeLicenses(hold.title) > 0

    // Holds of patrons outside the data file come first, then holds of the server's patrons in
    // the order they were placed.
    fun queuePosition(hold: HoldRecord): Int =
        if (hold.physical) {
            hold.title.holds + 1 + accounts.flatMap { it.holds }
                .count { it.physical && it.title === hold.title && (it.placed < hold.placed || (it.placed == hold.placed && it.key < hold.key)) }
        } else {
            store.digitalHolds.filter { it.ercId == hold.title.ercId }.indexOfFirst { it === hold.digitalHold } + 1
        }

    fun titleFields(title: Title) = buildJsonArray {
        title.fields.filter { it[0] != "COVER_IMAGE_URL" }.forEach { field ->
            addJsonObject { put("name", field[0]); put("value", field[1]); put("code", field.getOrNull(2)) }
        }
    }

    fun holdJson(call: Call, hold: HoldRecord) = buildJsonObject {
        val available = available(hold)
        val today = LocalDate.now()
        val suspended = hold.suspendEnd?.let { end -> (hold.suspendBegin ?: today) <= today && today <= end } == true
        val status = when {
            suspended && available -> "SUSPENDED_AVAILABLE"
            suspended -> "SUSPENDED"
            !hold.physical && available -> "AVAILABLE"
            else -> hold.status
        }
        put("key", hold.key); put("status", status)
        put("statusLabel", status.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() })
        put("available", available); put("physical", hold.physical)
        put("format", hold.title.values("FORMAT").firstOrNull())
        put("pickupLocation", hold.pickup?.let { store.library(it)?.displayName })
        put("placedDate", hold.placed.toString()); put("expirationDate", (hold.placed + HOLD_LIFETIME).toString())
        put("pickupByDate", hold.pickupBy?.toString()); put("queuePosition", queuePosition(hold))
        put("suspendBeginDate", hold.suspendBegin?.toString()); put("suspendEndDate", hold.suspendEnd?.toString())
        put("coverImageUrl", hold.title.values("COVER_IMAGE_URL").firstOrNull()?.let { call.absolute(it) })
        put("fields", titleFields(hold.title))
    }

    fun loanJson(call: Call, loan: LoanRecord) = buildJsonObject {
        val digital = loan.digitalLoan
        put("key", loan.key); put("dueDate", loan.due.toString()); put("overdue", loan.due < Instant.now())
        put("physical", digital == null)
        put("format", digital?.let { d -> loan.title.digital!!.formats.find { it.key == d.format }?.name } ?: loan.title.values("FORMAT").firstOrNull())
        put("renewalsRemaining", loan.renewalsRemaining)
        put("accessUrl", digital?.let { call.absolute("pws/proxy/digital/read/${it.ercId}/${it.format}") })
        put("coverImageUrl", loan.title.values("COVER_IMAGE_URL").firstOrNull()?.let { call.absolute(it) })
        put("fields", titleFields(loan.title))
    }

    fun physical(call: Call) = when (call.path("kind")) {
        "physical" -> true
        "digital" -> false
        else -> throw HttpError(404, "No such list: ${call.path("kind")}")
    }

    fun hold(account: Account, call: Call) =
        account.holds.find { it.key == call.path("key") } ?: throw HttpError(404, "No hold ${call.path("key")}")

    fun loan(account: Account, call: Call) =
        account.loans.find { it.key == call.path("key") } ?: throw HttpError(404, "No checkout ${call.path("key")}")

    router.post("$PATRON/login") { call ->
        val number = bodyField(call, "borrowerNumber")
        if (!store.pinMatches(number, bodyField(call, "borrowerPin"))) throw HttpError(401, "The card number or PIN is not valid.")
        val session = UUID.randomUUID().toString()
        sessions[session] = accounts.first { it.data.barcode == number }
        call.setCookie(SESSION_COOKIE, session)
        call.json(JsonObject(emptyMap()))
    }

    router.post("$PATRON/logout") { call ->
        account(call)
        sessions.remove(call.cookies[SESSION_COOKIE])
        call.setCookie(SESSION_COOKIE, "", 0)
        call.json(JsonObject(emptyMap()))
    }

    router.get("$PATRON/info") { call ->
        val account = account(call)
        call.json(buildJsonObject { put("displayName", account.data.name); put("barcode", account.data.barcode) })
    }

    router.get("$PATRON/homeprofile") { call ->
        call.json(buildJsonObject { put("institutionId", account(call).data.homeInstitution) })
    }

    router.get("$PATRON/pickuplocations") { call ->
        call.json(buildJsonArray {
            pickupLibraries(account(call)).forEach { addJsonObject { put("name", it.displayName); put("ilsInstitutionId", it.id) } }
        })
    }

    router.get("$PATRON/summary") { call ->
        val account = account(call)
        val fines = account.data.fines
        call.json(buildJsonObject {
            put("checkoutsCount", account.loans.size)
            put("overdueCount", account.loans.count { it.due < Instant.now() })
            put("holdsCount", account.holds.size)
            put("availableHoldsCount", account.holds.count { available(it) })
            putJsonObject("fees") {
                put("fees", if (fines.isEmpty()) null else fines.sumOf { it.amount })
                put("currency", fines.firstOrNull()?.currency)
                put("totalCount", fines.size)
            }
        })
    }

    router.get("$PATRON/fines") { call ->
        call.json(buildJsonArray {
            account(call).data.fines.forEach { fine ->
                addJsonObject {
                    putJsonObject("owed") { put("amount", fine.amount); put("currencyCode", fine.currency) }
                    putJsonObject("block") { put("key", fine.key); put("name", fine.name) }
                }
            }
        })
    }

    router.get("$PATRON/checkouts/{kind}") { call ->
        val account = account(call)
        val physical = physical(call)
        call.json(buildJsonArray {
            account.loans.filter { (it.digitalLoan == null) == physical }.sortedBy { it.due }.forEach { add(loanJson(call, it)) }
        })
    }

    // A renewal counts down the renewals left and moves the due date one loan period past the
    // later of the old due date and now.
    router.post("$PATRON/checkouts/{key}/renew") { call ->
        val loan = loan(account(call), call)
        if (loan.renewalsRemaining <= 0) throw HttpError(409, "This item cannot be renewed again.")
        loan.due = maxOf(loan.due, Instant.now()) + if (loan.digitalLoan != null) Store.DIGITAL_LOAN_PERIOD else PHYSICAL_LOAN_PERIOD
        loan.renewalsRemaining--
        call.json(loanJson(call, loan))
    }

    // Only a digital checkout can be returned early; the licence is free again.
    router.post("$PATRON/checkouts/{key}/return") { call ->
        val account = account(call)
        val loan = loan(account, call)
        val digital = loan.digitalLoan ?: throw HttpError(400, "Physical items are returned at the library.")
        store.digitalLoans.remove(digital)
        account.loans.remove(loan)
        call.json(JsonObject(emptyMap()))
    }

    router.get("$PATRON/holds/{kind}") { call ->
        val account = account(call)
        val physical = physical(call)
        call.json(buildJsonArray {
            account.holds.filter { it.physical == physical }.sortedBy { it.placed }.forEach { add(holdJson(call, it)) }
        })
    }

    // A copy hold names the copy's barcode (its volume comes with it); a title hold names the
    // cataloging key and, for a title in volumes, the volume. The home institution's hold policy
    // decides which formats can be held.
    router.post("$PATRON/holds") { call ->
        val account = account(call)
        val pickup = bodyField(call, "pickupInstitutionId")
        if (pickupLibraries(account).none { it.id == pickup }) throw HttpError(400, "Choose a pickup location.")
        val barcode = bodyField(call, "barcode")
        val title = if (barcode != null) titleOfCopy(barcode) ?: throw HttpError(404, "No copy $barcode")
        else store.titleByKey(bodyField(call, "catalogingKey"))?.takeIf { it.digital == null }
            ?: throw HttpError(404, "No physical title ${bodyField(call, "catalogingKey")}")
        val volume = if (barcode != null) title.copies.first { it.barcode == barcode }.volume else bodyField(call, "volume")
        if (title.volumes != null && volume !in title.volumes) throw HttpError(400, "Choose a volume.")
        val policyKey = store.configInt(account.data.homeInstitution, "profilePatronSettings", "holdPolicyKey")
        val policy = store.data.holdPolicies.find { it.key == policyKey }
        if (policy == null || title.codes("FORMAT").none { it in policy.holdableFormats }) throw HttpError(400, "This title cannot be placed on hold.")
        if (account.holds.any { it.physical && it.title === title && it.volume == volume }) throw HttpError(409, "You already have a hold on this title.")
        val hold = HoldRecord(newKey("H"), title, "PLACED", pickup, volume, LocalDate.now(), null)
        account.holds += hold
        call.json(holdJson(call, hold))
    }

    router.delete("$PATRON/holds/{key}") { call ->
        val account = account(call)
        val hold = hold(account, call)
        account.holds.remove(hold)
        hold.digitalHold?.let { store.digitalHolds.remove(it) }
        call.json(JsonObject(emptyMap()))
    }

    // A suspension from startDate (none: today) to endDate; it may not end in the past or before
    // it starts. Suspending again replaces the dates.
    router.put("$PATRON/holds/{key}/suspension") { call ->
        val hold = hold(account(call), call)
        val start = date(bodyField(call, "startDate"))
        val end = date(bodyField(call, "endDate")) ?: throw HttpError(400, "An end date is needed.")
        if (end < LocalDate.now() || (start != null && end < start)) throw HttpError(400, "The suspension must end after it starts.")
        hold.suspendBegin = start ?: LocalDate.now()
        hold.suspendEnd = end
        call.json(holdJson(call, hold))
    }

    router.delete("$PATRON/holds/{key}/suspension") { call ->
        val hold = hold(account(call), call)
        if (hold.suspendEnd == null) throw HttpError(409, "This hold is not suspended.")
        hold.suspendBegin = null
        hold.suspendEnd = null
        call.json(holdJson(call, hold))
    }
}

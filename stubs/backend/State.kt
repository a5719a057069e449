/*
 * Part of the backend stand-in (see Backend.kt): the in-memory state shared by the services,
 * seeded from the data/ files. Dates in the data are offsets from today, resolved at start.
 */
package backend

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class State {
    val core = loadData("core")
    val tickets = loadData("tickets")
    val teams = loadData("teams")
    val sports = loadData("sports")

    /** Midnight today, local time: every dayOffset counts from it. */
    val today: Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    val users: MutableList<JsonObject> = core.objects("users").toMutableList()
    val cards: MutableList<JsonObject> = core.objects("cards").toMutableList()
    val transactions: MutableList<JsonObject> = core.objects("balances").flatMap { balance ->
        balance.objects("transactions").map {
            it.copy().apply {
                addProperty("userId", balance.int("userId"))
                addProperty("teamID", balance.int("teamID"))
                addProperty("createdAt", now() - (it.int("daysAgo") ?: 0) * 86400L)
                remove("daysAgo")
            }
        }
    }.toMutableList()
    val wallets: List<JsonObject> = core.objects("balances")
    /** A purchase's own tickets carry its event id; membership tickets name their own. */
    val purchases: MutableList<JsonObject> = tickets.objects("purchases").onEach { p ->
        p.objects("tickets").forEach { if (!it.has("eventID")) it.addProperty("eventID", p.int("eventID")) }
    }.toMutableList()
    val preSaleTickets: MutableList<JsonObject> = tickets.objects("preSaleTickets").toMutableList()

    private var nextId = 20000

    fun newId(): Int = ++nextId

    fun now(): Long = System.currentTimeMillis() / 1000

    fun randomCode(prefix: String, length: Int = 6): String =
        prefix + UUID.randomUUID().toString().replace("-", "").take(length).uppercase()

    fun dayOffsetDate(dayOffset: Int, time: String): Date {
        val c = today.clone() as Calendar
        c.add(Calendar.DAY_OF_MONTH, dayOffset)
        val parts = time.split(":").map { it.toInt() }
        c.set(Calendar.HOUR_OF_DAY, parts[0]); c.set(Calendar.MINUTE, parts.getOrElse(1) { 0 }); c.set(Calendar.SECOND, parts.getOrElse(2) { 0 })
        return c.time
    }

    fun format(date: Date, pattern: String, utc: Boolean = false): String =
        SimpleDateFormat(pattern, Locale.US).apply { if (utc) timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    // ---- users ----

    fun userByKey(publicKey: String?): JsonObject? =
        if (publicKey.isNullOrEmpty()) null else users.firstOrNull { it.str("publicKey") == publicKey }

    /** The user of a public key, or HTTP 401. */
    fun requireUser(publicKey: String?): JsonObject =
        userByKey(publicKey) ?: fail(401, "Sesión inválida: la llave pública no corresponde a ningún usuario")

    fun userJson(user: JsonObject): JsonObject = obj(
        "id" to user.int("id"), "name" to user.str("name"), "email" to user.str("email"),
        "phone" to user.str("phone"), "accountType" to user.str("accountType"),
        "isNew" to (user.get("isNew")?.asBoolean ?: false), "publicKey" to user.str("publicKey")
    )

    // ---- balances ----

    fun balance(userId: Int, teamID: Int): Double =
        money(transactions.filter { it.int("userId") == userId && it.int("teamID") == teamID }.sumOf { it.dbl("amount") ?: 0.0 })

    fun addTransaction(userId: Int, teamID: Int, comment: String, amount: Double) {
        transactions.add(obj("id" to newId(), "userId" to userId, "teamID" to teamID, "comment" to comment,
            "createdAt" to now(), "amount" to money(amount)))
    }

    // ---- sports games and ticket events share their dates ----

    fun game(id: Int?): JsonObject? = sports.objects("games").firstOrNull { it.int("id") == id }

    fun gameDate(game: JsonObject): Date = dayOffsetDate(game.int("dayOffset") ?: 0, game.str("time_start") ?: "20:00:00")

    fun event(id: Int?): JsonObject? = tickets.objects("events").firstOrNull { it.int("id") == id }

    fun eventDate(event: JsonObject): Date =
        game(event.int("gameID"))?.let { gameDate(it) }
            ?: dayOffsetDate(event.int("dayOffset") ?: 0, event.str("time") ?: "20:00:00")

    fun venue(id: Int?): JsonObject? = tickets.objects("venues").firstOrNull { it.int("id") == id }

    fun sportsTeam(id: Int?): JsonObject? = sports.objects("teams").firstOrNull { it.int("id") == id }

    /** The event as the app's BMEvent reads it. */
    fun eventJson(event: JsonObject): JsonObject {
        val date = eventDate(event)
        val venue = venue(event.int("venueID"))
        val game = game(event.int("gameID"))
        val home = sportsTeam(game?.int("id_team_1"))
        val away = sportsTeam(game?.int("id_team_2"))
        val out = event.copy()
        listOf("gameID", "dayOffset", "time", "saleOpenDays", "preSale").forEach { out.remove(it) }
        out.addProperty("date", format(date, "yyyy-MM-dd'T'HH:mm:ss", utc = true))
        out.addProperty("startSaleDate", date.time / 1000 - (event.int("saleOpenDays") ?: 30) * 86400L)
        out.addProperty("endSaleDate", date.time / 1000)
        venue?.let {
            out.addProperty("venueName", it.str("name")); out.addProperty("venueCode", it.str("code"))
            out.addProperty("venueState", it.str("state")); out.addProperty("venueCity", it.str("city"))
        }
        home?.let { out.addProperty("homeID", it.str("id")); out.addProperty("homeName", it.str("name")); out.addProperty("homeLogo", it.str("full_url_logo")) }
        away?.let { out.addProperty("awayID", it.str("id")); out.addProperty("awayName", it.str("name")); out.addProperty("awayLogo", it.str("full_url_logo")) }
        if (!out.has("tags")) out.add("tags", jsonArray(emptyList()))
        return out
    }

    /** The event as a purchase or ticket carries it (TicketEvent). */
    fun ticketEventJson(event: JsonObject): JsonObject = obj(
        "id" to event.int("id"), "name" to event.str("name"),
        "dateString" to format(eventDate(event), "yyyy-MM-dd HH:mm:ss"),
        "teamID" to event.int("teamID"),
        "venue" to obj("name" to venue(event.int("venueID"))?.str("name"))
    )

    // ---- venues, sections and seats ----

    fun sections(venue: JsonObject): List<Pair<JsonObject, JsonObject>> =
        venue.objects("zones").flatMap { zone -> zone.objects("sections").map { zone to it } }

    fun section(venue: JsonObject, sectionID: Int?): Pair<JsonObject, JsonObject>? =
        sections(venue).firstOrNull { it.second.int("sectionID") == sectionID }

    /** Seat ids are sectionID * 1000 + the seat's place in the section; codes are "<row>-<n>". */
    fun seats(section: JsonObject): List<Pair<Int, String>> {
        val rows = section.get("rows")?.asJsonArray?.map { it.asString } ?: return emptyList()
        val perRow = section.int("seatsPerRow") ?: 0
        val id = section.int("sectionID")!!
        return rows.flatMapIndexed { r, row -> (1..perRow).map { n -> (id * 1000 + r * perRow + n) to "$row-$n" } }
    }

    /** Every ticket of every purchase, memberships included, with its event id. */
    fun allTickets(): List<JsonObject> = purchases.flatMap { p ->
        p.objects("tickets") + p.objects("memberships").flatMap { it.objects("tickets") }
    }

    fun soldSeatIDs(eventID: Int): Set<Int> =
        allTickets().filter { it.int("eventID") == eventID }.mapNotNull { it.int("seatID") }.toSet()

    fun soldCount(eventID: Int, sectionID: Int): Int =
        allTickets().count { it.int("eventID") == eventID && it.int("sectionID") == sectionID }

    val reservations: MutableList<JsonObject> = mutableListOf()

    fun activeReservations(): List<JsonObject> {
        reservations.removeAll { (it.int("expiration") ?: 0) <= now() }
        return reservations
    }

    fun heldSeatIDs(eventID: Int, exceptCode: String? = null): Set<Int> =
        activeReservations().filter { it.int("eventID") == eventID && it.str("code") != exceptCode }
            .flatMap { r -> r.objects("seats").mapNotNull { it.int("id") } }.toSet()

    fun heldCount(eventID: Int, sectionID: Int): Int =
        activeReservations().filter { it.int("eventID") == eventID && it.int("sectionID") == sectionID }.sumOf { it.objects("seats").size }

    /** Seats or places still free in a section for an event. */
    fun availability(eventID: Int, section: JsonObject): Int =
        if (section.int("numbered") == 1) {
            val taken = soldSeatIDs(eventID) + heldSeatIDs(eventID)
            seats(section).count { it.first !in taken }
        } else {
            maxOf(0, (section.int("capacity") ?: 0) - soldCount(eventID, section.int("sectionID")!!) - heldCount(eventID, section.int("sectionID")!!))
        }

    // ---- promos ----

    fun promo(code: String?, eventID: Int): JsonObject? {
        if (code.isNullOrEmpty()) return null
        return tickets.objects("promos").firstOrNull {
            it.str("code").equals(code, ignoreCase = true) && it.get("eventIDs").asJsonArray.any { e -> e.asInt == eventID }
        } ?: fail(400, "El código de promoción \"$code\" no es válido para este evento")
    }

    fun promoApplies(promo: JsonObject?, zoneID: Int?): Boolean =
        promo != null && promo.get("zoneIDs").asJsonArray.any { it.asInt == zoneID }

    fun promoJson(promo: JsonObject?): JsonObject? =
        promo?.let { obj("id" to it.int("id"), "code" to it.str("code"), "comment" to it.str("comment")) }

    fun price(zone: JsonObject, section: JsonObject): Double = section.dbl("price") ?: zone.dbl("price") ?: 0.0

    fun discounted(price: Double, promo: JsonObject?, zoneID: Int?): Double =
        if (promoApplies(promo, zoneID)) money(price * (100 - (promo!!.dbl("percent") ?: 0.0)) / 100) else price
}

/*
 * Part of the backend stand-in (see Backend.kt): the ticket-online service (events, venues,
 * sections and seats, reservations that hold seats, providers, purchases per provider that turn a
 * reservation into tickets, pre-sale, the user's purchases and linking a box-office purchase),
 * and the web payment pages (3-D Secure, PayPal, SPEI document) whose URLs the purchases answer.
 */
package backend

import com.google.gson.JsonObject
import java.net.URLEncoder

class TicketApi(private val s: State) {

    private val settings get() = s.tickets.getAsJsonObject("settings")

    /** Payments waiting for the buyer on a web page: operationID -> operation. */
    private val operations = HashMap<Int, JsonObject>()

    fun register(b: Backend) {
        b.route("GET", "ticket", "events") { events(it) }
        b.route("GET", "ticket", "venue") { venue(it) }
        b.route("GET", "ticket", "section") { section(it) }
        b.route("GET", "ticket", "presale") { preSaleTickets(it) }
        b.route("POST", "ticket", "presale") { addPreSaleTicket(it.json()) }
        b.route("GET", "ticket", "providers") { providers(it) }
        b.route("GET", "ticket", "reservation") { getReservation(it) }
        b.route("POST", "ticket", "reservation") { createReservation(it.json()) }
        b.route("DELETE", "ticket", "reservation") { deleteReservation(it.json()) }
        b.route("POST", "ticket", "bmpay") { bmPay(it.json()) }
        b.route("POST", "ticket", "openpay") { openpay(it.json()) }
        b.route("POST", "ticket", "openpay3ds") { webPayment(it, "openpay-3ds") }
        b.route("POST", "ticket", "paypal") { webPayment(it, null) }
        b.route("GET", "ticket", "paypal/execute") { executePaypal(it) }
        b.route("POST", "ticket", "oxxopay") { oxxo(it.json()) }
        b.route("POST", "ticket", "openpay/spei") { spei(it) }
        b.route("GET", "ticket", "purchases") { r -> userPurchases(s.requireUser(r.q("publicKey"))) }
        b.route("POST", "ticket", "link/purchase/seat") { linkPurchase(it.json()) }
        b.route("GET", "payments", "*") { paymentPage(it) }
    }

    // ---- catalogue ----

    private fun events(r: Request): List<JsonObject> {
        val teamID = r.q("teamID")?.toDoubleOrNull()?.toInt()
        val search = r.q("search")?.trim()?.lowercase()
        return s.tickets.objects("events")
            .filter { teamID == null || it.int("teamID") == teamID }
            .filter { search.isNullOrEmpty() || it.str("name")!!.lowercase().contains(search) }
            .filter { s.eventDate(it).time / 1000 > s.now() }
            .sortedBy { s.eventDate(it) }
            .map { s.eventJson(it) }
    }

    private fun requireEvent(id: String?): JsonObject =
        s.event(id?.toIntOrNull()) ?: fail(404, "El evento no existe")

    private fun isPreSale(r: Request) = r.q("isPreSale")?.toBoolean() == true

    /** A pre-sale needs the user's registered pre-sale tickets for the event. */
    private fun checkPreSale(event: JsonObject, publicKey: String?) {
        if (event.int("preSale") != 1) fail(400, "El evento no tiene preventa")
        val user = s.requireUser(publicKey)
        if (preSaleOf(user, event).sumOf { it.second } <= 0) fail(403, "No tienes boletos de preventa disponibles para este evento")
    }

    private fun sectionJson(event: JsonObject, zone: JsonObject, section: JsonObject, promo: JsonObject?, withSeats: Boolean): JsonObject {
        val eventID = event.int("id")!!
        val price = s.price(zone, section)
        val discounted = s.discounted(price, promo, zone.int("id"))
        val out = obj(
            "sectionID" to section.int("sectionID"), "name" to section.str("name"), "code" to section.str("code"),
            "zoneID" to zone.int("id"), "numbered" to (section.int("numbered") ?: 0),
            "availability" to s.availability(eventID, section), "max" to section.int("max"),
            "price" to discounted, "originalPrice" to (if (discounted != price) price else null)
        )
        if (withSeats) {
            val taken = s.soldSeatIDs(eventID) + s.heldSeatIDs(eventID)
            out.add("seats", jsonArray(s.seats(section).map { (id, code) ->
                obj("id" to id, "code" to code, "available" to (if (id in taken) 0 else 1), "price" to discounted,
                    "originalPrice" to (if (discounted != price) price else null))
            }))
        }
        return out
    }

    private fun venue(r: Request): JsonObject {
        val event = requireEvent(r.q("eventID"))
        if (isPreSale(r)) checkPreSale(event, r.q("publicKey"))
        val promo = s.promo(r.q("promoCode"), event.int("id")!!)
        val venue = s.venue(event.int("venueID")) ?: fail(404, "El evento no tiene recinto")
        return obj(
            "id" to venue.str("id"), "name" to venue.str("name"), "city" to venue.str("city"), "code" to venue.str("code"),
            "zones" to venue.objects("zones").map { zone ->
                obj("id" to zone.int("id"), "name" to zone.str("name"), "color" to zone.str("color"),
                    "price" to s.discounted(zone.dbl("price") ?: 0.0, promo, zone.int("id")), "currency" to zone.str("currency"),
                    "sections" to zone.objects("sections").map { sectionJson(event, zone, it, promo, false) })
            },
            "event" to s.eventJson(event),
            "promos" to s.tickets.objects("promos").filter { p ->
                p.get("public")?.asBoolean == true && p.get("eventIDs").asJsonArray.any { it.asInt == event.int("id") }
            }.map { s.promoJson(it) }
        )
    }

    private fun section(r: Request): JsonObject {
        val event = requireEvent(r.q("eventID"))
        if (isPreSale(r)) checkPreSale(event, r.q("publicKey"))
        val venue = s.venue(event.int("venueID")) ?: fail(404, "El evento no tiene recinto")
        val (zone, section) = s.section(venue, r.q("sectionID")?.toIntOrNull()) ?: fail(404, "La sección no existe")
        return sectionJson(event, zone, section, s.promo(r.q("promoCode"), event.int("id")!!), true)
    }

    // ---- pre-sale ----

    /** The user's pre-sale tickets for an event, each with the uses left. */
    private fun preSaleOf(user: JsonObject, event: JsonObject): List<Pair<JsonObject, Int>> =
        s.preSaleTickets.filter { it.int("userId") == user.int("id") && it.int("eventID") == event.int("id") }.map { registered ->
            val season = s.tickets.objects("seasonTickets").first { it.str("barcode") == registered.str("barcode") }
            registered to (season.int("allowed")!! - (registered.int("used") ?: 0))
        }

    private fun preSaleTickets(r: Request): List<JsonObject> {
        val event = requireEvent(r.q("eventID"))
        val user = s.requireUser(r.q("publicKey"))
        val venue = s.venue(event.int("venueID"))
        return preSaleOf(user, event).map { (registered, left) ->
            val season = s.tickets.objects("seasonTickets").first { it.str("barcode") == registered.str("barcode") }
            obj("sectionName" to venue?.let { s.section(it, season.int("sectionID"))?.second?.str("name") },
                "seatName" to season.str("seatName"), "eventName" to event.str("name"),
                "available" to left, "allowed" to season.int("allowed"))
        }
    }

    /** Registers a season ticket for an event's pre-sale; the fields are the event's preSaleOptions. */
    private fun addPreSaleTicket(body: JsonObject): JsonObject {
        val user = s.requireUser(body.str("publicKey"))
        val event = requireEvent(body.str("eventID") ?: body.str("eventId"))
        if (event.int("preSale") != 1) fail(400, "El evento no tiene preventa")
        event.objects("preSaleOptions").forEach {
            if (body.str(it.str("value")!!).isNullOrBlank()) fail(400, "Falta el campo ${it.str("name")}")
        }
        val barcode = body.str("barcode")?.trim() ?: fail(400, "Falta el código del boleto")
        val season = s.tickets.objects("seasonTickets").firstOrNull {
            it.str("barcode").equals(barcode, true) && it.get("eventIDs").asJsonArray.any { e -> e.asInt == event.int("id") }
        } ?: fail(404, "El boleto $barcode no es válido para la preventa de este evento")
        val owner = s.preSaleTickets.firstOrNull { it.str("barcode") == season.str("barcode") && it.int("eventID") == event.int("id") }
        if (owner != null) fail(409, if (owner.int("userId") == user.int("id")) "Ya agregaste este boleto" else "Este boleto ya fue registrado por otra cuenta")
        s.preSaleTickets.add(obj("userId" to user.int("id"), "barcode" to season.str("barcode"), "eventID" to event.int("id"), "used" to 0))
        return obj("message" to "Boleto agregado a la preventa")
    }

    // ---- reservations ----

    private fun provider(id: String?): JsonObject? = s.tickets.objects("providers").firstOrNull { it.str("id") == id }

    private fun requireReservation(code: String?, user: JsonObject): JsonObject {
        val r = s.activeReservations().firstOrNull { it.str("code") == code }
            ?: fail(404, "La reservación no existe o ya expiró")
        if (r.int("userId") != user.int("id")) fail(403, "La reservación pertenece a otro usuario")
        return r
    }

    private data class Totals(val subtotal: Double, val fee: Double, val bonus: Double, val total: Double, val balance: Double)

    /** Seats after promo, the provider's fee on them, and the wallet balance applied when asked. */
    private fun totals(r: JsonObject, provider: JsonObject?, useBalance: Boolean): Totals {
        val subtotal = money(r.objects("seats").sumOf { it.dbl("price") ?: 0.0 })
        val fee = if (provider == null || subtotal <= 0) 0.0
        else money(subtotal * (provider.dbl("feePercent") ?: 0.0) / 100 + (provider.dbl("feeFixed") ?: 0.0))
        val event = s.event(r.int("eventID"))!!
        val balance = s.balance(r.int("userId")!!, event.int("teamID")!!)
        val bonus = if (useBalance) money(minOf(balance, subtotal + fee)) else 0.0
        return Totals(subtotal, fee, bonus, money(subtotal + fee - bonus), balance)
    }

    /** Without a provider there is no fee yet, and the answer leaves it out. */
    private fun reservationJson(r: JsonObject, provider: JsonObject?, useBalance: Boolean): JsonObject {
        val t = totals(r, provider, useBalance)
        return obj(
            "id" to r.int("id"), "code" to r.str("code"), "expiration" to r.get("expiration").asLong,
            "event" to s.eventJson(s.event(r.int("eventID"))!!),
            "seats" to r.objects("seats").map { obj("id" to it.int("id"), "code" to it.str("code"), "available" to 0, "price" to it.dbl("price"), "originalPrice" to it.dbl("originalPrice")) },
            "promo" to s.promoJson(r.get("promo")?.takeIf { it.isJsonObject }?.asJsonObject),
            "bonus" to t.bonus, "subtotal" to t.subtotal, "fee" to t.fee.takeIf { provider != null }, "total" to t.total,
            "balance" to t.balance
        )
    }

    /** Holds the chosen seats (or places of an unnumbered section) for a while; a taken seat is an error. */
    private fun createReservation(body: JsonObject): JsonObject {
        val user = s.requireUser(body.str("publicKey"))
        val event = s.event(body.int("eventID")) ?: fail(404, "El evento no existe")
        if (event.int("enabled") != 1) fail(400, "La venta de este evento no está disponible")
        if (s.eventDate(event).time / 1000 <= s.now()) fail(400, "La venta de este evento ya terminó")
        val eventID = event.int("id")!!
        val preSale = body.get("isPreSale")?.takeIf { !it.isJsonNull }?.asBoolean == true
        val venue = s.venue(event.int("venueID")) ?: fail(404, "El evento no tiene recinto")
        val (zone, section) = s.section(venue, body.int("sectionID")) ?: fail(404, "La sección no existe")
        val promo = s.promo(body.str("promoCode"), eventID)
        val price = s.price(zone, section)
        val seatPrice = s.discounted(price, promo, zone.int("id"))
        val original = if (seatPrice != price) price else null
        val seats: List<JsonObject> = if (section.int("numbered") == 1) {
            val ids = body.get("seatIDs")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }?.distinct() ?: emptyList()
            if (ids.isEmpty()) fail(400, "Selecciona al menos un asiento")
            val all = s.seats(section).toMap()
            val taken = s.soldSeatIDs(eventID) + s.heldSeatIDs(eventID)
            ids.map { id ->
                val code = all[id] ?: fail(400, "El asiento $id no pertenece a la sección ${section.str("name")}")
                if (id in taken) fail(409, "El asiento $code ya no está disponible")
                obj("id" to id, "code" to code, "price" to seatPrice, "originalPrice" to original)
            }
        } else {
            val quantity = body.int("quantity") ?: 0
            if (quantity <= 0) fail(400, "Indica cuántos boletos quieres")
            if (s.availability(eventID, section) < quantity) fail(409, "No hay $quantity lugares disponibles en ${section.str("name")}")
            (1..quantity).map { n -> obj("id" to s.newId(), "code" to "${section.str("code")}-$n", "price" to seatPrice, "originalPrice" to original, "general" to true) }
        }
        val max = section.int("max") ?: Int.MAX_VALUE
        if (seats.size > max) fail(400, "Puedes comprar hasta $max boletos en esta sección")
        if (preSale) {
            checkPreSale(event, body.str("publicKey"))
            val left = preSaleOf(user, event).sumOf { it.second }
            if (seats.size > left) fail(403, "Tu preventa permite $left boletos más")
        }
        val reservation = obj(
            "id" to s.newId(), "code" to s.randomCode("R"), "userId" to user.int("id"), "eventID" to eventID,
            "sectionID" to section.int("sectionID"), "zoneID" to zone.int("id"), "isPreSale" to preSale,
            "expiration" to s.now() + (settings.int("holdMinutes") ?: 10) * 60L, "seats" to seats, "promo" to promo
        )
        s.reservations.add(reservation)
        return reservationJson(reservation, null, false)
    }

    /** Totals again for a provider, a promo code and the wallet balance. */
    private fun getReservation(r: Request): JsonObject {
        val user = s.requireUser(r.q("publicKey"))
        val reservation = requireReservation(r.q("code"), user)
        applyPromo(reservation, r.q("promoCode"))
        val provider = r.q("providerID")?.let { provider(it) ?: fail(404, "El proveedor de pago no existe") }
        return reservationJson(reservation, provider, r.q("useBalance")?.toBoolean() == true)
    }

    /** A promo code given later reprices the held seats of the zones it covers. */
    private fun applyPromo(reservation: JsonObject, code: String?) {
        if (code.isNullOrEmpty()) return
        val promo = s.promo(code, reservation.int("eventID")!!)
        val current = reservation.get("promo")?.takeIf { it.isJsonObject }?.asJsonObject
        if (current?.str("code") == promo?.str("code")) return
        val event = s.event(reservation.int("eventID"))!!
        val (zone, section) = s.section(s.venue(event.int("venueID"))!!, reservation.int("sectionID"))!!
        val price = s.price(zone, section)
        val seatPrice = s.discounted(price, promo, zone.int("id"))
        reservation.objects("seats").forEach {
            it.addProperty("price", seatPrice)
            if (seatPrice != price) it.addProperty("originalPrice", price) else it.remove("originalPrice")
        }
        reservation.add("promo", promo)
    }

    private fun deleteReservation(body: JsonObject): JsonObject {
        val user = s.requireUser(body.str("publicKey"))
        val reservation = requireReservation(body.str("code"), user)
        s.reservations.remove(reservation)
        return obj("message" to "Reservación ${reservation.str("code")} cancelada; ${reservation.objects("seats").size} lugares liberados")
    }

    private fun providers(r: Request): List<JsonObject> {
        val user = s.requireUser(r.q("publicKey"))
        val reservation = requireReservation(r.q("code"), user)
        applyPromo(reservation, r.q("promoCode"))
        return s.tickets.objects("providers").map { p ->
            val t = totals(reservation, p, false)
            obj("id" to p.str("id"), "identifier" to p.str("identifier"), "name" to p.str("name"), "image" to p.str("image"),
                "display" to p.int("display"), "subtotal" to t.subtotal, "fee" to t.fee, "total" to t.total, "config" to p.get("config"))
        }
    }

    // ---- purchases ----

    private class Checkout(val user: JsonObject, val reservation: JsonObject, val provider: JsonObject, val totals: Totals, val request: JsonObject)

    /** Checks a purchase request against its reservation and the provider the endpoint serves. */
    private fun checkout(body: JsonObject, vararg identifiers: String): Checkout {
        val user = s.requireUser(body.str("publicKey"))
        val reservation = requireReservation(body.str("code"), user)
        applyPromo(reservation, body.str("promoCode"))
        val provider = provider(body.str("providerID")) ?: fail(404, "El proveedor de pago no existe")
        if (provider.str("identifier") !in identifiers) fail(400, "El proveedor ${provider.str("name")} no corresponde a este método de pago")
        val useBalance = body.get("useBalance")?.takeIf { !it.isJsonNull }?.asBoolean == true
        return Checkout(user, reservation, provider, totals(reservation, provider, useBalance), body)
    }

    private fun purchaseCode(): String = s.randomCode("SSL-", 4)

    /** Turns the reservation into a purchase with one ticket per seat, in the user's purchases. */
    private fun complete(c: Checkout): JsonObject {
        val r = c.reservation
        if (!s.reservations.contains(r) || r.int("expiration")!! <= s.now()) fail(410, "La reservación expiró")
        val event = s.event(r.int("eventID"))!!
        val (zone, section) = s.section(s.venue(event.int("venueID"))!!, r.int("sectionID"))!!
        val promo = r.get("promo")?.takeIf { it.isJsonObject }?.asJsonObject
        val seats = r.objects("seats")
        val feeShare = if (seats.isEmpty()) 0.0 else c.totals.fee / seats.size
        val extras = c.request.get("extras")?.takeIf { it.isJsonObject }?.asJsonObject
        event.objects("extras").forEach { extra ->
            seats.forEach { seat ->
                val value = extras?.getAsJsonObject(seat.str("id"))?.str(extra.str("value")!!)
                if (value.isNullOrBlank()) fail(400, "Falta \"${extra.str("name")}\" del asiento ${seat.str("code")}")
            }
        }
        val purchase = obj(
            "id" to s.newId(), "code" to purchaseCode(), "userId" to c.user.int("id"), "eventID" to event.int("id"),
            "provider" to c.provider.str("identifier"), "amount" to c.totals.total, "reservation" to r.str("code"),
            "tickets" to seats.map { seat ->
                obj("barcode" to (7501000L * 100000 + s.newId()).toString(), "eventID" to event.int("id"),
                    "sectionID" to section.int("sectionID"), "seatID" to (if (seat.get("general") == null) seat.int("id") else null),
                    "seatCode" to (if (seat.get("general") == null) seat.str("code") else null),
                    "discount" to (if (s.promoApplies(promo, zone.int("id"))) promo!!.str("comment") else null),
                    "subtotal" to seat.dbl("price"), "total" to money((seat.dbl("price") ?: 0.0) + feeShare),
                    "extras" to extras?.get(seat.str("id")))
            }
        )
        s.purchases.add(purchase)
        s.reservations.remove(r)
        if (c.totals.bonus > 0) s.addTransaction(c.user.int("id")!!, event.int("teamID")!!, "Compra ${purchase.str("code")}", -c.totals.bonus)
        if (r.get("isPreSale")?.asBoolean == true) {
            var left = seats.size
            preSaleOf(c.user, event).forEach { (registered, available) ->
                val used = minOf(left, available)
                registered.addProperty("used", (registered.int("used") ?: 0) + used)
                left -= used
            }
        }
        return purchase
    }

    private fun bmPay(body: JsonObject): JsonObject {
        val c = checkout(body, "bmpay")
        if (c.totals.total > 0) fail(402, "El total de la compra es de $%.2f; elige un método de pago".format(c.totals.total))
        val purchase = complete(c)
        return obj("amount" to 0.0, "operationID" to purchase.int("id"))
    }

    /** Card charge; above the 3-D Secure amount the processor answers 3005 so the app retries with openpay3ds. */
    private fun openpay(body: JsonObject): JsonObject {
        val c = checkout(body, "openpay-api")
        val token = body.str("token") ?: fail(400, "Falta el token de la tarjeta")
        val cvv = body.str("cvv2")
        if (cvv == null || !Regex("^\\d{3,4}$").matches(cvv)) fail(400, "El código de seguridad de la tarjeta no es válido", "providerErrorCode" to 2004)
        // No card is charged here. Any token passes unless its text contains "declin" in any case,
        // and 3-D Secure is asked for only when the total reaches the fixed settings amount, never
        // when that amount is unset. With real Openpay, a tokenized card charge is approved or
        // declined by the card's issuer and its anti-fraud checks.
        if (token.contains("declin", true)) fail(402, "La tarjeta fue declinada", "providerErrorCode" to 3001)
        if (c.totals.total >= (settings.dbl("threeDSAmount") ?: Double.MAX_VALUE))
            fail(402, "El banco requiere autenticación 3D Secure", "providerErrorCode" to 3005)
        val purchase = complete(c)
        return obj("amount" to c.totals.total, "operationID" to purchase.int("id"))
    }

    /** A payment the buyer finishes on a web page (3-D Secure or PayPal); the purchase is made on approval. */
    private fun webPayment(r: Request, identifier: String?): JsonObject {
        val body = r.json()
        val c = if (identifier != null) checkout(body, identifier) else checkout(body, "paypal-api", "paypal-plus")
        if (identifier == "openpay-3ds" && body.str("token").isNullOrBlank()) fail(400, "Falta el token de la tarjeta")
        if (body.str("urlOK").isNullOrBlank() || body.str("urlKO").isNullOrBlank()) fail(400, "Faltan las URL de regreso")
        val id = s.newId()
        val paymentID = "PAYID-" + s.randomCode("", 12)
        operations[id] = obj("id" to id, "kind" to (identifier ?: "paypal"), "paymentID" to paymentID, "amount" to c.totals.total)
        checkouts[id] = c
        return obj("url" to "${r.baseUrl}/payments/$id", "paymentID" to paymentID, "operationID" to id, "amount" to c.totals.total)
    }

    private val checkouts = HashMap<Int, Checkout>()

    /** PayPal Plus: executes an approved payment. */
    private fun executePaypal(r: Request): JsonObject {
        val id = r.q("operationID")?.toIntOrNull()
        val op = operations[id] ?: fail(404, "La operación no existe")
        if (op.str("paymentID") != r.q("paymentId")) fail(400, "El pago no corresponde a la operación")
        if (r.q("PayerID").isNullOrBlank()) fail(400, "Falta el PayerID")
        // PayPal is never contacted. The purchase is made once the paymentId matches and any
        // non-blank PayerID is sent, even if the approve page was never opened. With PayPal's
        // payment API, a payment can be executed only after the buyer approved it at PayPal.
        val purchase = finish(id!!)
        return obj("amount" to op.dbl("amount"), "operationID" to purchase.int("id"), "paymentID" to op.str("paymentID"))
    }

    private fun finish(id: Int): JsonObject {
        val op = operations[id] ?: fail(404, "La operación no existe")
        op.get("purchase")?.let { return it.asJsonObject }
        if (op.has("cancelled")) fail(409, "El pago fue cancelado")
        val purchase = complete(checkouts.getValue(id))
        op.add("purchase", purchase)
        return purchase
    }

    private fun oxxo(body: JsonObject): JsonObject {
        val c = checkout(body, "conekta-oxxo-pay")
        if (c.totals.total <= 0) fail(400, "No hay monto que pagar en OXXO")
        if (c.totals.total > 10000) fail(400, "OXXO acepta pagos de hasta $10,000.00")
        val purchase = complete(c)
        // The tickets are issued at once and the purchase is only marked pending_payment, with a
        // placeholder barcode image URL. With a real OXXO cash charge, the money is paid later at
        // a store.
        val reference = "9300" + (purchase.int("id")!!.toString().padStart(10, '0'))
        purchase.addProperty("status", "pending_payment")
        return obj("amount" to c.totals.total, "operationID" to purchase.int("id"), "payment" to obj(
            "barcode_url" to "https://assets.example/oxxo/barcode/$reference.png",
            "expires_at" to s.now() + (settings.int("oxxoDays") ?: 3) * 86400L,
            "object" to "cash_payment", "reference" to reference, "service_name" to "OxxoPay",
            "store_name" to "OXXO", "type" to "oxxo"))
    }

    /** SPEI transfer: the purchase waits for the transfer; the URL is the instructions document. */
    private fun spei(r: Request): JsonObject {
        val c = checkout(r.json(), "openpay-spei")
        if (c.totals.total <= 0) fail(400, "No hay monto que transferir")
        val purchase = complete(c)
        purchase.addProperty("status", "pending_payment")
        val id = purchase.int("id")!!
        // Every purchase gets the same fixed CLABE and a reference built from the purchase id. The
        // purchase and its tickets exist before any money moves. With a real SPEI charge, the
        // purchase stays pending until the bank transfer arrives.
        operations[id] = obj("id" to id, "kind" to "spei", "amount" to c.totals.total, "purchase" to purchase,
            "clabe" to "646180157000000004", "reference" to "SPEI" + id)
        return obj("url" to "${r.baseUrl}/payments/$id", "operationID" to id, "amount" to c.totals.total)
    }

    /** GET payments/<id>[/approve|/cancel]: the page a web payment URL opens, redirecting to urlOK or urlKO. */
    private fun paymentPage(r: Request): Any {
        val parts = r.path.split("/")
        val id = parts.firstOrNull()?.toIntOrNull()
        val op = operations[id] ?: throw HtmlPage(404, "<html><body>Operación no encontrada</body></html>")
        val c = checkouts[id]
        when (parts.getOrNull(1)) {
            "approve" -> {
                val location = try {
                    "${c!!.request.str("urlOK")}/${finish(id!!).str("code")}"
                } catch (e: ApiError) {
                    "${c!!.request.str("urlKO")}?error=" + URLEncoder.encode(e.body.str("error"), "UTF-8") + "&token=$id"
                }
                throw HtmlPage(302, "", location)
            }
            "cancel" -> if (!op.has("purchase")) {
                op.addProperty("cancelled", true)
                throw HtmlPage(302, "", "${c!!.request.str("urlKO")}?error=" +
                URLEncoder.encode("El pago fue cancelado", "UTF-8") + "&token=$id")
            }
        }
        val amount = "$%.2f MXN".format(op.dbl("amount"))
        val html = if (op.str("kind") == "spei") {
            "<html><body><h1>Pago por transferencia SPEI</h1><p>Monto: $amount</p><p>CLABE: ${op.str("clabe")}</p>" +
                "<p>Referencia: ${op.str("reference")}</p><p>Compra: ${op.getAsJsonObject("purchase").str("code")}</p></body></html>"
        } else {
            "<html><body><h1>${if (op.str("kind") == "openpay-3ds") "Autenticación 3D Secure" else "PayPal"}</h1><p>Monto: $amount</p>" +
                "<a id=\"approve\" href=\"$id/approve\">Autorizar pago</a> <a id=\"cancel\" href=\"$id/cancel\">Cancelar</a></body></html>"
        }
        throw HtmlPage(200, html)
    }

    // ---- the user's purchases ----

    private fun ticketJson(t: JsonObject): JsonObject {
        val event = s.event(t.int("eventID"))!!
        val venue = s.venue(event.int("venueID"))!!
        val (zone, section) = s.section(venue, t.int("sectionID"))!!
        val seatCode = t.str("seatCode") ?: t.int("seatID")?.let { id -> s.seats(section).firstOrNull { it.first == id }?.second }
        return obj("barcode" to t.str("barcode"), "zoneName" to zone.str("name"), "access" to section.str("access"),
            "sectionName" to section.str("name"), "seatCode" to (seatCode ?: "General"), "discount" to t.str("discount"),
            "subtotal" to t.dbl("subtotal"), "total" to t.dbl("total"), "event" to s.ticketEventJson(event))
    }

    private fun userPurchases(user: JsonObject): List<JsonObject> =
        s.purchases.filter { it.int("userId") == user.int("id") }.map { p ->
            obj("event" to s.ticketEventJson(s.event(p.int("eventID"))!!),
                "purchase" to obj("id" to p.int("id"), "code" to p.str("code")),
                "tickets" to p.objects("tickets").map { ticketJson(it) },
                "memberships" to p.objects("memberships").map { m -> obj("name" to m.str("name"), "tickets" to m.objects("tickets").map { ticketJson(it) }) })
        }

    /** Links a purchase made elsewhere (box office) to the user, by one of its barcodes (and its code, when given). */
    private fun linkPurchase(body: JsonObject): JsonObject {
        val user = s.requireUser(body.str("userPublicKey") ?: body.str("publicKey"))
        // The app's link form asks for the barcode alone and sends an empty purchase code.
        val code = body.str("purchaseCode")?.trim().orEmpty()
        val barcode = body.str("barcode")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Falta el código de barras")
        val purchase = s.purchases.firstOrNull { p ->
            (code.isEmpty() || p.str("code").equals(code, true)) &&
                (p.objects("tickets") + p.objects("memberships").flatMap { it.objects("tickets") }).any { it.str("barcode") == barcode }
        } ?: fail(404, "No encontramos una compra con ese código y boleto")
        when (purchase.int("userId")) {
            user.int("id") -> fail(409, "Esta compra ya está vinculada a tu cuenta")
            null -> purchase.addProperty("userId", user.int("id"))
            else -> fail(409, "Esta compra ya está vinculada a otra cuenta")
        }
        return obj("message" to "Compra ${purchase.str("code")} vinculada")
    }
}

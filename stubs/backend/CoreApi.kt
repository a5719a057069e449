/*
 * Part of the backend stand-in (see Backend.kt): the core service (v3-core: users, balances,
 * cards), the store's orders and the legal FAQ.
 */
package backend

import com.google.gson.JsonObject

class CoreApi(private val s: State) {

    private val sessionTypes = mapOf("FACEBOOK" to "Facebook", "ACCOUNT_KIT" to "Phone", "FIREBASE" to "Phone")

    fun register(b: Backend) {
        b.route("POST", "core", "user/login") { signIn(it.json()) }
        b.route("PATCH", "core", "user") { updateUser(it.json()) }
        b.route("GET", "core", "user/balances") { balances(it) }
        b.route("GET", "core", "user/cards") { r -> cardsOf(s.requireUser(r.q("publicKey"))) }
        b.route("GET", "core", "user/card/processors") { s.core.objects("processors") }
        b.route("POST", "core", "user/card") { saveCard(it.json()) }
        b.route("DELETE", "core", "user/card") { deleteCard(it.json()) }
        b.route("GET", "store", "orders") { orders(it) }
        b.route("GET", "legal", "faqs.js") { s.core.objects("faqs") }
    }

    /**
     * Finds the user who signed in with this provider token, or creates one. The providers are
     * stand-ins here, so any non-empty token of a known session type is taken as verified. A
     * FIREBASE session sends the user's ID token: the uid is taken from it, as a backend that
     * verifies the token does (the Firebase stand-in's token is "idtoken-<uid>"), and the uid is
     * what is matched and stored.
     */
    private fun signIn(body: JsonObject): JsonObject {
        val type = body.str("sessionType")?.uppercase() ?: fail(400, "Falta el tipo de sesión")
        val accountType = sessionTypes[type] ?: fail(400, "Tipo de sesión no soportado: $type")
        val token = (if (type == "FIREBASE") body.str("firebaseToken")?.removePrefix("idtoken-") else null) ?: body.str("accessToken")
        if (token.isNullOrBlank()) fail(401, "Token de acceso inválido")
        val existing = s.users.firstOrNull { u ->
            u.objects("logins").any { it.str("sessionType") == type && it.str("token") == token }
        }
        val user = if (existing != null) {
            existing.addProperty("isNew", false)
            existing
        } else {
            obj(
                "id" to s.newId(), "accountType" to accountType, "isNew" to true,
                "publicKey" to "pk_" + s.randomCode("", 16).lowercase(),
                "logins" to listOf(mapOf("sessionType" to type, "token" to token))
            ).also { s.users.add(it) }
        }
        return s.userJson(user)
    }

    /** Absent fields stay as they are. */
    private fun updateUser(body: JsonObject): JsonObject {
        val user = s.requireUser(body.str("publicKey"))
        body.str("name")?.let {
            if (it.isBlank()) fail(400, "El nombre no puede estar vacío")
            user.addProperty("name", it.trim())
        }
        body.str("email")?.let {
            if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(it.trim())) fail(400, "Correo electrónico inválido")
            user.addProperty("email", it.trim())
        }
        return s.userJson(user)
    }

    private fun balances(r: Request): List<JsonObject> {
        val user = s.requireUser(r.q("publicKey"))
        val userId = user.int("id")!!
        val teamFilter = r.q("teamID")?.toIntOrNull()
        val teams = (s.wallets.filter { it.int("userId") == userId }.mapNotNull { it.int("teamID") } +
            s.transactions.filter { it.int("userId") == userId }.mapNotNull { it.int("teamID") }).distinct()
        return teams.filter { teamFilter == null || it == teamFilter }.map { teamID ->
            obj(
                "teamID" to teamID,
                "name" to (s.wallets.firstOrNull { it.int("teamID") == teamID }?.str("name") ?: "Monedero"),
                "balance" to s.balance(userId, teamID),
                "transactions" to s.transactions.filter { it.int("userId") == userId && it.int("teamID") == teamID }
                    .sortedByDescending { it.int("createdAt") }
                    .map { obj("id" to it.int("id"), "comment" to it.str("comment"), "createdAt" to it.get("createdAt").asLong, "amount" to it.dbl("amount")) }
            )
        }
    }

    private fun processor(id: Int?): JsonObject? = s.core.objects("processors").firstOrNull { it.int("id") == id }

    private fun cardsOf(user: JsonObject): List<JsonObject> =
        s.cards.filter { it.int("userId") == user.int("id") }.map { card ->
            card.copy().apply {
                remove("userId")
                add("tokens", jsonArray(card.objects("tokens").map { t -> t.copy().apply { add("processor", toJson(processor(t.int("processorID")))) } }))
            }
        }

    /**
     * Saves a card from its processor tokens and answers the whole list. The card's details come
     * from the token: the stand-in processor puts no card data behind it, so the last four digits
     * found in the token (or its last four characters) stand for the number.
     */
    private fun saveCard(body: JsonObject): List<JsonObject> {
        val user = s.requireUser(body.str("publicKey"))
        val tokens = body.objects("tokens")
        if (tokens.isEmpty()) fail(400, "La tarjeta no tiene tokens")
        tokens.forEach {
            if (processor(it.int("processorID")) == null) fail(400, "Procesador de tarjetas desconocido: ${it.str("processorID")}")
            if (it.str("token").isNullOrBlank()) fail(400, "Token de tarjeta vacío")
        }
        val mine = s.cards.filter { it.int("userId") == user.int("id") }
        val known = mine.firstOrNull { c -> c.objects("tokens").any { t -> tokens.any { it.str("token") == t.str("token") } } }
        if (known == null) {
            val token = tokens.first().str("token")!!
            val digits = Regex("\\d+").findAll(token).map { it.value }.joinToString("")
            val last4 = if (digits.length >= 4) digits.takeLast(4) else token.takeLast(4).uppercase()
            s.cards.add(obj(
                "userId" to user.int("id"), "id" to s.newId(), "cardNumber" to "XXXX-XXXX-XXXX-$last4",
                "cardName" to user.str("name"), "cardBrand" to when (digits.firstOrNull()) { '5' -> "mastercard"; else -> "visa" },
                "tokens" to tokens.map { obj("processorID" to it.int("processorID"), "token" to it.str("token"), "deviceSessionID" to it.str("deviceSessionID")) }
            ))
        }
        return cardsOf(user)
    }

    private fun deleteCard(body: JsonObject): List<JsonObject> {
        val user = s.requireUser(body.str("publicKey"))
        val card = s.cards.firstOrNull { it.int("userId") == user.int("id") && it.int("id") == body.int("cardId") }
            ?: fail(404, "La tarjeta no existe")
        s.cards.remove(card)
        return cardsOf(user)
    }

    private fun orders(r: Request): JsonObject {
        val auth = r.header("Authorization") ?: fail(401, "Falta el encabezado Authorization")
        val user = s.requireUser(auth.removePrefix("Bearer").trim())
        return obj("orders" to s.core.objects("storeOrders").filter { it.int("userId") == user.int("id") }.map {
            obj("id" to it.str("id"), "store" to it.get("store"), "total" to it.dbl("total"), "status" to it.str("status"),
                "createdAt" to s.format(java.util.Date((s.now() - (it.int("daysAgo") ?: 0) * 86400L) * 1000), "yyyy-MM-dd'T'HH:mm:ss", utc = true))
        })
    }
}

/*
 * Part of the backend stand-in (see Backend.kt): the team media service (v3-media: stickers,
 * calendar matches, players) and the rest/query actions (campaign ad, news feed pages, banners).
 * The calendar is made from the sports service's games of the club the team id maps to.
 */
package backend

import com.google.gson.JsonObject

class TeamApi(private val s: State) {

    fun register(b: Backend) {
        b.route("GET", "media", "selfie/stickers") { r ->
            s.teams.objects("stickers").filter { it.str("teamID") == teamID(r) }.map { obj("image" to it.str("image"), "link" to it.str("link")) }
        }
        b.route("GET", "media", "team/matches") { matches(teamID(it)) }
        b.route("GET", "media", "team/players") { r ->
            s.teams.objects("players").filter { it.str("teamID") == teamID(r) }.sortedBy { it.int("number") ?: 999 }
        }
        b.route("POST", "rest", "query") { query(it.json()) }
    }

    private fun teamID(r: Request): String =
        r.q("teamID")?.takeIf { it.isNotBlank() } ?: fail(400, "Falta el parámetro teamID")

    /** The club's games of the current season: dates in epoch seconds, bmId = the ticket event of the game. */
    private fun matches(teamID: String): List<JsonObject> {
        val club = s.sports.getAsJsonObject("clubs").get(teamID)?.asInt ?: return emptyList()
        val important = s.teams.get("importantGames").asJsonArray.map { it.asInt }
        val rounds = s.sports.objects("rounds")
        return s.sports.objects("games").filter { it.int("id_team_1") == club || it.int("id_team_2") == club }
            .sortedBy { s.gameDate(it) }
            .map { g ->
                val event = s.tickets.objects("events").firstOrNull { it.int("gameID") == g.int("id") && (it.int("showInApp") ?: 0) > 0 }
                val round = rounds.firstOrNull { it.int("id") == g.int("id_round") }
                obj("id" to "g${g.int("id")}", "date" to s.gameDate(g).time / 1000, "venue" to g.str("venue"),
                    "description" to (round?.str("name") ?: "Temporada regular"),
                    "isLocal" to (if (g.int("id_team_1") == club) 1 else 0),
                    "isImportant" to (if (g.int("id") in important) 1 else 0),
                    "bmId" to event?.int("id"),
                    "homeTeam" to calendarTeam(g.int("id_team_1")), "awayTeam" to calendarTeam(g.int("id_team_2")))
            }
    }

    private fun calendarTeam(id: Int?): JsonObject? = s.sportsTeam(id)?.let {
        obj("id" to it.str("id"), "name" to it.str("name"), "shortName" to it.getAsJsonObject("entity").str("description"),
            "logo" to "https://api.example/" + it.str("full_url_logo"))
    }

    private fun query(body: JsonObject): Any {
        val team = body.str("team_id") ?: fail(400, "Falta team_id")
        return when (body.str("action")) {
            "getCampaignAd" -> s.teams.objects("ads").firstOrNull { it.str("teamID") == team }?.let { obj("image" to it.str("image")) }
                ?: fail(404, "El equipo no tiene anuncios")
            "listCampaignNewsFeedItems" -> news(team, body.int("first"), body.str("after"))
            "getTeamBanners" -> s.teams.objects("banners").filter { it.str("teamID") == team }.map { obj("type" to it.int("type"), "image" to it.str("image")) }
            else -> fail(400, "Acción desconocida: ${body.str("action")}")
        }
    }

    /** A page of the news feed, newest first: at most [first] items after the item whose id is [after]. */
    private fun news(team: String, first: Int?, after: String?): JsonObject {
        val all = s.teams.objects("news").filter { it.str("teamID") == team }.sortedBy { it.int("daysAgo") }
        val start = if (after.isNullOrEmpty()) 0 else all.indexOfFirst { it.str("id") == after }.let {
            if (it < 0) fail(400, "Cursor inválido") else it + 1
        }
        val page = all.drop(start).take(first ?: all.size)
        val next = if (start + page.size < all.size) page.lastOrNull()?.str("id") else null
        return obj("items" to page.map {
            obj("id" to it.str("id"), "image" to it.str("image"), "title" to it.str("title"), "content" to it.str("content"),
                "date" to s.format(java.util.Date((s.now() - (it.int("daysAgo") ?: 0) * 86400L) * 1000), "yyyy-MM-dd'T'HH:mm:ss"),
                "source" to it.str("source"))
        }, "nextToken" to next)
    }
}

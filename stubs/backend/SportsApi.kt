/*
 * Part of the backend stand-in (see Backend.kt): the sports (league) service. Every call is a POST
 * with a multipart or form-urlencoded body. Standings are computed from the season's played games.
 */
package backend

import com.google.gson.JsonObject
import java.util.Date

class SportsApi(private val s: State) {

    fun register(b: Backend) {
        b.route("POST", "sports", "seasons/all") { obj("items" to s.sports.objects("seasons")) }
        b.route("POST", "sports", "seasons/rankings/category") { r -> standings(season(r), "general") }
        b.route("POST", "sports", "games/filtered") { filtered(it) }
        b.route("POST", "sports", "games/last") { r -> single(r, last = true) }
        b.route("POST", "sports", "games/next") { r -> single(r, last = false) }
        b.route("POST", "sports", "rounds/season") { r ->
            val season = season(r)
            obj("items" to s.sports.objects("rounds").filter { it.int("id_season") == season.int("id") })
        }
        b.route("POST", "sports", "standings/season") { standings(season(it), "general") }
        b.route("POST", "sports", "local_standings/season") { standings(season(it), "local") }
        b.route("POST", "sports", "visitor_standings/season") { standings(season(it), "visitor") }
        b.route("POST", "sports", "offensive_standings/season") { standings(season(it), "offensive") }
        b.route("POST", "sports", "defensive_standings/season") { standings(season(it), "defensive") }
    }

    private fun season(r: Request): JsonObject {
        val id = r.field("id_season")?.toIntOrNull() ?: fail(400, "Falta id_season")
        return s.sports.objects("seasons").firstOrNull { it.int("id") == id } ?: fail(404, "La temporada no existe")
    }

    private fun roundOf(game: JsonObject) = s.sports.objects("rounds").first { it.int("id") == game.int("id_round") }

    private fun seasonGames(seasonID: Int?) = s.sports.objects("games").filter { roundOf(it).int("id_season") == seasonID }

    /** A game counts once its tip-off has passed and it has a score. */
    private fun played(g: JsonObject) = g.has("score_1") && s.gameDate(g).before(Date())

    private fun gameJson(g: JsonObject, with: List<String>): JsonObject {
        val start = s.gameDate(g)
        val end = Date(start.time + 2 * 3600_000L)
        val now = Date()
        val league = s.sports.getAsJsonObject("league")
        val t1 = s.sportsTeam(g.int("id_team_1"))!!
        val t2 = s.sportsTeam(g.int("id_team_2"))!!
        val round = roundOf(g)
        val out = obj(
            "id" to g.int("id"), "number" to g.int("number"),
            "score_1" to (if (played(g)) g.int("score_1") else 0), "score_2" to (if (played(g)) g.int("score_2") else 0),
            "url_live" to "https://live.basket.example/game/${g.int("id")}", "fiba_id" to g.str("fiba_id"),
            "id_round" to g.int("id_round"), "id_team_1" to t1.int("id"), "id_team_2" to t2.int("id"), "id_event" to g.int("id_event"),
            "name" to "${t1.str("name")} vs ${t2.str("name")}",
            "participant_a" to t1.str("name"), "participant_b" to t2.str("name"),
            "participant_1" to participant(t1), "participant_2" to participant(t2),
            "event" to obj("id" to g.int("id_event"), "venue" to g.str("venue"), "phone" to league.str("phone"),
                "email" to league.str("email"), "website" to league.str("website"),
                "date_start" to s.format(start, "yyyy-MM-dd"), "date_end" to s.format(end, "yyyy-MM-dd"),
                "time_start" to s.format(start, "HH:mm:ss"), "time_end" to s.format(end, "HH:mm:ss"),
                "is_live" to (now.after(start) && now.before(end)))
        )
        if ("team_1" in with) out.add("team_1", t1)
        if ("team_2" in with) out.add("team_2", t2)
        if ("round" in with || "round.season" in with) out.add("round", round.copy().apply {
            if ("round.season" in with) add("season", s.sports.objects("seasons").firstOrNull { it.int("id") == round.int("id_season") })
        })
        return out
    }

    private fun participant(team: JsonObject) =
        obj("id" to team.getAsJsonObject("entity").int("id"), "name" to team.str("name"), "description" to team.getAsJsonObject("entity").str("description"))

    /** Games of a team or of a round, in date order, embedding what with[] asks for. */
    private fun filtered(r: Request): JsonObject {
        val form = r.form()
        val team = form["id_team"]?.firstOrNull()?.toIntOrNull()
        val round = form["id_round"]?.firstOrNull()?.toIntOrNull()
        val with = form["with[]"] ?: emptyList()
        val all = s.sports.objects("games")
        val games = all.filter { team == null || it.int("id_team_1") == team || it.int("id_team_2") == team }
            .filter { round == null || it.int("id_round") == round }
            .sortedBy { s.gameDate(it) }
        return obj("recordsTotal" to all.size, "recordsFiltered" to games.size, "items" to games.map { gameJson(it, with) })
    }

    /** The last played game or the next one to play (of a team when id_team is given), with its round. */
    private fun single(r: Request, last: Boolean): JsonObject {
        val form = r.form()
        val team = form["id_team"]?.firstOrNull()?.toIntOrNull()
        val with = form["with[]"] ?: listOf("round")
        val games = s.sports.objects("games")
            .filter { team == null || it.int("id_team_1") == team || it.int("id_team_2") == team }
            .sortedBy { s.gameDate(it) }
        val game = if (last) games.lastOrNull { played(it) } else games.firstOrNull { !played(it) && s.gameDate(it).after(Date()) }
        return obj("item" to listOfNotNull(game).map { gameJson(it, with) })
    }

    private class Row(val team: JsonObject) {
        var games = 0; var won = 0; var lost = 0; var pointsFor = 0; var pointsAgainst = 0
        val leaguePoints get() = won * 2 + lost
    }

    /**
     * general: league points (2 a win, 1 a loss); local / visitor: the same over home / away games;
     * offensive: points scored and their average; defensive: points allowed and their average.
     */
    private fun standings(season: JsonObject, kind: String): JsonObject {
        val teams = s.sports.objects("teams")
        val rows = teams.associate { it.int("id")!! to Row(it) }
        seasonGames(season.int("id")).filter { played(it) }.forEach { g ->
            val (a, b) = g.int("score_1")!! to g.int("score_2")!!
            listOf(Triple(g.int("id_team_1")!!, a, b), Triple(g.int("id_team_2")!!, b, a)).forEachIndexed { i, (team, own, other) ->
                if (kind == "local" && i != 0 || kind == "visitor" && i != 1) return@forEachIndexed
                rows.getValue(team).apply { games++; if (own > other) won++ else lost++; pointsFor += own; pointsAgainst += other }
            }
        }
        val average = { r: Row, v: Int -> if (r.games == 0) 0f else Math.round(v * 10f / r.games) / 10f }
        val sorted = when (kind) {
            "offensive" -> rows.values.sortedByDescending { average(it, it.pointsFor) }
            "defensive" -> rows.values.sortedBy { if (it.games == 0) Float.MAX_VALUE else average(it, it.pointsAgainst) }
            else -> rows.values.sortedWith(compareByDescending<Row> { it.leaguePoints }.thenByDescending { it.pointsFor - it.pointsAgainst })
        }
        val places = HashMap<Int, Int>()
        val items = sorted.map { row ->
            val conference = row.team.int("id_conference")!!
            val place = (places[conference] ?: 0) + 1
            places[conference] = place
            val out = obj(
                "id" to season.int("id")!! * 1000 + row.team.int("id")!!, "id_conference" to conference, "id_creator" to 1,
                "id_season" to season.int("id"), "id_team" to row.team.int("id"), "place" to place, "source" to kind, "team" to row.team
            )
            when (kind) {
                "offensive" -> { out.addProperty("points", row.pointsFor); out.addProperty("average", average(row, row.pointsFor)); out.addProperty("games", row.games) }
                "defensive" -> { out.addProperty("points", row.pointsAgainst); out.addProperty("average", average(row, row.pointsAgainst)); out.addProperty("games", row.games) }
                else -> {
                    out.addProperty("games", row.games); out.addProperty("games_won", row.won); out.addProperty("games_lost", row.lost)
                    out.addProperty("points", row.leaguePoints); out.addProperty("points_in_favor", row.pointsFor); out.addProperty("points_against", row.pointsAgainst)
                }
            }
            out
        }
        val seasonJson = season.copy().apply {
            add("participants", jsonArray(teams.map { t ->
                obj("id" to t.getAsJsonObject("entity").int("id"), "name" to t.str("name"),
                    "conference_name" to t.getAsJsonObject("conference").str("name"), "description" to t.getAsJsonObject("entity").str("description"))
            }))
        }
        return obj("item_season" to seasonJson, "items_standing" to items)
    }
}

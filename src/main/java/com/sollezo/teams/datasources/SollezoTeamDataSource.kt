/*
 * Retrofit interface for GET endpoints that each send the team ID as the teamID query parameter
 * and return a Single list of stickers, calendar matches or players.
 */
package com.sollezo.teams.datasources

import com.sollezo.teams.db.entity.CalendarMatch
import com.sollezo.teams.models.TeamPlayer
import com.sollezo.teams.models.TeamSticker
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface SollezoTeamDataSource {

    @GET("selfie/stickers")
    fun getStickers(@Query("teamID") teamId: String): Single<List<TeamSticker>>

    @GET("team/matches")
    fun getTeamCalendar(@Query("teamID") teamId: String): Single<List<CalendarMatch>>

    @GET("team/players")
    fun getTeamPlayers(@Query("teamID") teamId: String): Single<List<TeamPlayer>>
}

/*
 * Declares a Retrofit service for a sports backend in which each method POSTs to a relative path
 * and returns an RxJava Single that emits one parsed response or an error. Season, round and
 * standings calls send multipart parts, while game calls send URL-encoded form fields. Every call
 * also carries app_version and lang, which default to 1 and "es". The interface holds no state,
 * and Retrofit generates the implementation, resolving each path against the base URL it is built
 * with.
 */
package com.sollezo.basketball.datasources

import com.sollezo.basketball.models.BMBasketballGame
import com.sollezo.basketball.models.BMBasketballGamesResponse
import com.sollezo.basketball.models.BMBasketballResponseItem
import com.sollezo.basketball.models.BMBasketballResponseItems
import com.sollezo.basketball.models.BMBasketballRound
import com.sollezo.basketball.models.BMBasketballSeason
import com.sollezo.basketball.models.StandingsResponse

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Ends with a slash because Retrofit requires base URLs to end in "/", so a relative path such as
 * "seasons/all" is appended after "sports/" instead of replacing it.
 */
const val LNBP_API_ENDPOINT: String = "https://backend.example/sports/"

interface LNBPDataSource {

    @Multipart
    @POST("seasons/all")
    fun getSeasons(
            @Part("app_version") appVersion: Int = 1,
            @Part("lang") lang: String = "es"
    ): Single<BMBasketballResponseItems<BMBasketballSeason>>

    /**
     * Both id_season and id_category are required, and each Int is sent as the text of a separate
     * part.
     */
    @Multipart
    @POST("seasons/rankings/category")
    fun getSeasonRankings(
            @Part("id_season") seasonId: Int,
            @Part("id_category") categoryId: Int,
            @Part("app_version") appVersion: Int = 1,
            @Part("lang") lang: String = "es"
    ): Single<StandingsResponse>

    @FormUrlEncoded
    @POST("games/filtered")
    fun getGames(
            @Field("id_team") teamId: Int? = null,
            @Field("id_round") roundId: Int? = null,
            @Field("with[]") with: List<String> = listOf("team_1", "team_2", "round.season"),
            @Field("app_version") appVersion: Int = 1,
            @Field("lang") lang: String = "es"
    ): Single<BMBasketballGamesResponse>

    /**
     * As in getGames, a null teamId sends no id_team field.
     */
    @FormUrlEncoded
    @POST("games/last")
    fun getLastGame(
            @Field("id_team") teamId: Int? = null,
            @Field("app_version") appVersion: Int = 1,
            @Field("lang") lang: String = "es"
    ): Single<BMBasketballResponseItem<BMBasketballGame>>

    @FormUrlEncoded
    @POST("games/next")
    fun getNextGame(
            @Field("id_team") teamId: Int? = null,
            @Field("app_version") appVersion: Int = 1,
            @Field("lang") lang: String = "es"
    ): Single<BMBasketballResponseItem<BMBasketballGame>>

    @Multipart
    @POST("rounds/season")
    fun getSeasonRounds(
        @Part("id_season") seasonId: Int,
        @Part("app_version") appVersion: Int = 1,
        @Part("lang") lang: String = "es"
    ): Single<BMBasketballResponseItems<BMBasketballRound>>

    /**
     * This method and the four below it share one signature and the StandingsResponse type, so
     * only the path selects which standings are returned.
     */
    @Multipart
    @POST("standings/season")
    fun getStandings(
        @Part("id_season") seasonId: Int,
        @Part("app_version") appVersion: Int = 1,
        @Part("lang") lang: String = "es"
    ): Single<StandingsResponse>

    @Multipart
    @POST("local_standings/season")
    fun getLocalStandings(
        @Part("id_season") seasonId: Int,
        @Part("app_version") appVersion: Int = 1,
        @Part("lang") lang: String = "es"
    ): Single<StandingsResponse>

    @Multipart
    @POST("visitor_standings/season")
    fun getVisitorStandings(
        @Part("id_season") seasonId: Int,
        @Part("app_version") appVersion: Int = 1,
        @Part("lang") lang: String = "es"
    ): Single<StandingsResponse>

    @Multipart
    @POST("offensive_standings/season")
    fun getOffensiveStandings(
        @Part("id_season") seasonId: Int,
        @Part("app_version") appVersion: Int = 1,
        @Part("lang") lang: String = "es"
    ): Single<StandingsResponse>

    @Multipart
    @POST("defensive_standings/season")
    fun getDefensiveStandings(
        @Part("id_season") seasonId: Int,
        @Part("app_version") appVersion: Int = 1,
        @Part("lang") lang: String = "es"
    ): Single<StandingsResponse>
}

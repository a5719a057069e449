/*
 * Retrofit interface whose three calls all POST a BMRestRequest body to the same query path, so
 * the request object, not the URL, picks the operation; each reply is parsed into a Single of the
 * stated type.
 */
package com.sollezo.teams.datasources

import com.sollezo.core.models.BMRestRequest
import com.sollezo.teams.models.CampaignAd
import com.sollezo.teams.models.MediaItem
import com.sollezo.teams.models.Sponsor
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface SollezoRestTeamDataSource {

    @POST("query")
    fun getAd(@Body request: BMRestRequest): Single<CampaignAd>

    @POST("query")
    fun getNews(@Body request: BMRestRequest): Single<ItemsResponse<MediaItem>>

    @POST("query")
    fun getTeamSponsors(@Body request: BMRestRequest): Single<List<Sponsor>>
}

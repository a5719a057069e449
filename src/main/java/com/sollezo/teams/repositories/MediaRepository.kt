/*
 * Declares media access for a team screen: a paged news feed, a latest-news holder, and requests
 * for news, an ad and stickers. Each request returns a Disposable and reports through an optional
 * ResponseHandler callback.
 */
package com.sollezo.teams.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagedList
import com.sollezo.core.models.ResponseHandler
import com.sollezo.teams.models.CampaignAd
import com.sollezo.teams.models.MediaItem
import com.sollezo.teams.models.TeamSticker
import com.sollezo.teams.ui.media.TeamMediaAdapterItem
import io.reactivex.disposables.Disposable

interface MediaRepository {

    val pagedNewsFeedItems: LiveData<PagedList<TeamMediaAdapterItem>>

    val latestNews: MutableLiveData<List<TeamMediaAdapterItem>>

    fun getNews(
            first: Int? = null,
            onResponse: ((ResponseHandler<List<MediaItem>>) -> Unit)? = null
    ): Disposable

    fun getAd(onResponse: ((ResponseHandler<CampaignAd>) -> Unit)? = null): Disposable

    fun getStickers(onResponse: ((ResponseHandler<List<TeamSticker>>) -> Unit)? = null): Disposable
}

/*
 * Thin view model that exposes the repository's paged feed and latest-news LiveData to the UI as
 * they are. It forwards news, ad and sticker requests to the repository inside launch, passing
 * each caller's response callback through unchanged.
 */
package com.sollezo.teams.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagedList

import com.sollezo.core.models.ResponseHandler
import com.sollezo.core.viewmodels.RxViewModel
import com.sollezo.teams.models.CampaignAd
import com.sollezo.teams.models.MediaItem
import com.sollezo.teams.models.TeamSticker
import com.sollezo.teams.repositories.MediaRepository
import com.sollezo.teams.ui.media.TeamMediaAdapterItem

class MediaViewModel(private val mediaRepository: MediaRepository) : RxViewModel() {

    val pagedNewsFeedItems: LiveData<PagedList<TeamMediaAdapterItem>> = mediaRepository.pagedNewsFeedItems
    /**
     * Exposed as MutableLiveData rather than LiveData, so callers holding this view model can also
     * post to it.
     */
    val latestNews: MutableLiveData<List<TeamMediaAdapterItem>> = mediaRepository.latestNews

    /**
     * Both arguments default to null and are handed straight to the repository.
     */
    fun getNews(first: Int? = null, onResponse: (ResponseHandler<List<MediaItem>>.() -> Unit)? = null) =
            launch { mediaRepository.getNews(first, onResponse) }

    fun getAd(onResponse: ResponseHandler<CampaignAd>.() -> Unit) =
            launch { mediaRepository.getAd(onResponse) }

    fun getStickers(onResponse: ResponseHandler<List<TeamSticker>>.() -> Unit) =
            launch { mediaRepository.getStickers(onResponse) }
}

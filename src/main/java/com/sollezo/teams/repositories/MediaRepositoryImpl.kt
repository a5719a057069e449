/*
 * Serves team media by wrapping two data sources: news and ads come from the media data source,
 * and stickers come from the team data source for this team id. Each request is subscribed with
 * the scheduler provider. Its outcome becomes a ResponseHandler holding either the result or the
 * error's localized message, and this is passed to the caller's optional callback. The paged feed
 * is built on the same media data source.
 */
package com.sollezo.teams.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.sollezo.core.extensions.with
import com.sollezo.core.models.ResponseHandler
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.teams.datasources.MediaDataSource
import com.sollezo.teams.datasources.SollezoTeamDataSource
import com.sollezo.teams.models.CampaignAd
import com.sollezo.teams.models.MediaItem
import com.sollezo.teams.models.TeamSticker
import com.sollezo.teams.ui.media.TeamMediaAdapterItem
import io.reactivex.disposables.Disposable

class MediaRepositoryImpl(
        private val mediaDataSource: MediaDataSource,
        private val schedulerProvider: SchedulerProvider,
        private val teamDataSource: SollezoTeamDataSource,
        private val teamId: String
) : MediaRepository {

    /**
     * Each read of this property builds a new paged-list LiveData, using
     * MediaDataSource.MAX_PAGE_SIZE as the page size.
     */
    override val pagedNewsFeedItems: LiveData<PagedList<TeamMediaAdapterItem>>
        get() = LivePagedListBuilder(object : DataSource.Factory<String, TeamMediaAdapterItem>() {
            override fun create(): DataSource<String, TeamMediaAdapterItem> {
                // Always returns the same mediaDataSource instance.
                return mediaDataSource
            }
        }, MediaDataSource.MAX_PAGE_SIZE).build()

    override val latestNews = MutableLiveData<List<TeamMediaAdapterItem>>()

    /**
     * first is passed unchanged to the data source, and the callback receives only response.items
     * rather than the whole response.
     */
    override fun getNews(first: Int?, onResponse: ((ResponseHandler<List<MediaItem>>) -> Unit)?): Disposable {
        val source = this.mediaDataSource.getNews(first)

        return source
                .with(this.schedulerProvider)
                .subscribe { response, error ->
                    error?.let {
                        // A Single delivers either a value or an error, so only one of these two
                        // blocks calls onResponse per request.
                        onResponse?.invoke(
                                ResponseHandler(
                                        error = error.localizedMessage
                                )
                        )
                    }
                    response?.let {
                        onResponse?.invoke(
                                ResponseHandler(
                                        response = response.items
                                )
                        )
                    }
                }
    }

    override fun getAd(onResponse: ((ResponseHandler<CampaignAd>) -> Unit)?): Disposable {
        val source = this.mediaDataSource.getAd()

        return source
                .with(this.schedulerProvider)
                .subscribe { response, error ->
                    error?.let {
                        onResponse?.invoke(
                                ResponseHandler(
                                        error = error.localizedMessage
                                )
                        )
                    }
                    // Unlike in getNews, the ad response is handed over as is.
                    response?.let {
                        onResponse?.invoke(
                                ResponseHandler(
                                        response = response
                                )
                        )
                    }
                }
    }

    override fun getStickers(onResponse: ((ResponseHandler<List<TeamSticker>>) -> Unit)?): Disposable {
        // Response and error go into one ResponseHandler, so the callback fires once with one of
        // them null instead of through separate branches.
        return this.teamDataSource.getStickers(teamId)
                .with(this.schedulerProvider)
                .subscribe { response, error ->
                    onResponse?.invoke(ResponseHandler(response = response, error = error?.localizedMessage))
                }
    }

}

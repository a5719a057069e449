/*
 * Supplies a paged list of team media by requesting news-feed pages from the REST query endpoint,
 * using the server's next-page token as the page key. loadInitial and loadAfter both call getNews,
 * which wraps the team ID and paging values in a BMRestRequest. Each response is fetched on the io
 * scheduler and handed to the paging callback on the main thread. Only the first page is prefixed
 * with the result of generateCustomItems, which returns nothing here unless a subclass overrides
 * it.
 */
package com.sollezo.teams.datasources

import android.util.Log
import androidx.paging.PageKeyedDataSource
import com.sollezo.core.models.BMRestRequest
import com.sollezo.teams.models.CampaignAd
import com.sollezo.teams.models.MediaItem
import com.sollezo.teams.ui.media.TeamMediaAdapterItem
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

open class MediaDataSource(private val dataSource: SollezoRestTeamDataSource,
                           private val teamID: String): PageKeyedDataSource<String, TeamMediaAdapterItem>() {

    companion object {
        private val TAG = MediaDataSource::class.java.simpleName
        const val MAX_PAGE_SIZE = 4
        /**
         * Sent as the `first` count on every page request, so each page asks for three items
         * whatever params.requestedLoadSize says.
         */
        private const val AD_FREQUENCY = 3
    }

    final override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<String, TeamMediaAdapterItem>) {

        Log.d(TAG, "loadInitial: requestedLoadSize=${params.requestedLoadSize}")

        // On error only the stack trace is printed and the callback is never called, so that page
        // stays unloaded.
        getNews(AD_FREQUENCY).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val adItems = generateCustomItems(response.items)
                    // Custom items come before the media items, and the previous key is null, so
                    // the first page has nothing before it; nextToken becomes the key later passed
                    // to loadAfter.
                    callback.onResult(adItems + response.items.map { TeamMediaAdapterItem.TeamMediaItem(it) },
                            null, response.nextToken)
                }, { it.printStackTrace() })
    }

    final override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<String, TeamMediaAdapterItem>) {

        Log.d(TAG, "loadAfter: key=${params.key}")

        // params.key is the nextToken returned with the previous page, sent as `after`.
        getNews(AD_FREQUENCY, params.key).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    callback.onResult( response.items.map { TeamMediaAdapterItem.TeamMediaItem(it) }, response.nextToken)
                }, { it.printStackTrace() })
    }

    final override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<String, TeamMediaAdapterItem>) {
        // No page before the current one is fetched; invalidating marks this source invalid so the
        // paging library stops loading from it.
        invalidate()
    }

    open fun generateCustomItems(items: List<MediaItem>): List<TeamMediaAdapterItem.CustomItem> {
        return emptyList()
    }

    fun getAd(campaignAdType: String? = null): Single<CampaignAd> {
        return dataSource.getAd(BMRestRequest("getCampaignAd", teamID))
    }

    fun getNews(first: Int?, after: String? = null): Single<ItemsResponse<MediaItem>> {
        return dataSource.getNews(BMRestRequest("listCampaignNewsFeedItems", teamID, first, after))
    }
}

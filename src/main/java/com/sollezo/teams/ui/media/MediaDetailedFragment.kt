/*
 * Shows one media item in detail and keeps it in sync with the shared detail view model. Each new
 * current item rewrites the text fields, picks a source icon and publisher label, and loads its
 * image twice through Glide: first as a bitmap to size the container, then into the image view.
 * Related news goes to the list adapter, and an ad is fetched from the media view model and shown
 * the same two-step way. The related-media request runs last, after every observer is registered.
 */
package com.sollezo.teams.ui.media

import android.graphics.Bitmap
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.sollezo.core.extensions.formatISODate
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.teams.R
import com.sollezo.teams.extensions.resolveTwitter
import com.sollezo.teams.viewmodels.MediaDetailedViewModel
import com.sollezo.teams.viewmodels.MediaViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.android.synthetic.main.fragment_media_detailed.view.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class MediaDetailedFragment : Fragment() {

    companion object {

        const val ARG_MEDIA_ITEM = "MEDIA_ITEM"

        @JvmStatic
        fun newInstance() = MediaDetailedFragment()
    }

    private val mediaViewModel: MediaViewModel by viewModel()

    /**
     * Obtained through Koin's sharedViewModel, so it lives in the host activity's scope and other
     * fragments of that activity see the same current item and related news.
     */
    internal val mediaDetailedViewModel: MediaDetailedViewModel by sharedViewModel()

    /**
     * Lazy, so one adapter is built on first use and kept across view recreation. Each new view
     * reattaches that same instance.
     */
    private val relatedMediaAdapter: RelatedMediaAdapter by lazy {
        RelatedMediaAdapter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_media_detailed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().rvRelatedMedia.adapter = relatedMediaAdapter

        mediaDetailedViewModel.currentMediaItem.nonNullObserve(viewLifecycleOwner) {
            // Title, content, date and source are filled for every item, with or without an image.
            requireView().tvTitle.text = it.title
            // A null content sets the text to null, which clears the previous item's text instead
            // of leaving it on screen. Otherwise HTML is rendered in legacy mode.
            requireView().tvContent.text = it.content?.let { content ->
                HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            // A null date shows an empty string, but the date view is still made visible.
            requireView().tvDate.text = it.date?.formatISODate("dd/MM/yyyy") ?: ""
            requireView().tvDate.visibility = View.VISIBLE

            // A null source, or any value not matched below, leaves the icon and publisher label
            // from the previous item unchanged.
            it.source?.let { source ->
                when (source) {
                    "INSTAGRAM" -> {
                        requireView().ivMediaSource.setImageResource(R.drawable.ic_instagram)
                        requireView().tvPublisher.text = getString(R.string.instagram)
                    }
                    "SOLLEZO" -> {
                        requireView().ivMediaSource.setImageResource(R.drawable.ic_news)
                        requireView().tvPublisher.text = getString(R.string.news_single)
                    }
                    "YOUTUBE" -> {
                        requireView().ivMediaSource.setImageResource(R.drawable.ic_youtube)
                        requireView().tvPublisher.text = getString(R.string.youtube)
                    }
                    "TWITTER" -> {
                        requireView().ivMediaSource.setImageResource(R.drawable.ic_twitter)
                        requireView().tvPublisher.text = getString(R.string.twitter)
                        // For tweets, the HTML text set above is overwritten with a span-processed
                        // plain string. LinkMovementMethod makes those spans clickable, so this
                        // must run after the generic content assignment.
                        it.content?.let { content ->
                            requireView().tvContent.text = SpannableString(content).resolveTwitter(context!!)
                            requireView().tvContent.movementMethod = LinkMovementMethod.getInstance()
                        }
                    }
                    "OTHER" -> {
                        // OTHER gets the ad icon but the same publisher label as SOLLEZO.
                        requireView().ivMediaSource.setImageResource(R.drawable.ic_ad)
                        requireView().tvPublisher.text = getString(R.string.news_single)
                    }
                    "FACEBOOK" -> {
                        requireView().ivMediaSource.setImageResource(R.drawable.ic_facebook)
                        requireView().tvPublisher.text = getString(R.string.facebook)
                    }
                    else -> {
                    }
                }
            }

            val image = it.image
            // The black placeholder is reused by both image loads of this item.
            val options = RequestOptions()
                .placeholder(android.R.color.black)

            // The first request only decodes a bitmap to read its size. The visible load happens
            // inside the callback.
            Glide
                .with(this)
                .asBitmap()
                .load(image)
                .apply(options)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Fit the media container to the bitmap's aspect ratio before showing it
                        val aspectRatio = String.format("%d:%d", resource.width, resource.height)
                        val set = ConstraintSet()
                        set.clone(requireView().mediaDetailsConstraintLayout)
                        // A 1280x720 bitmap yields "1280:720", a width:height ratio. Cloning the
                        // current constraints first keeps all other constraints intact when the
                        // set is applied back.
                        set.setDimensionRatio(R.id.mediaAspectRatioLayout, aspectRatio)
                        set.applyTo(requireView().mediaDetailsConstraintLayout)

                        // The second load into ivMedia starts only after the ratio is applied, so
                        // the image is drawn into an already sized container.
                        Glide
                            .with(this@MediaDetailedFragment)
                            .load(image)
                            .apply(options)
                            .into(requireView().ivMedia)

                    }
                })
        }

        mediaDetailedViewModel.relatedNews.nonNullObserve(viewLifecycleOwner) {
            // Each emission hands the whole new list to the adapter.
            relatedMediaAdapter.setRelatedMedia(it)
        }

        mediaViewModel.getAd {
            // With a null response nothing is loaded, and the ad container keeps its layout ratio.
            response?.let { ad ->
                Glide
                    .with(this@MediaDetailedFragment)
                    .asBitmap()
                    .load(ad.image)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // Fit the ad container to the bitmap's aspect ratio before showing it
                            val aspectRatio = String.format("%d:%d", resource.width, resource.height)
                            val set = ConstraintSet()
                            set.clone(requireView().mediaDetailsConstraintLayout)
                            // The same ratio technique as the media image, applied to the ad
                            // container on the shared root constraint layout.
                            set.setDimensionRatio(R.id.adAspectRatioLayout, aspectRatio)
                            set.applyTo(requireView().mediaDetailsConstraintLayout)

                            Glide
                                .with(this@MediaDetailedFragment)
                                .load(ad.image)
                                .apply(RequestOptions().placeholder(android.R.color.black))
                                .into(requireView().ivAd)
                        }
                    })
            }
        }

        // Called after all observers are attached, so its result reaches the related-media list
        // through relatedNews.
        mediaDetailedViewModel.getRelatedMedia()

    }

}

/*
 * Shows a section's seat map in a WebView that loads a local HTML page, and keeps the page in step
 * with the activity-shared purchase view model. When the view model's section changes, the
 * fragment fetches that section with its seats, binds a JavaScript bridge to the result and loads
 * the page. When the page finishes loading, the section JSON is pushed in and already chosen seats
 * are marked. Seat taps come back through the bridge, which adds or removes seats in the view
 * model, and the seat observer marks them on the map again.
 */
package com.sollezo.tickets.ui.purchase

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.repositories.MixpanelRepository
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMSection
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_section.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class SectionFragment : Fragment() {
    private val mixpanelRepository: MixpanelRepository by inject()
    /**
     * Scoped to the activity, so seat choices made here are the same object other purchase screens
     * read.
     */
    private val purchaseViewModel: PurchaseViewModel by sharedViewModel()
    private val dialogViewModel: SollezoDialogViewModel by sharedViewModel()

    companion object {
        @JvmStatic
        fun newInstance() = SectionFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_section, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        wvSection.apply {
            // Passing true also drops disk-cached files, so the asset page and its scripts are
            // read again on each view creation.
            clearCache(true)
            setBackgroundColor(Color.TRANSPARENT)
        }

        wvSection.settings.apply {
            setSupportZoom(true)
            useWideViewPort = true
            // Both are needed because the map page is driven by injected javascript: calls and
            // calls back through the bridge.
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
        }

        purchaseViewModel.venue.nonNullObserve(viewLifecycleOwner) {
            tvVenue.text = it.name
        }

        purchaseViewModel.section.nonNullObserve(viewLifecycleOwner) { section ->
            tvZone.text = purchaseViewModel.getSectionZone(section)?.name.orEmpty()
            tvSection.text = section.name

            // Removing first keeps one seat observer alive, instead of one more for every section
            // this observer receives.
            purchaseViewModel.seats.removeObservers(viewLifecycleOwner)
            purchaseViewModel.seats.nonNullObserve(viewLifecycleOwner) { seatList ->
                setSelectedSeats(seatList.map { seat -> seat.code })
            }

            // The dialog stays up until the fetch below reports either an error or a section.
            dialogViewModel.show(getString(R.string.getting_section), false, true)
            purchaseViewModel.getSectionWithSeats(section.sectionID.toString()) { (sectionWithSeats, error) ->
                error?.let { dialogViewModel.onError(it) }
                sectionWithSeats?.let {
                    dialogViewModel.onSuccess()
                    // The view is gone when the user left before the section arrived.
                    wvSection?.clearHistory()
                    // The old bridge is dropped so that taps are checked against this section's
                    // seat list and pattern, not a previous one's.
                    wvSection?.removeJavascriptInterface("Android")
                    wvSection?.addJavascriptInterface(SectionInterface(it), "Android")
                    wvSection?.loadUrl("file:///android_asset/map_section.html")
                }
            }
        }

        // A section is also pushed whenever the view model publishes one, but a push before the
        // page exists has no set_section to call, hence the repeat in onPageFinished.
        purchaseViewModel.sectionWithSeats.nonNullObserve(viewLifecycleOwner, ::setSectionSeats)

        // The map page gets the section again once it has loaded.
        wvSection.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                purchaseViewModel.sectionWithSeats.value?.let(::setSectionSeats)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The bridge comes back only when the next section result arrives.
        wvSection.removeJavascriptInterface("Android")
    }

    private fun setSectionSeats(section: BMSection?) {
        // Gson turns the section into JSON, which is handed to the page's set_section as a
        // single-quoted string, then the chosen seats are marked again.
        wvSection?.loadUrl("javascript:set_section('" + Gson().toJson(section) + "')")

        purchaseViewModel.seats.value?.let {
            if (it.isNotEmpty()) {
                setSelectedSeats(it.map { seat -> seat.code })
            }
        }
    }

    // Bridge exposed to the section map page under the name "Android".
    inner class SectionInterface(val section: BMSection) {
        @JavascriptInterface
        fun selectSeat(seatCode: String) {
            // Bridge methods are called on a WebView background thread, and this work touches
            // LiveData and views, so it moves to the UI thread.
            activity?.runOnUiThread {
                // A code that fails the section's pattern clears every selection, in the view
                // model and on the page, instead of adding a seat.
                if (section.matchesSeatPattern(seatCode)) {
                    val seatIDs = mutableListOf<String>()
                    // Only a code found in this section's seats is added, so an unknown code
                    // leaves seatIDs empty.
                    section.seats?.firstOrNull { it.code == seatCode }?.let {
                        purchaseViewModel.addSeat(it)
                        seatIDs.add(it.code)
                    }

                    setSelectedSeats(seatIDs)
                } else {
                    clearSelectedSeats()
                }
            }
        }

        @JavascriptInterface
        fun removeSeat(seatCode: String) {
            activity?.runOnUiThread {
                // Only seats already in the view model's list are removed, then their code is
                // flashed on screen.
                purchaseViewModel.seats.value?.firstOrNull { it.code == seatCode }?.let {
                    purchaseViewModel.removeSeat(it)
                    showSeatCode(seatCode)
                }
            }
        }
    }

    private fun setSelectedSeats(seatIDs: List<String>) {
        // The codes become a JS string array, so ["A1","B2"] gives ["A1","B2"], and each element
        // with that id gets the selected class.
        wvSection?.loadUrl("javascript: (function(){" +
                "var seatsIDs = [\"" + seatIDs.joinToString("\",\"") + "\"];" +
                "for(var i = seatsIDs.length - 1; i>=0; i--){" +
                "var seat = document.getElementById(seatsIDs[i]);" +
                "seat.classList.add(\"selected\");" +
                "}})()")
    }

    private fun clearSelectedSeats() {
        purchaseViewModel.clearSeats()
        // The loop runs backwards because getElementsByClassName returns a live list that shrinks
        // as each class is removed.
        wvSection?.loadUrl("javascript: (function(){" +
                "var selectedSeats =  document.getElementsByClassName(\"selected\");" +
                "for(var i = selectedSeats.length - 1; i>=0; i--){" +
                " selectedSeats[i].classList.remove(\"selected\"); }" +
                "})()")
    }

    private fun showSeatCode(seatCode: String) {
        tvSeatCode.text = seatCode

        // The label's start anchor is cleared and its end tied to the parent's end, so the layout
        // change moves it to the right edge.
        val constraintSet = ConstraintSet()
        constraintSet.clone(sectionConstraintLayout)
        constraintSet.clear(tvSeatCode.id, ConstraintSet.START)
        constraintSet.connect(tvSeatCode.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.applyTo(sectionConstraintLayout)

        val autoTransition = AutoTransition().apply {
            duration = 300L
            addListener(object : Transition.TransitionListener {
                // The label appears once the 300 ms move ends and hides again 300 ms later.
                override fun onTransitionEnd(transition: Transition) {
                    tvSeatCode.visibility = View.VISIBLE
                    tvSeatCode.postDelayed({
                        tvSeatCode.visibility = View.GONE
                    }, 300)
                }
                override fun onTransitionResume(transition: Transition) = Unit
                override fun onTransitionPause(transition: Transition) = Unit
                override fun onTransitionCancel(transition: Transition) = Unit
                override fun onTransitionStart(transition: Transition) = Unit
            })
        }

        // It is called after applyTo in the same frame, and the change is still animated with the
        // listener above at the next layout pass.
        TransitionManager.beginDelayedTransition(sectionConstraintLayout, autoTransition)
    }
}

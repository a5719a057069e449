/*
 * Shows a venue map in a WebView and keeps the chosen section in step with the shared purchase
 * state. Each venue emitted by PurchaseViewModel fills the labels, installs a client from
 * venueWebViewClient, exposes VenueInterface to page scripts as Android and loads the venue's SVG.
 * Map clicks return through sectionClick to sectionClickTask. Each emitted section updates the
 * zone and section labels and publishes a new PurchaseUIController, while setSelectedSection moves
 * the selected CSS class in the map.
 */
package com.sollezo.tickets.ui.purchase

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import androidx.fragment.app.Fragment
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMSection
import com.sollezo.tickets.models.PurchaseUIController
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import kotlinx.android.synthetic.main.fragment_venue.*
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class VenueFragment : Fragment() {

    // Receives section clicks from the venue map's JavaScript
    inner class VenueInterface {
        @JavascriptInterface
        fun sectionClick(sectionCode: String) {
            // JavaScript interface methods run on a WebView background thread, so the work is
            // posted to the UI thread; if the fragment is detached, activity is null and the click
            // is dropped.
            activity?.runOnUiThread(sectionClickTask(this@VenueFragment, sectionCode))
        }
    }

    internal val purchaseViewModel: PurchaseViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_venue, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wvVenue.clearCache(true)
        wvVenue.setBackgroundColor(Color.TRANSPARENT)

        wvVenue.settings.apply {
            setSupportZoom(true)
            useWideViewPort = true
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
        }

        purchaseViewModel.venue.nonNullObserve(viewLifecycleOwner) { venue ->
            if (venue.zones.isEmpty()) tvSection.text = getString(R.string.no_available_tickets)
            tvVenue.text = venue.name
            wvVenue?.webViewClient = venueWebViewClient(this, venue)
            wvVenue?.addJavascriptInterface(VenueInterface(), "Android")
            wvVenue?.loadUrl("https://assets.example/venues/${venue.code}.svg")
        }

        purchaseViewModel.section.nonNullObserve(viewLifecycleOwner) { section ->
            purchaseViewModel.getSectionZone(section)?.let {
                tvZone.text = it.name
                tvZone.setTextColor(Color.parseColor(it.color))
            }
            tvSection.text = section.name

            purchaseViewModel.uiController.value = PurchaseUIController(
                infoText = getString(R.string.availability_holder, section.availability),
                textVisible = true,
                originalPrice = section.originalPrice?.let { getString(R.string.price_holder_float, it) },
                totalText = getString(R.string.price_holder_float, section.price),
                buttonEnabled = true
            )
        }
    }

    // Highlights the given section in the venue map
    internal fun setSelectedSection(section: BMSection) {
        wvVenue?.loadUrl(
            "javascript: (function(){" +
                "var section = document.getElementById(${JSONObject.quote(section.code)});" +
                "var selectedClasses = document.getElementsByClassName(\"selected\");" +
                "section.parentNode.classList.add(\"has-section-selected\");" +
                "for(var i = selectedClasses.length - 1; i>=0; i--){ selectedClasses[i].classList.remove(\"selected\"); }" +
                "section.classList.add(\"selected\");" +
            "})()"
        )
    }

    companion object {

        @JvmStatic
        fun newInstance() = VenueFragment()
    }
}

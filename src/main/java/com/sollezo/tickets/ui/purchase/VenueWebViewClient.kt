package com.sollezo.tickets.ui.purchase

import android.webkit.WebView
import android.webkit.WebViewClient
import com.sollezo.tickets.models.BMVenue
import org.json.JSONArray

/**
 * Once the venue map has loaded, each element whose id is a section code of the venue reports its
 * taps to the "Android" bridge, and the section already chosen is highlighted again.
 */
internal fun venueWebViewClient(fragment: VenueFragment, venue: BMVenue): WebViewClient =
    object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            val codes = JSONArray(venue.zones.flatMap { zone -> zone.sections.map { it.code } })
            view?.loadUrl(
                "javascript: (function(){" +
                    "var codes = $codes;" +
                    "codes.forEach(function(code){" +
                    "var section = document.getElementById(code);" +
                    "if (section) { section.addEventListener(\"click\", function(){ Android.sectionClick(code); }); }" +
                    "});" +
                "})()"
            )
            fragment.purchaseViewModel.section.value?.let { section ->
                if (venue.zones.any { zone -> zone.sections.any { it.code == section.code } }) {
                    fragment.setSelectedSection(section)
                }
            }
        }
    }

/*
 * Builds a padded, centred text view that shows a sticker's shop text in the sticker info colours,
 * with any web address in it turned into a tappable link.
 */
package com.sollezo.teams.ui.stickers

import android.annotation.SuppressLint
import android.content.Context
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.Gravity
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.sollezo.teams.R
import com.sollezo.teams.models.TeamSticker

/**
 * The shop info shown under a sticker: where to buy it, as a link.
 */
@SuppressLint("ViewConstructor")
class StickerInfoView(context: Context, sticker: TeamSticker) : TextView(context) {

    init {
        // Converts eight density-independent pixels to device pixels, truncated by toInt; at
        // density 2.0 this gives 16 px.
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        gravity = Gravity.CENTER
        background = ContextCompat.getDrawable(context, R.drawable.teams_bg_sticker_info)
        setTextColor(ContextCompat.getColor(context, R.color.teams_sticker_info_text))
        setLinkTextColor(ContextCompat.getColor(context, R.color.teams_sticker_info_text))
        text = context.getString(R.string.sticker_shop_info, sticker.link ?: "")
        // Linkify scans the text as it is now, so it must run after the text is set. The movement
        // method is what makes the added link spans respond to taps.
        Linkify.addLinks(this, Linkify.WEB_URLS)
        movementMethod = LinkMovementMethod.getInstance()
    }
}

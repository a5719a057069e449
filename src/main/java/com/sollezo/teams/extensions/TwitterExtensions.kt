package com.sollezo.teams.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View

private val TWITTER_ENTITY = Regex("https?://\\S+|[@#]\\w+")

/**
 * Makes the links, @mentions and #hashtags of a tweet clickable; a click opens the link, the
 * mentioned profile or the hashtag search in the browser.
 */
fun SpannableString.resolveTwitter(context: Context): CharSequence {
    TWITTER_ENTITY.findAll(this).forEach { match ->
        val entity = match.value
        val url = when (entity[0]) {
            '@' -> "https://twitter.com/${entity.substring(1)}"
            '#' -> "https://twitter.com/hashtag/${entity.substring(1)}"
            else -> entity
        }
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }, match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return this
}

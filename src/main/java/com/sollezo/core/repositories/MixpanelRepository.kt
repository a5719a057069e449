/*
 * Contract for sending named analytics events with JSON properties through Mixpanel.
 */
package com.sollezo.core.repositories

import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

interface MixpanelRepository {
    val mixpanel: MixpanelAPI

    fun sendEvent(name: String, props: JSONObject)
}

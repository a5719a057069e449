/*
 * Sets up Mixpanel analytics for one team. On construction it registers the team name as a super
 * property, so it is attached to every later event. While the flag in private shared preferences
 * is unset, it also reads the stored user once and writes their profile. The flag is set to true
 * right after the user query is subscribed, before any result arrives, so later constructions skip
 * registration even if that lookup failed or found no user. sendEvent passes its name and JSON
 * props straight to track.
 */
package com.sollezo.core.repositories

import android.content.Context

import com.sollezo.core.db.SollezoCoreDatabase
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class MixpanelRepositoryImpl(
    context: Context,
    private val teamName: String,
    private val sollezoCoreDatabase: SollezoCoreDatabase
) : MixpanelRepository {

    private val sp = context.getSharedPreferences(MIXPANEL_PREFS, Context.MODE_PRIVATE)

    override val mixpanel: MixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN)

    init {
        JSONObject().apply {
            put("BM App", teamName)
        }.also { props ->
            mixpanel.registerSuperProperties(props)
        }
        // The flag lives in SharedPreferences, so it outlives the process and registration runs
        // only on the first construction with the flag unset.
        if (!isMixpanelActive()) {
            registerUser()
            setMixpanelActive(true)
        }
    }

    private fun isMixpanelActive() = sp.getBoolean(MIXPANEL_PREF_ACTIVE, false)

    private fun setMixpanelActive(value: Boolean) {
        sp.edit().putBoolean(MIXPANEL_PREF_ACTIVE, value).apply()
    }

    override fun sendEvent(name: String, props: JSONObject) {
        this.mixpanel.track(name, props)
    }

    private fun registerUser() {
        // The query runs on the io scheduler, and the profile calls run on the main thread.
        sollezoCoreDatabase.bmUserDao().getUserRx().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // A null emission writes nothing to the profile.
                    it?.also { user ->
                        this.mixpanel.identify(user.id.toString())
                        // identify gets the id as a string, while "BM ID" gets the raw id value.
                        this.mixpanel.people.set("BM ID", user.id)
                        // Each optional field is set only when it is non-null.
                        user.name?.also { name ->
                            this.mixpanel.people.set("\$name", name)
                        }
                        user.email?.also { email ->
                            this.mixpanel.people.set("\$email", email)
                        }
                        user.phone?.also { phone ->
                            this.mixpanel.people.set("\$phone", phone)
                        }
                        user.accountType?.also { type ->
                            this.mixpanel.people.set("Account Type", type)
                        }
                    }
                },
                {
                    // Errors are only printed, and registration is not retried.
                    it.printStackTrace()
                }
            )
    }

    companion object {
        private const val MIXPANEL_PREFS = "MIXPANEL_PREFS"
        private const val MIXPANEL_PREF_ACTIVE = "MIXPANEL_PREF_ACTIVE"
        private const val MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN"
    }
}

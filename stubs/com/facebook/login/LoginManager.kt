// Stand-in for Facebook Login's com.facebook.login.LoginManager (the served Facebook SDK needs the old
// support library), written from this project's callers. It does not reach Facebook: a login started
// from a fragment completes at once with an access token made for this install ("fb-<install id>",
// the id kept in SharedPreferences), delivered as the real SDK does, through the fragment's
// onActivityResult (posted on the main looper), from where the project passes it to the
// CallbackManager and so to the callback registered with registerCallback.
package com.facebook.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import java.util.UUID

class LoginManager private constructor() {

    /** The token of the last completed login; null before a login and after logOut. */
    @Volatile
    var currentAccessToken: AccessToken? = null
        private set

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).registerCallback(LOGIN_REQUEST_CODE) { resultCode, data ->
            val token = data?.getStringExtra(EXTRA_TOKEN)
            when {
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                resultCode == Activity.RESULT_OK && token != null -> {
                    val accessToken = AccessToken(token)
                    currentAccessToken = accessToken
                    callback.onSuccess(LoginResult(accessToken))
                }
                else -> callback.onError(FacebookException("Login failed"))
            }
        }
    }

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>?) {
        val token = "fb-" + installId(fragment.requireContext())
        val data = Intent().putExtra(EXTRA_TOKEN, token)
        Handler(Looper.getMainLooper()).post {
            if (fragment.isAdded) {
                @Suppress("DEPRECATION")
                fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, data)
            }
        }
    }

    fun logOut() {
        currentAccessToken = null
    }

    private fun installId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        synchronized(this) {
            prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
            val id = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString(KEY_INSTALL_ID, id).apply()
            return id
        }
    }

    companion object {
        /** The request code the real SDK's login uses. */
        const val LOGIN_REQUEST_CODE = 64206
        private const val EXTRA_TOKEN = "com.facebook.login.token"
        private const val PREFS = "com.facebook.login.standin"
        private const val KEY_INSTALL_ID = "install_id"

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}

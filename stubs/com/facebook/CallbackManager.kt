// Stand-in for Facebook Login's com.facebook.CallbackManager (the served Facebook SDK needs the old
// support library), written from this project's callers: it hands an activity result to the callback
// registered for its request code (LoginManager.registerCallback registers the login one).
package com.facebook

import android.content.Intent

interface CallbackManager {

    /** Returns true when the result belonged to a registered callback. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    private val callbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    fun registerCallback(requestCode: Int, callback: (resultCode: Int, data: Intent?) -> Unit) {
        synchronized(callbacks) { callbacks[requestCode] = callback }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = synchronized(callbacks) { callbacks[requestCode] } ?: return false
        callback(resultCode, data)
        return true
    }
}

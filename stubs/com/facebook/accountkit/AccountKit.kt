// Stand-in for Facebook Account Kit's com.facebook.accountkit.AccountKit (the service was shut down
// and the SDK isn't served), written from this project's callers: logOut only.
package com.facebook.accountkit

object AccountKit {
    /** No Account Kit session is ever opened by this stand-in, so there is none to end. */
    @JvmStatic
    fun logOut() {
    }
}

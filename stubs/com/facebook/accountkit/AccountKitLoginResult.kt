// Stand-in for Facebook Account Kit's com.facebook.accountkit.AccountKitLoginResult (the service was
// shut down and the SDK isn't served), written from this project's callers: the parcelable result a
// login screen returns, with its error and authorization code.
package com.facebook.accountkit

import android.os.Parcelable

interface AccountKitLoginResult : Parcelable {
    val error: AccountKitError?
    val authorizationCode: String?
}

// Stand-in for Facebook Account Kit's com.facebook.accountkit.AccountKitError (the service was shut
// down and the SDK isn't served), written from this project's callers: an error and its type's message.
package com.facebook.accountkit

class AccountKitError(val errorType: Type) {

    enum class Type(val code: Int, val message: String) {
        INTERNAL_ERROR(300, "An internal error occurred")
    }
}

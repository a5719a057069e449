// Stand-in for Firebase's com.google.firebase.FirebaseException (firebase-auth isn't served), written
// from this project's callers: the base of the errors phone sign-in reports.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

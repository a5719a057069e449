// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth (firebase-auth isn't served),
// written from this project's callers. Not the real service: signing in with a phone credential
// succeeds only when its code is the one PhoneAuthProvider "sent" for that verification, and gives a
// user whose uid is made from the phone number ("phone-<digits>"), and whose ID token is a plain text
// made from that uid ("idtoken-<uid>"), not signed. Results arrive on the main looper.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task

class FirebaseAuth private constructor() {

    /** The signed-in user; null before sign-in and after signOut. */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val task = Task<AuthResult>()
        Handler(Looper.getMainLooper()).post {
            val phoneNumber = PhoneAuthProvider.verifiedPhoneNumber(credential)
            if (phoneNumber != null) {
                val user = FirebaseUser("phone-" + phoneNumber.filter { it.isDigit() }, phoneNumber)
                currentUser = user
                task.setResult(AuthResult(user))
            } else {
                task.setException(
                    FirebaseAuthInvalidCredentialsException(
                        "ERROR_INVALID_VERIFICATION_CODE",
                        "The verification code is invalid for this verification."
                    )
                )
            }
        }
        return task
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** The outcome of a sign-in: the signed-in user. */
class AuthResult internal constructor(val user: FirebaseUser?)

/** A signed-in user. */
class FirebaseUser internal constructor(val uid: String, val phoneNumber: String?) {

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Task<GetTokenResult>().also { task ->
        Handler(Looper.getMainLooper()).post { task.setResult(GetTokenResult("idtoken-$uid")) }
    }
}

/** The outcome of getIdToken: the ID token. */
class GetTokenResult internal constructor(val token: String?)

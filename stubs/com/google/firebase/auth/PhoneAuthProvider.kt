// Stand-in for Firebase Auth's com.google.firebase.auth.PhoneAuthProvider (firebase-auth isn't served),
// written from this project's callers. It sends no SMS: verifying a well-formed number ("+" and 10 to
// 15 digits; spaces, dashes and parentheses are ignored) makes a new verification id and a random
// 6-digit code, which it keeps, and reports onCodeSent; only the latest code for a number is accepted
// by FirebaseAuth.signInWithCredential. A malformed number fails through onVerificationFailed with
// FirebaseAuthInvalidCredentialsException. Callbacks arrive on the main looper, and not for an
// activity that has been destroyed.
// Test hooks: PhoneAuthProvider.lastCodeFor(phoneNumber) and PhoneAuthProvider.lastSentCode.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    /** Lets the same number be sent a new code. */
    class ForceResendingToken internal constructor(internal val phoneNumber: String)

    fun verifyPhoneNumber(
        phoneNumber: String?,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks
    ) = verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null)

    fun verifyPhoneNumber(
        phoneNumber: String?,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks,
        forceResendingToken: ForceResendingToken?
    ) {
        val number = normalize(phoneNumber)
        val handler = Handler(Looper.getMainLooper())
        if (number == null) {
            handler.post {
                if (!activity.isDestroyed) callbacks.onVerificationFailed(
                    FirebaseAuthInvalidCredentialsException(
                        "ERROR_INVALID_PHONE_NUMBER",
                        "The format of the phone number provided is incorrect: $phoneNumber"
                    )
                )
            }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = String.format("%06d", random.nextInt(1_000_000))
        synchronized(sent) {
            sent[number] = Verification(verificationId, code)
            lastSentCode = code
        }
        val token = forceResendingToken?.takeIf { it.phoneNumber == number } ?: ForceResendingToken(number)
        handler.post {
            if (!activity.isDestroyed) callbacks.onCodeSent(verificationId, token)
        }
    }

    private class Verification(val verificationId: String, val code: String)

    companion object {
        private val instance = PhoneAuthProvider()
        private val random = SecureRandom()
        private val sent = mutableMapOf<String, Verification>()
        private val wellFormed = Regex("^\\+[0-9]{10,15}$")

        /** The last code "sent" to any number, or null before the first. */
        @JvmStatic
        @Volatile
        var lastSentCode: String? = null
            private set

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)

        /** The code currently valid for this number, or null if none was sent to it. */
        @JvmStatic
        fun lastCodeFor(phoneNumber: String): String? =
            normalize(phoneNumber)?.let { synchronized(sent) { sent[it]?.code } }

        /** The number the credential proves, or null if its code isn't the latest sent for its verification. */
        internal fun verifiedPhoneNumber(credential: PhoneAuthCredential): String? = synchronized(sent) {
            sent.entries.firstOrNull {
                it.value.verificationId == credential.verificationId && it.value.code == credential.smsCode
            }?.key
        }

        private fun normalize(phoneNumber: String?): String? =
            phoneNumber?.filterNot { it == ' ' || it == '-' || it == '(' || it == ')' }
                ?.takeIf { wellFormed.matches(it) }
    }
}

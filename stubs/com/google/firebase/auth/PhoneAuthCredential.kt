// Stand-in for Firebase Auth's com.google.firebase.auth.PhoneAuthCredential (firebase-auth isn't
// served), written from this project's callers: a verification id with the code the user typed.
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(
    internal val verificationId: String,
    internal val smsCode: String
) {
    override fun toString(): String = "PhoneAuthCredential(verificationId=$verificationId)"
}

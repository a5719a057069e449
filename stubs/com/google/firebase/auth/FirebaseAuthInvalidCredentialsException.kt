// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (firebase-auth isn't served),
// written from this project's callers: a malformed phone number or a wrong verification code.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class FirebaseAuthInvalidCredentialsException(val errorCode: String, message: String) : FirebaseException(message)

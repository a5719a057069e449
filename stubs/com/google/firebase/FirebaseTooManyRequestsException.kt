// Stand-in for Firebase's com.google.firebase.FirebaseTooManyRequestsException (firebase-auth isn't
// served), written from this project's callers, which test for it in onVerificationFailed.
package com.google.firebase

class FirebaseTooManyRequestsException(message: String) : FirebaseException(message)

/*
 * Runs phone-number sign-in through Firebase. It does each step that the PhoneLoginViewModel's
 * state stream asks for: show the number form, start verification, check a typed code, or resend
 * the code. Firebase replies through callbacks. onCodeSent stores the verification ID and resend
 * token in the view model and swaps in the validation fragment, while automatic verification signs
 * in directly. A successful Firebase sign-in fetches the user's ID token and passes it to
 * AccountViewModel.signIn, which finishes the activity on success. bmDialogViewModel, from the
 * base class, shows progress and results at each step.
 */
package com.sollezo.core.ui.auth.phone

import android.os.Bundle
import android.util.Log
import com.sollezo.core.R
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.ui.base.SollezoActivity
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.core.viewmodels.PhoneLoginState
import com.sollezo.core.viewmodels.PhoneLoginViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.concurrent.TimeUnit

class BMPhoneLoginActivity : SollezoActivity() {

    /**
     * Carries the verification ID, resend token and phone number between the state handlers and
     * the Firebase callbacks.
     */
    private val phoneLoginViewModel: PhoneLoginViewModel by viewModel()
    private val accountViewModel: AccountViewModel by viewModel()

    private val auth = FirebaseAuth.getInstance()
    /**
     * Set true when a verification request is sent and false when Firebase completes or fails it;
     * it is saved and restored across activity recreation.
     */
    private var mVerificationInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firebase_phone_login)

        // Each emitted state maps to exactly one action, so the screens drive the flow only by
        // changing this state.
        phoneLoginViewModel.state.nonNullObserve(this) { state ->
            when (state) {
                PhoneLoginState.Form -> {
                    supportFragmentManager.beginTransaction().apply {
                        replace(R.id.container, BMPhoneLoginFragment())
                    }.commit()
                }
                is PhoneLoginState.StartVerification -> startPhoneNumberVerification(state.phoneNumber)
                is PhoneLoginState.VerifyPhone -> verifyPhoneNumberWithCode(state.code)
                PhoneLoginState.ResendCode -> resendVerificationCode()
            }
        }
    }

    /**
     * The Firebase ID token is exchanged for an app session of type "FIREBASE".
     */
    private fun login(token: String) {
        bmDialogViewModel.show("Signing in...", false, true)
        accountViewModel.signIn(
            accessToken = token,
            sessionType = "FIREBASE",
            onSuccess = {
                bmDialogViewModel.onSuccess()
                finish()
            },
            onError = {
                auth.signOut()
                bmDialogViewModel.onError(it)
            })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, mVerificationInProgress)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mVerificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS)
    }

    private fun startPhoneNumberVerification(phoneNumber: String) {
        bmDialogViewModel.show("Enviando código de validación...", true, true)

        // Firebase waits up to 120 seconds for automatic code retrieval, and the callbacks are
        // bound to this activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber,        // Phone number to verify
            120,                 // Timeout duration
            TimeUnit.SECONDS,   // Unit of timeout
            this,               // Activity (for callback binding)
            callbacks)        // OnVerificationStateChangedCallbacks

        // Set right after the request is sent, before any callback can run.
        mVerificationInProgress = true
    }

    private fun verifyPhoneNumberWithCode(code: String) {

        // The !! assumes onCodeSent has already stored a verification ID; a VerifyPhone state
        // before that throws a NullPointerException.
        val credential = PhoneAuthProvider.getCredential(phoneLoginViewModel.storedVerificationId!!, code)
        signInWithPhoneAuthCredential(credential)
    }

    private fun resendVerificationCode() {
        // Passing the stored resend token asks Firebase to resend the code for the same number
        // rather than treat it as a new request.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneLoginViewModel.phoneNumber,  // Phone number to verify
            120,                 // Timeout duration
            TimeUnit.SECONDS,   // Unit of timeout
            this,               // Activity (for callback binding)
            callbacks,          // OnVerificationStateChangedCallbacks
            phoneLoginViewModel.resendToken)     // ForceResendingToken from callbacks
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        bmDialogViewModel.show("Validando código...", true, true)
        // The listener is tied to this activity, so it does not run after the activity stops.
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // The Firebase step is marked done before the backend call; login then opens
                    // its own "Signing in..." dialog.
                    bmDialogViewModel.onSuccess()
                    Log.d(TAG, "signInWithCredential:success")
                    // The backend gets the user's ID token, which it can verify, not the bare uid.
                    task.result?.user?.getIdToken(false)?.addOnCompleteListener(this) { tokenTask ->
                        tokenTask.takeIf { it.isSuccessful }?.result?.token?.let {
                            // Reached only when the token task succeeded and returned a non-null
                            // token.
                            login(it)
                        }
                    }
                } else {
                    bmDialogViewModel.onError(task.exception?.localizedMessage)
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                }
            }
    }

    /**
     * This is initialized when the activity is constructed, so it is ready before onCreate can
     * start any verification.
     */
    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            // Firebase can verify the number without the user typing a code (instant or
            // auto-retrieved), so sign-in goes straight ahead with this credential.
            mVerificationInProgress = false

            Log.d(TAG, "onVerificationCompleted:$credential")
            signInWithPhoneAuthCredential(credential)
        }

        override fun onVerificationFailed(e: FirebaseException) {
            // The dialog gets onSuccess rather than onError. A Snackbar reports only the two
            // exception types below, and any other failure is only logged.
            bmDialogViewModel.onSuccess()
            Log.w(TAG, "onVerificationFailed", e)
            mVerificationInProgress = false
            if (e is FirebaseAuthInvalidCredentialsException) {
                Snackbar.make(findViewById(android.R.id.content), "Invalid credentials.",Snackbar.LENGTH_SHORT).show()
            } else if (e is FirebaseTooManyRequestsException) {
                Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",Snackbar.LENGTH_SHORT).show()
            }
        }

        override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
            Log.d(TAG, "onCodeSent:$verificationId")
            // Stored before the validation fragment appears, so its later VerifyPhone state can
            // build a credential from it.
            phoneLoginViewModel.storedVerificationId = verificationId
            phoneLoginViewModel.resendToken = token

            supportFragmentManager.beginTransaction().apply {
                replace(R.id.container, BMPhoneValidationFragment())
            }.commit()
            // The progress dialog from startPhoneNumberVerification is resolved only once the code
            // has been sent.
            bmDialogViewModel.onSuccess()
        }
    }

    companion object {
        private const val TAG = "PhoneAuthActivity"
        private const val KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress"
    }
}

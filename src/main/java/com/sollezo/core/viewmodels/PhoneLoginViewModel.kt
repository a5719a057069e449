/*
 * Keeps the current step of the phone sign-in as LiveData, together with the values the steps
 * share: country, verification id, resend token and the number being verified. Each public method
 * only sets a new state, and observers act on it.
 */
package com.sollezo.core.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.PhoneAuthProvider
import com.sollezo.core.models.Country

sealed class PhoneLoginState {
    object Form : PhoneLoginState()
    class StartVerification(val phoneNumber: String) : PhoneLoginState()
    class VerifyPhone(val code: String) : PhoneLoginState()
    object ResendCode : PhoneLoginState()
}

/** The steps of the phone sign-in, shared by BMPhoneLoginActivity and its two fragments. */
class PhoneLoginViewModel : ViewModel() {

    /**
     * Starts on Form, so a new observer first receives the form step.
     */
    private val _state = MutableLiveData<PhoneLoginState>(PhoneLoginState.Form)
    val state: LiveData<PhoneLoginState> = _state

    var country: Country? = null
    var storedVerificationId: String? = null
    var resendToken: PhoneAuthProvider.ForceResendingToken? = null

    /** The full international number being verified, e.g. "+525512345678". */
    var phoneNumber: String = ""
        private set

    fun startPhoneNumberVerification(rawNumber: String) {
        // With no country the prefix is empty, so "5512345678" becomes "+5512345678".
        phoneNumber = "+${country?.phone ?: ""}$rawNumber"
        _state.value = PhoneLoginState.StartVerification(phoneNumber)
    }

    fun verifyPhone(code: String) {
        _state.value = PhoneLoginState.VerifyPhone(code)
    }

    fun resendPhone() {
        _state.value = PhoneLoginState.ResendCode
    }

    fun goToForm() {
        _state.value = PhoneLoginState.Form
    }
}

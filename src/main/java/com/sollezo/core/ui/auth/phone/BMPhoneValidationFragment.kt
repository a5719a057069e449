/*
 * Shows the code-entry step. It displays the number held by the shared PhoneLoginViewModel and
 * focuses the pin field. Next is enabled only at exactly six characters and sends the code to
 * verifyPhone. Back and resend are handed to the view model through goToForm and resendPhone.
 */
package com.sollezo.core.ui.auth.phone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sollezo.core.R
import com.sollezo.core.extensions.addOnTextChanged
import com.sollezo.core.viewmodels.PhoneLoginViewModel
import com.chaos.view.PinView
import com.google.android.material.button.MaterialButton
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class BMPhoneValidationFragment: Fragment() {

    private val phoneLoginViewModel by sharedViewModel<PhoneLoginViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bm_phone_validation, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ivBack = requireView().findViewById<ImageView>(R.id.ivBack)
        ivBack.setOnClickListener {
            // Returns to the number form through the shared view model, unlike the login screen's
            // back, which finishes the activity.
            phoneLoginViewModel.goToForm()
        }

        val tvPhone = requireView().findViewById<TextView>(R.id.tvPhone)
        // Read once when the view is created, so a later change to phoneNumber is not shown here.
        tvPhone.text = phoneLoginViewModel.phoneNumber

        val pinView = requireView().findViewById<PinView>(R.id.pinView)
        // Focused so the code can be typed as soon as the screen appears.
        pinView.requestFocus()
        pinView.addOnTextChanged { s ->
            val btnNext = requireView().findViewById<MaterialButton>(R.id.btnNext)
            // Exact match, not a minimum: five characters disable next, six enable it.
            btnNext.isEnabled = s.length == 6
        }

        val btnResendCode = requireView().findViewById<MaterialButton>(R.id.btnResendCode)
        btnResendCode.setOnClickListener {
            // Resending leaves the entered pin and next's enabled state as they are.
            phoneLoginViewModel.resendPhone()
        }

        val btnNext = requireView().findViewById<MaterialButton>(R.id.btnNext)
        btnNext.setOnClickListener {
            val pinView = requireView().findViewById<PinView>(R.id.pinView)
            // The pin view's current text is sent as a string, read at tap time.
            phoneLoginViewModel.verifyPhone(pinView.text.toString())
        }
    }
}

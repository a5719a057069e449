/*
 * Builds the phone-number entry screen. It loads a country list from a raw JSON resource, moves
 * the configured default country to the front and preselects it, and lets the user pick another
 * country from an options dialog. The chosen country is kept on the shared PhoneLoginViewModel,
 * which also receives the typed number when send is tapped. Send is enabled only when a country is
 * set and the number has at least nine characters; both the text callback and the country picker
 * recompute this.
 */
package com.sollezo.core.ui.auth.phone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sollezo.core.R
import com.sollezo.core.di.SollezoProperties
import com.sollezo.core.extensions.addOnTextChanged
import com.sollezo.core.models.Country
import com.sollezo.core.ui.dialogs.OptionsManager
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.core.viewmodels.PhoneLoginViewModel
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class BMPhoneLoginFragment: Fragment() {

    private val dialogViewModel by sharedViewModel<SollezoDialogViewModel>()

    private val phoneLoginViewModel by sharedViewModel<PhoneLoginViewModel>()

    /**
     * Looked up lazily in Koin's property store, so the read happens on first use in
     * onViewCreated, not when the fragment is constructed.
     */
    private val defaultPhoneCountryCode: String by lazy {
        getKoin().getProperty<String>(SollezoProperties.DEFUALT_PHONE_COUNTRY_CODE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bm_phone_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val inputStream = resources.openRawResource(R.raw.phone_countries)
        // The JSON is read as an object keyed by string. Only its values are kept, in the map's
        // iteration order, as a mutable list so the default can be moved.
        val countries = Gson().fromJson<Map<String, Country>>(
            BufferedReader(InputStreamReader(inputStream)),
            object : TypeToken<Map<String, Country>>() {}.type
        ).values.toMutableList()
        // The stream is closed once Gson has consumed it.
        inputStream.close()
        // Exact string match on the phone code. With no match nothing is preselected, and
        // phoneLoginViewModel.country keeps whatever value it already had.
        val defaultCountry = countries.firstOrNull { it.phone == defaultPhoneCountryCode }

        // Put the default country first and preselect it
        defaultCountry?.let {
            // Removing before inserting at index 0 keeps the default in the list once, at the top
            // of the dialog.
            countries.remove(it)
            countries.add(0, it)

            val tvCountryCode = requireView().findViewById<TextView>(R.id.tvCountryCode)
            // Label format, e.g. an emoji with phone "34" shows as "<emoji> +34"; the same format
            // is used in the dialog rows and the picker callback.
            tvCountryCode.text = String.format("%s +%s", it.emoji, it.phone)
            phoneLoginViewModel.country = it
        }

        val ivBack = requireView().findViewById<ImageView>(R.id.ivBack)
        ivBack.setOnClickListener {
            // Back finishes the whole host activity rather than popping this fragment.
            activity?.finish()
        }

        val tvCountryCode = requireView().findViewById<TextView>(R.id.tvCountryCode)
        tvCountryCode.setOnClickListener {
            // A copy of the list is passed, in the default-first order set above, with the current
            // selection so the dialog can mark it.
            dialogViewModel.showOptionsDialog(
                requireActivity(),
                OptionsManager(
                    countries.toList(),
                    phoneLoginViewModel.country,
                    { country: Country -> String.format("%s +%s", country.emoji, country.phone) },
                    { country: Country ->
                        phoneLoginViewModel.country = country
                        tvCountryCode.text = String.format("%s +%s", country.emoji, country.phone)
                        // The text callback only runs on edits, so enablement is recomputed here
                        // after a country change. No null check is needed because a country was
                        // just assigned.
                        requireView().findViewById<MaterialButton>(R.id.btnSend).isEnabled =
                            requireView().findViewById<EditText>(R.id.etPhone).text.length >= 9
                    }
                )
            )
        }

        val etPhone = requireView().findViewById<EditText>(R.id.etPhone)
        etPhone.addOnTextChanged { s ->
            val btnSend = requireView().findViewById<MaterialButton>(R.id.btnSend)
            // Length counts every character, spaces included. Eight characters keeps send disabled
            // and the ninth enables it.
            btnSend.isEnabled = phoneLoginViewModel.country != null && s.length >= 9
        }

        val btnSend = requireView().findViewById<MaterialButton>(R.id.btnSend)
        btnSend.setOnClickListener {
            val etPhone = requireView().findViewById<EditText>(R.id.etPhone)
            // Only the raw text is passed; the country travels separately on the view model.
            phoneLoginViewModel.startPhoneNumberVerification(etPhone.text.toString())
        }
    }

}

/*
 * Collects payment card details, copies each edit into the shared PurchaseViewModel, and checks
 * the stored card info when the user confirms. It then either saves the card or requests an
 * Openpay token. Values flow from the text inputs into purchaseViewModel.cardInfo, and that
 * value's observer rebinds the purchase button, so a click checks the latest value. Once the
 * checks pass, an analytics event is sent and a progress dialog from the shared
 * SollezoDialogViewModel is shown; the save or token callbacks close it with success or an error.
 * A token that arrives moves purchaseStep to Confirmation.
 */
package com.sollezo.tickets.ui.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.sollezo.core.extensions.addOnTextChanged
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.repositories.MixpanelRepository
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMCardInfo
import com.sollezo.tickets.models.PurchaseStep
import com.sollezo.tickets.models.TransactionProvider
import com.sollezo.tickets.ui.utils.ExpiryTextWatcher
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import com.bumptech.glide.Glide
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import mx.openpay.android.exceptions.OpenpayServiceException
import mx.openpay.android.exceptions.ServiceUnavailableException
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class CardFragment : Fragment() {

    private val mixpanelRepository by inject<MixpanelRepository>()
    private val purchaseViewModel by sharedViewModel<PurchaseViewModel>()
    private val dialogViewModel by sharedViewModel<SollezoDialogViewModel>()

    /**
     * Read from the fragment arguments under ARG_IS_ADDING_CARD, which newInstance fills; it
     * presets the save-card checkbox and relabels the purchase button.
     */
    private val isAddingCard: Boolean by argument(ARG_IS_ADDING_CARD)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Glide.with(this).load("https://assets.example/card_providers/cards.png")
            .into(requireView().findViewById<ImageView>(R.id.ivCards))

        // The stored values go into the fields before any text listener is attached, so this
        // prefill does not send updates back to the view model.
        purchaseViewModel.cardInfo.value?.run {
            requireView().findViewById<TextInputEditText>(R.id.tiCardHolder).setText(holder)
            requireView().findViewById<TextInputEditText>(R.id.tiCardNumber).setText(number)
            requireView().findViewById<TextInputEditText>(R.id.tiExpiration).setText(expiration)
            requireView().findViewById<TextInputEditText>(R.id.tiCvv).setText(cvv)
        }

        // Each listener passes a BMCardInfo that carries only the edited field; combining it with
        // the other fields is left to updateCardInfo.
        requireView().findViewById<TextInputEditText>(R.id.tiCardHolder).addOnTextChanged {
            purchaseViewModel.updateCardInfo(BMCardInfo(holder = it))
        }

        requireView().findViewById<TextInputEditText>(R.id.tiCardNumber).addOnTextChanged {
            purchaseViewModel.updateCardInfo(BMCardInfo(number = it))
        }
        // The expiry field uses ExpiryTextWatcher instead of addOnTextChanged, and the value its
        // callback gives is what reaches updateCardInfo as expiration.
        requireView().findViewById<TextInputEditText>(R.id.tiExpiration).addTextChangedListener(
            ExpiryTextWatcher(requireView().findViewById(R.id.tiExpiration)) {
                purchaseViewModel.updateCardInfo(BMCardInfo(expiration = it))
            }
        )

        requireView().findViewById<TextInputEditText>(R.id.tiCvv).addOnTextChanged {
            purchaseViewModel.updateCardInfo(BMCardInfo(cvv = it))
        }

        requireView().findViewById<MaterialCheckBox>(R.id.cbSaveCard).isChecked = isAddingCard

        // Validate the latest card info whenever the user confirms
        purchaseViewModel.cardInfo.nonNullObserve(viewLifecycleOwner) { cardInfo ->
            if (isAddingCard) requireView().findViewById<AppCompatButton>(R.id.btnPurchase).text = "Guardar"
            // The listener is replaced on every emission, so a click checks the card info from the
            // most recent value; until the first non-null value arrives, this code sets no
            // listener on the button.
            requireView().findViewById<AppCompatButton>(R.id.btnPurchase).setOnClickListener { validateForPurchase(cardInfo) }
        }
    }

    /**
     * Every check runs even after one fails, so all invalid fields show their errors together.
     * Each error is cleared first, so a field the user has corrected loses its old message.
     * Nothing after the checks runs unless all four pass.
     */
    private fun validateForPurchase(cardInfo: BMCardInfo) {
        var isValid = true
        requireView().findViewById<TextInputLayout>(R.id.tilCardHolder).error = null
        if (cardInfo.holder.isNullOrEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.tilCardHolder).error = "Ingrese el nombre"
            isValid = false
        }
        requireView().findViewById<TextInputLayout>(R.id.tilCardNumber).error = null
        // A null number gives a null length, which is not 16, so it fails; a 15-digit number also
        // fails.
        if (cardInfo.number?.length != 16) {
            requireView().findViewById<TextInputLayout>(R.id.tilCardNumber).error =
                "La longitud del número de su tarjeta debe ser de 16 dígitos"
            isValid = false
        }
        requireView().findViewById<TextInputLayout>(R.id.tilExpiration).error = null
        // expirationMonth, expirationYear and isValidYear come from BMCardInfo; an empty month or
        // year, or a year rejected there, marks the date invalid.
        if (cardInfo.expirationMonth.isNullOrEmpty() || cardInfo.expirationYear.isNullOrEmpty() ||
            !cardInfo.isValidYear()) {
            requireView().findViewById<TextInputLayout>(R.id.tilExpiration).error = "Ingrese una fecha de expiración válida"
            isValid = false
        }
        requireView().findViewById<TextInputLayout>(R.id.tilCvv).error = null
        // Exactly three characters are required, so a four-digit code fails.
        if (cardInfo.cvv?.length != 3) {
            requireView().findViewById<TextInputLayout>(R.id.tilCvv).error = "Ingrese los 3 dígitos al reverso de su tarjeta"
            isValid = false
        }

        if (!isValid) return

        // JSONObject.put with a null value leaves that key out, so a venue, reservation or
        // provider that is not loaded just drops those properties from the event.
        mixpanelRepository.sendEvent(
            "Card Info Added",
            JSONObject().apply {
                put("Event ID", purchaseViewModel.venue.value?.event?.id)
                put("Event Name", purchaseViewModel.venue.value?.event?.name)
                put("Reservation ID", purchaseViewModel.reservation.value?.id)
                put("Payment Provider Name", purchaseViewModel.selectedProvider.value?.identifier)
                put("Payment Provider ID", purchaseViewModel.selectedProvider.value?.id)
            }
        )

        dialogViewModel.show("Generando token..", false, true)

        // When the checkbox is ticked, the card goes through saveCard and no token is created
        // here; the dialog closes with success on a response, or shows the error when one is
        // returned.
        if (requireView().findViewById<MaterialCheckBox>(R.id.cbSaveCard).isChecked) {
            purchaseViewModel.saveCard(requireContext(), cardInfo) { result ->
                result.response?.run { dialogViewModel.onSuccess() }
                result.error?.run { dialogViewModel.onError(this) }
            }
        } else {
            // When no provider is selected, the dialog is just closed with success.
            purchaseViewModel.selectedProvider.value?.run {
                // Only these two provider identifiers lead to token creation; any other closes the
                // progress dialog.
                when (identifier) {
                    "openpay-3ds", "openpay-api" -> createOpenPayToken(this)
                    else -> dialogViewModel.onSuccess()
                }
            } ?: dialogViewModel.onSuccess()
        }
    }

    /**
     * The token is the first destructured component of the success callback's value. The error
     * callback shows a message only for OpenpayServiceException, using its description, and for
     * ServiceUnavailableException, using its message.
     */
    private fun createOpenPayToken(provider: TransactionProvider) {
        purchaseViewModel.createOpenpayToken(
            provider,
            { (token, _) ->
                token?.run {
                    // The dialog is closed and the token stored before the step changes, so the
                    // confirmation step can read the token. A null token shows an error and leaves
                    // the step unchanged.
                    dialogViewModel.onSuccess()
                    purchaseViewModel.token = this
                    purchaseViewModel.purchaseStep.value = PurchaseStep.Confirmation
                } ?: dialogViewModel.onError("No se pudo generar el token")
            },
            { error ->
                (error as? OpenpayServiceException)?.run {
                    dialogViewModel.onError(description)
                }
                (error as? ServiceUnavailableException)?.run {
                    message?.run { dialogViewModel.onError(this) }
                }
            }
        )
    }

    companion object {
        private const val ARG_IS_ADDING_CARD = "IS_ADDING_CARD"

        /**
         * isAddingCard defaults to false, which leaves the checkbox unticked and the button label
         * unchanged.
         */
        @JvmStatic
        fun newInstance(isAddingCard: Boolean = false) =
            CardFragment().withArguments(
                ARG_IS_ADDING_CARD to isAddingCard
            )
    }
}

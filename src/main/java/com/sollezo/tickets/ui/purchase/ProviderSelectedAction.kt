/*
 * Stores the chosen transaction provider in the shared purchase view model, sends an analytics
 * event about the choice, then moves the purchase to the next step based on the provider's
 * identifier. Card-based providers go to the saved-card list or to card entry, depending on
 * whether the account holds any cards. The listed others go straight to confirmation, and any
 * other identifier leaves the step unchanged.
 */
package com.sollezo.tickets.ui.purchase

import com.sollezo.tickets.models.PurchaseStep
import com.sollezo.tickets.models.TransactionProvider
import org.json.JSONObject

/**
 * Defines the action executed when a transaction provider is selected. This action will set the
 * corresponding step in PurchaseViewModel according to the provider.
 */
internal class ProviderSelectedAction(
    private val fragment: TransactionProvidersFragment,
    private val provider: TransactionProvider
) : () -> Unit {

    override fun invoke() {
        fragment.purchaseViewModel.setTransactionProvider(provider)

        fragment.mixpanelRepository.sendEvent(
            "Payment Provider Selected",
            JSONObject().apply {
                // These values are nullable, for example before the venue or reservation has
                // loaded, and JSONObject.put drops the key when given null.
                put("Event ID", fragment.purchaseViewModel.venue.value?.event?.id)
                put("Event Name", fragment.purchaseViewModel.venue.value?.event?.name)
                put("Reservation ID", fragment.purchaseViewModel.reservation.value?.id)
                put("Payment Provider Name", provider.identifier)
                put("Payment Provider ID", provider.id)
            }
        )

        // For example, "openpay-3ds" with an empty or null card list gives CardInfo(), while
        // "paypal-api" gives Confirmation.
        when (provider.identifier) {
            "openpay-api", "openpay-3ds" -> fragment.purchaseViewModel.purchaseStep.value =
                if (fragment.accountViewModel.cards.value.isNullOrEmpty()) {
                    PurchaseStep.CardInfo()
                } else {
                    PurchaseStep.UserCards
                }
            "paypal-api", "paypal-plus", "conekta-oxxo-pay", "openpay-spei" -> {
                fragment.purchaseViewModel.purchaseStep.value = PurchaseStep.Confirmation
            }
        }
    }
}

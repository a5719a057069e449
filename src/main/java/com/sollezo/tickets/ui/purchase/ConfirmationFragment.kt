/*
 * Shows the ticket purchase confirmation screen: event, venue, section, price breakdown and
 * payment method, all filled from LiveData on a PurchaseViewModel shared with the host activity.
 * onViewCreated registers every observer against viewLifecycleOwner, so they are dropped when the
 * view is destroyed. Each emission of selectedProvider re-registers the reservation observer and
 * sets the payment text. The reservation observer fills the price list, reports promo codes to
 * Mixpanel and offers the wallet balance. The promo code dialog and the balance dialog both call
 * getReservation and report the result through the shared SollezoDialogViewModel.
 */
package com.sollezo.tickets.ui.purchase

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.sollezo.core.extensions.formatISODate
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.span
import com.sollezo.core.repositories.MixpanelRepository
import com.sollezo.core.ui.dialogs.DialogButton
import com.sollezo.core.ui.dialogs.DialogSettings
import com.sollezo.core.ui.dialogs.DialogType
import com.sollezo.core.ui.dialogs.InputManager
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.tickets.R
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import kotlinx.android.synthetic.main.fragment_confirmation.*
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ConfirmationFragment : Fragment() {

    private val mixpanelRepository: MixpanelRepository by inject()

    /**
     * Scoped to the activity so the dialog state is shared with other screens; the lambda throws
     * if the fragment is not attached when the view model is first read.
     */
    private val dialogViewModel: SollezoDialogViewModel by sharedViewModel(
        from = { activity ?: throw IllegalStateException("Parent activity should not be null") }
    )
    private val purchaseViewModel: PurchaseViewModel by sharedViewModel(
        from = { activity ?: throw IllegalStateException("Parent activity should not be null") }
    )

    /**
     * Lazy, so one adapter lives as long as the fragment and is reattached to the new RecyclerView
     * each time the view is recreated.
     */
    private val purchaseDetailAdapter: PurchaseDetailAdapter by lazy { PurchaseDetailAdapter() }

    companion object {
        @JvmStatic
        fun newInstance(): ConfirmationFragment = ConfirmationFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Attached before the observers below are registered, since observing can deliver the
        // current reservation at once and setItems would otherwise fill an adapter not yet shown.
        rvPurchaseDetails.adapter = purchaseDetailAdapter

        btnAddPromoCode.setOnClickListener {
            showPromoCodeDialog()
        }

        purchaseViewModel.venue.nonNullObserve(viewLifecycleOwner) {
            tvEvent.text = it.event?.name ?: ""
            tvVenue.text = it.name ?: ""
            // Missing event or date gives an empty string rather than leaving the previous text.
            tvDateTime.text = it.event?.date?.let { date ->
                date.formatISODate("dd MMM yyyy     HH:mm 'hrs'", true)
            } ?: ""
        }

        purchaseViewModel.section.nonNullObserve(viewLifecycleOwner) {
            // Zone is looked up from the section through the view model and left blank when none
            // is found.
            tvZone.text = purchaseViewModel.getSectionZone(it)?.name ?: ""
            tvSection.text = getString(R.string.section_holder, it.name)
        }

        purchaseViewModel.selectedProvider.nonNullObserve(viewLifecycleOwner) { provider ->
            purchaseViewModel.reservation.removeObservers(viewLifecycleOwner)
            purchaseViewModel.reservation.nonNullObserve(viewLifecycleOwner) { reservation ->
                reservation.promo?.let { promo ->
                    btnAddPromoCode.text = promo.code

                    // Sent on every reservation emission that carries a promo, with ids read from
                    // the current LiveData values.
                    mixpanelRepository.sendEvent("Promo Code Added", JSONObject().apply {
                        put("Event ID", purchaseViewModel.venue.value?.event?.id)
                        put("Event Name", purchaseViewModel.venue.value?.event?.name)
                        put("Reservation ID", purchaseViewModel.reservation.value?.id)
                        put("Team Name", purchaseViewModel.teamName)
                        put("Promo Code", promo.code)
                    })
                }

                // Offer the wallet balance only while the user has not chosen yet
                if (reservation.balance > 0 && purchaseViewModel.useBalance == null) {
                    // useBalance stays null until a button is pressed; both buttons set it, so the
                    // prompt is shown at most once per decision.
                    dialogViewModel.showAlert(activity!!, DialogSettings(
                        DialogType.ALERT,
                        message = "Cuentas con $%.2f en monedero electrónico. \n\n¿Deseas aplicarlo para tu compra?".format(reservation.balance),
                        title = "Monedero electrónico",
                        negativeButton = DialogButton("Ahora no") { purchaseViewModel.useBalance = false },
                        positiveButton = DialogButton("Aplicar") {
                            purchaseViewModel.useBalance = true
                            dialogViewModel.show("Obteniendo información")
                            // The loader opened on the line above is closed by exactly whichever
                            // of onError or onSuccess the result triggers.
                            purchaseViewModel.getReservation {
                                it.error?.also { dialogViewModel.onError(it) }
                                it.response?.also { dialogViewModel.onSuccess() }
                            }
                        }
                    ))
                }

                // Subtotal falls back to the provider's. Commission is forced to 0 when the
                // provider subtotal is 0.0f, e.g. provider subtotal 0 with reservation fee 25
                // shows 0. Credits show the negated bonus (bonus 50 gives -50) only when the
                // balance was applied; null leaves the credit line out.
                purchaseDetailAdapter.setItems(
                    seats = reservation.seats,
                    subtotal = reservation.subtotal ?: provider.subtotal,
                    commission = if (provider.subtotal != 0.0f) reservation.fee ?: provider.fee else 0f,
                    credits = if (purchaseViewModel.useBalance == true) -(reservation.bonus) else null
                )

                // Tells the user the balance is being used only after they chose Aplicar.
                tvBalanceInfo.visibility = if (purchaseViewModel.useBalance == true) View.VISIBLE else View.GONE
            }

            // Set per provider, independently of reservation updates; providers with two
            // paragraphs recolor the second one through span.
            tvPaymentInfo.text = when (provider.identifier) {
                "bmpay" -> SpannableString(listOf(
                    "Pago con código de promoción",
                    "La compra se realizará SIN COSTO"
                ).joinToString("\n\n")).span(
                    find = "La compra se realizará SIN COSTO",
                    color = ContextCompat.getColor(context!!, R.color.bm_tickets_text_light)
                )
                "openpay-spei" -> "Pago con transferencia bancaria"
                "conekta-oxxo-pay" -> SpannableString(listOf(
                    "Depósito en OXXO",
                    "Tienes 2 horas para realizar el pago"
                ).joinToString("\n\n")).span(
                    find = "Tienes 2 horas para realizar el pago",
                    color = ContextCompat.getColor(context!!, R.color.bm_tickets_text_light)
                )
                "openpay-api",
                "openpay-3ds" -> {
                    // A saved selected card takes priority over the card details typed into
                    // cardInfo.
                    val cardName = purchaseViewModel.selectedCard?.cardName
                        ?: purchaseViewModel.cardInfo.value?.holder
                        ?: ""
                    val creditLabel = getString(R.string.credit_card)
                    val cardNumber = purchaseViewModel.selectedCard?.cardNumber
                        ?: purchaseViewModel.cardInfo.value?.number

                    // Only the last four digits are shown, e.g. "1234" becomes "**** **** ****
                    // 1234"; with no number the line is empty. The credit label is drawn in grey.
                    SpannableString(listOf(
                        cardName,
                        creditLabel,
                        cardNumber?.takeLast(4)?.let { "**** **** **** %s".format(it) } ?: ""
                    )
                        .joinToString("\n\n"))
                        .span(find = creditLabel, color = Color.parseColor("#9B9B9B"))
                }
                "paypal-api" -> "Pago seguro con paypal"
                else -> ""
            }
        }
    }

    private fun showPromoCodeDialog() {
        // Cancelable input dialog; the submitted code is sent through getReservation and its
        // outcome reported through onError or onSuccess, same as the balance flow. activity!!
        // throws if the fragment is detached.
        dialogViewModel.showAlert(activity!!, DialogSettings(
            DialogType.INPUT,
            title = getString(R.string.enter_promo_code),
            cancelable = true,
            inputManager = InputManager(
                hint = getString(R.string.promo_code),
                onSubmit = { promoCode ->
                    purchaseViewModel.getReservation(promoCode) {
                        it.error?.also { dialogViewModel.onError(it) }
                        it.response?.also { dialogViewModel.onSuccess() }
                    }
                }
            )
        ))
    }
}

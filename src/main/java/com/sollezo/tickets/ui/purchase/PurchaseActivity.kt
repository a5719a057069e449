/*
 * Runs a multi-step ticket purchase in one screen, where the purchaseStep LiveData of
 * PurchaseViewModel decides which fragment fills the container and resets the shared bottom bar.
 * Partial bar updates travel through the uiController LiveData. Forward moves come from button
 * actions and from the callbacks of getVenue, setReservation and purchase, each of which sets the
 * next step. onBackPressed maps each step to the one before it and clears that step's state. A
 * reservation starts a once-per-second countdown on the main thread; when it reaches zero the
 * activity finishes with RESULT_CANCELED, and the countdown is paused in onPause and recomputed
 * from the expiration in onResume.
 */
package com.sollezo.tickets.ui.purchase

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.ui.auth.SollezoLoginActivity
import com.sollezo.core.ui.base.SollezoActivity
import com.sollezo.core.ui.dialogs.DialogButton
import com.sollezo.core.ui.dialogs.DialogSettings
import com.sollezo.core.ui.dialogs.DialogType
import com.sollezo.core.ui.dialogs.InputManager
import com.sollezo.core.ui.document.DocumentFragment
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.tickets.R
import com.sollezo.tickets.models.PurchaseInput
import com.sollezo.tickets.models.PurchaseStep
import com.sollezo.tickets.models.PurchaseUIController
import com.sollezo.tickets.ui.cards.BMCardsFragment
import com.sollezo.tickets.ui.cards.CardFragment
import com.sollezo.tickets.ui.extras.SeatExtrasFragment
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import com.google.android.material.button.MaterialButton
import java.util.Date
import java.util.Locale
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * Screens change by assigning purchaseStep. The observer registered in onCreate then swaps the
 * fragment and rewrites the bar, so both stay in step with the value held by the view model.
 */
class PurchaseActivity : SollezoActivity() {

    /**
     * Arguments
     */
    private val purchaseInput by argument<PurchaseInput>(ARG_PURCHASE_INPUT)

    /**
     * ViewModels
     */
    internal val accountViewModel: AccountViewModel by viewModel()
    /**
     * The Koin factory receives purchaseInput as its parameter, so the argument is first read when
     * this view model is first touched.
     */
    internal val purchaseViewModel: PurchaseViewModel by viewModel { parametersOf(purchaseInput) }

    /**
     * TimerCount
     */
    private var mSecondsLeft: Int = 0
    /**
     * Null means no countdown is active. cancelTimer sets it to null, and onResume restarts only a
     * non-null handler, so a cancelled countdown stays stopped.
     */
    private var timerHandler: Handler? = null
    /**
     * Decrements before displaying. For example, 125 seconds left becomes 124, which shows as mins
     * 2 and secs 4, or "2:04". When 1 becomes 0, the else branch runs instead.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            --mSecondsLeft
            if (mSecondsLeft > 0) {
                val secs = mSecondsLeft % 60
                val mins = mSecondsLeft / 60
                findViewById<TextView>(R.id.tvTimer).text = String.format(Locale.getDefault(), "%d:%02d", mins, secs)
                // Reposts itself every 1000 ms, so the chain runs until removeCallbacks or
                // cancelTimer breaks it.
                timerHandler?.postDelayed(this, 1000)
            } else {
                cancelTimer()
                // The launching intent is returned as the result data, so the caller of start sees
                // an expired reservation as a cancel.
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
        }
    }

    /**
     * Activity lifecycle methods
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        // Toolbar navigation goes through onBackPressed, so it follows the same step-by-step back
        // mapping as the system back key.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        purchaseViewModel.venue.nonNullObserve(this) {
            findViewById<TextView>(R.id.tvTitle).text = it.event?.name
        }

        purchaseViewModel.reservation.observe(this, Observer { reservation ->
            if (reservation != null) {
                // If expiration is 1,000,600 and now is 1,000,000 seconds, this gives 600. The
                // runnable decrements before it draws, so the first text shown is 9:59.
                mSecondsLeft = (reservation.expiration - (Date().time / 1000)).toInt()
                // The no-argument Handler uses the looper of the calling thread, which is the main
                // thread here because this is an observer registered in onCreate. A chain still
                // pending from an earlier reservation is dropped first.
                timerHandler?.removeCallbacks(timerRunnable)
                timerHandler = Handler()
                timerHandler?.post(timerRunnable)
            } else {
                cancelTimer()
            }
        })

        // Each field is applied only when non-null, and any null field leaves that part of the bar
        // as it was. For example, a controller holding only buttonEnabled keeps the earlier title,
        // texts and click action.
        purchaseViewModel.uiController.nonNullObserve(this) { controller ->
            controller.title?.let {
                findViewById<TextView>(R.id.tvTitle).text = it
            }

            controller.infoText?.let {
                findViewById<TextView>(R.id.tvPurchaseInfo).text = it
            }

            // The whole string is struck through and made visible. Only the TransactionProviders
            // step hides it again.
            controller.originalPrice?.let {
                findViewById<TextView>(R.id.tvOriginalPrice).text = SpannableString(it)
                    .apply {
                        setSpan(StrikethroughSpan(), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                findViewById<TextView>(R.id.tvOriginalPrice).visibility = View.VISIBLE
            }

            controller.totalText?.let {
                findViewById<TextView>(R.id.tvPurchaseTotal).text = it
            }

            controller.textVisible?.let {
                // INVISIBLE keeps the texts' layout space, while the bottom bar below uses GONE
                // and collapses.
                val visibility = if (it) View.VISIBLE else View.INVISIBLE

                findViewById<TextView>(R.id.tvPurchaseInfo).visibility = visibility
                findViewById<TextView>(R.id.tvPurchaseTotal).visibility = visibility
            }

            controller.bottomBarVisible?.let {
                findViewById<ConstraintLayout>(R.id.bottomBarLayout).visibility = if (it) View.VISIBLE else View.GONE
            }

            controller.buttonText?.let {
                findViewById<MaterialButton>(R.id.btnNext).text = it
            }

            controller.buttonEnabled?.let {
                findViewById<MaterialButton>(R.id.btnNext).isEnabled = it
            }

            // Setting a new listener replaces the old one, so only the latest controller's action
            // runs on click.
            controller.buttonAction?.let { action ->
                findViewById<MaterialButton>(R.id.btnNext).setOnClickListener {
                    action()
                }
            }
        }

        purchaseViewModel.purchaseStep.nonNullObserve(this) { step ->
            when (step) {
                // Both dialog buttons move on by setting purchaseStep: the positive one goes to
                // Promotions, the negative one to Venue.
                PurchaseStep.PromoDialog -> {
                    bmDialogViewModel.showAlert(this,
                        DialogSettings(
                            type = DialogType.ALERT,
                            message = "Este evento tiene promociones activas, ve las promociones para obtener un mejor precio en la zona que buscas",
                            title = "\u00a1Promociones disponibles!",
                            positiveButton = DialogButton("VER") {
                                purchaseViewModel.purchaseStep.value = PurchaseStep.Promotions
                            },
                            negativeButton = DialogButton("CANCELAR") {
                                purchaseViewModel.purchaseStep.value = PurchaseStep.Venue
                            }
                        )
                    )
                }
                is PurchaseStep.Promotions -> {
                    // The menu action is hidden, and the disabled next button's action reloads the
                    // venue through getVenue.
                    findViewById<ImageView>(R.id.ivMenuAction).visibility = View.INVISIBLE
                    setStepFragment(PromotionsFragment())

                    purchaseViewModel.uiController.value = PurchaseUIController(
                        textVisible = false,
                        buttonEnabled = false,
                        buttonAction = {
                            getVenue()
                        })
                }
                is PurchaseStep.Venue -> {
                    // The menu icon switches to VenueZones, and the next button, which starts
                    // disabled, advances to Section.
                    findViewById<ImageView>(R.id.ivMenuAction).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.ivMenuAction).setImageResource(R.drawable.ic_list)
                    findViewById<ImageView>(R.id.ivMenuAction).setOnClickListener {
                        purchaseViewModel.purchaseStep.value = PurchaseStep.VenueZones
                    }
                    setStepFragment(VenueFragment.newInstance())

                    purchaseViewModel.uiController.value = PurchaseUIController(
                        textVisible = false,
                        buttonEnabled = false,
                        buttonAction = {
                            purchaseViewModel.purchaseStep.value = PurchaseStep.Section
                        })
                }
                is PurchaseStep.VenueZones -> {
                    // Switches back to Venue. No controller is posted, so the bar keeps what Venue
                    // set.
                    findViewById<ImageView>(R.id.ivMenuAction).setImageResource(R.drawable.ic_venue)
                    findViewById<ImageView>(R.id.ivMenuAction).setOnClickListener {
                        purchaseViewModel.purchaseStep.value = PurchaseStep.Venue
                    }
                    setStepFragment(VenueZonesFragment.newInstance())
                }
                PurchaseStep.Section -> {
                    findViewById<ImageView>(R.id.ivMenuAction).visibility = View.INVISIBLE

                    // A numbered value of 1 selects SectionFragment and any other value selects
                    // UnnumberedSectionFragment. If no section is set, the previous fragment stays
                    // while the bar below is still reset.
                    purchaseViewModel.section.value?.let {
                        setStepFragment(when (it.numbered) {
                            1 -> SectionFragment.newInstance()
                            else -> UnnumberedSectionFragment.newInstance()
                        })
                    }

                    // Without a public key the user is sent to log in. A result with request code
                    // REQUEST_SOLLEZO_LOGIN and RESULT_OK then creates the reservation.
                    purchaseViewModel.uiController.value = PurchaseUIController(
                        textVisible = false,
                        buttonAction = {
                            if (accountViewModel.publicKey == null)
                                SollezoLoginActivity.start(this)
                            else
                                setReservation()
                        })
                }
                PurchaseStep.Extras -> {
                    bmDialogViewModel.onSuccess()
                    setStepFragment(SeatExtrasFragment.newInstance())
                }
                PurchaseStep.TransactionProviders -> {
                    setStepFragment(TransactionProvidersFragment.newInstance())

                    purchaseViewModel.uiController.value = PurchaseUIController(
                        buttonEnabled = false
                    )
                    // This is the only step that hides the struck-through original price that the
                    // controller observer shows.
                    findViewById<TextView>(R.id.tvOriginalPrice).visibility = View.GONE
                }
                PurchaseStep.UserCards -> {
                    setStepFragment(BMCardsFragment())

                    purchaseViewModel.uiController.value = PurchaseUIController(
                        buttonEnabled = false
                    )
                }
                is PurchaseStep.CardInfo -> {
                    setStepFragment(CardFragment.newInstance(step.addingCard))

                    purchaseViewModel.uiController.value = PurchaseUIController(
                        buttonEnabled = false
                    )
                }
                is PurchaseStep.Confirmation -> {
                    // The purchase needs a name before an email. An empty name opens a
                    // non-cancelable input dialog, updateUser saves the name, and then the email
                    // dialog appears, whose submission leads to purchase.
                    setStepFragment(ConfirmationFragment.newInstance())

                    purchaseViewModel.uiController.value = PurchaseUIController(
                        bottomBarVisible = true,
                        buttonEnabled = true,
                        buttonAction = {
                            val user = accountViewModel.user.value
                            if (user?.name.isNullOrEmpty())
                                showUpdateUserDialog(
                                    message = getString(R.string.name_required_message),
                                    cancelable = false) {
                                    updateUser(name = it, onSuccess = {
                                        bmDialogViewModel.onSuccess()
                                        showEmailDialog(user?.email)
                                    })
                                }
                            else
                                showEmailDialog(user?.email)
                        }
                    )
                }
                is PurchaseStep.WebPayment -> {
                    // purchase builds this step and only includes operation and payment IDs for
                    // paypal-plus. The bar is hidden while the web page runs.
                    setStepFragment(
                        WebPaymentValidationFragment.newInstance(
                            step.url,
                            step.operationID,
                            step.paymentID
                        )
                    )

                    purchaseViewModel.uiController.value = PurchaseUIController(
                        bottomBarVisible = false
                    )
                }
                is PurchaseStep.OxxoDetails -> {
                    // Stopping the countdown here keeps it from finishing the activity with
                    // RESULT_CANCELED while the payment details are shown.
                    cancelTimer()
                    setStepFragment(OxxoPayConfirmationFragment.newInstance(step.response))
                }
                is PurchaseStep.OpenpaySpeiDetails -> {
                    cancelTimer()

                    // With a null url no fragment is swapped, yet the bar below still becomes a
                    // close button.
                    step.response.url?.let {
                        setStepFragment(DocumentFragment.newInstance(it, true, true))
                    }

                    purchaseViewModel.uiController.value = PurchaseUIController(
                        textVisible = false,
                        buttonEnabled = true,
                        buttonText = getString(R.string.bm_purchase_close),
                        buttonAction = {
                            onBackPressed()
                        }
                    )
                }
                PurchaseStep.PurchaseSummary -> {
                    cancelTimer()
                    // The result is set before the summary appears, so closing through
                    // onBackPressed, which reaches super for this step, returns RESULT_OK to the
                    // caller.
                    setResult(Activity.RESULT_OK)

                    setStepFragment(PurchaseSummaryFragment.newInstance())

                    purchaseViewModel.uiController.value = PurchaseUIController(
                        textVisible = false,
                        buttonEnabled = true,
                        buttonText = getString(R.string.bm_purchase_close),
                        buttonAction = {
                            onBackPressed()
                        }
                    )
                }
            }
        }

        // Runs on every onCreate, including recreation, so the venue is fetched again each time.
        getVenue()
    }

    /**
     * Shows a cancelable loading dialog and reports the outcome from the view model's pair
     * callback. It does not change the step; the venue observer updates the title.
     */
    internal fun getVenue() {
        bmDialogViewModel.show(getString(R.string.getting_venue), cancelable = true)
        purchaseViewModel.getVenue { (venue, error) ->
            if (venue != null) {
                bmDialogViewModel.onSuccess()
            }

            error?.let {
                bmDialogViewModel.onError(it)
            }
        }
    }

    override fun onBackPressed() {
        // Any step not listed, such as Venue, VenueZones, Promotions, OxxoDetails,
        // OpenpaySpeiDetails or PurchaseSummary, falls to super and closes the activity.
        when (purchaseViewModel.purchaseStep.value) {
            PurchaseStep.Section -> {
                // The seat choices and the section's seat data are cleared before returning to
                // Venue.
                purchaseViewModel.clearSeats()
                purchaseViewModel.clearSectionWithSeats()
                purchaseViewModel.purchaseStep.value = PurchaseStep.Venue
            }
            PurchaseStep.Extras -> {
                // Clears the extras, then deleteReservation returns to Section once the view model
                // calls back.
                purchaseViewModel.clearExtras()
                deleteReservation()
            }
            PurchaseStep.TransactionProviders -> {
                // Uses the same extras test as setReservation, so back retraces the forward path:
                // Extras if the event offers extras, otherwise the reservation is deleted.
                val canShowExtras = !purchaseViewModel.reservation.value?.event?.extras.isNullOrEmpty()

                if (!canShowExtras) {
                    deleteReservation()
                } else {
                    purchaseViewModel.purchaseStep.value = PurchaseStep.Extras
                }
            }
            is PurchaseStep.UserCards -> {
                purchaseViewModel.selectedCard = null
                purchaseViewModel.purchaseStep.value = PurchaseStep.TransactionProviders
            }
            is PurchaseStep.CardInfo -> {
                purchaseViewModel.clearCardInfo()
                purchaseViewModel.selectedCard = null
                // Returns to the saved-card list when the account has cards, otherwise to the
                // provider list.
                purchaseViewModel.purchaseStep.value = if (accountViewModel.cards.value.isNullOrEmpty())
                    PurchaseStep.TransactionProviders
                else
                    PurchaseStep.UserCards
            }
            is PurchaseStep.Confirmation -> {
                // cvv and useBalance are cleared. The openpay card providers go back to card entry
                // or the card list, and every other provider goes back to the provider list.
                purchaseViewModel.cvv = null
                purchaseViewModel.useBalance = null
                when(purchaseViewModel.selectedProvider.value?.identifier) {
                    "openpay-api", "openpay-3ds" -> purchaseViewModel.purchaseStep.value =
                        if (accountViewModel.cards.value.isNullOrEmpty())
                            PurchaseStep.CardInfo()
                        else
                            PurchaseStep.UserCards
                    else -> purchaseViewModel.purchaseStep.value = PurchaseStep.TransactionProviders
                }
            }
            is PurchaseStep.WebPayment -> purchaseViewModel.purchaseStep.value = PurchaseStep.Confirmation
            else -> super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful login continues to setReservation. A cancelled login leaves the user
        // on Section.
        if (requestCode == SollezoLoginActivity.REQUEST_SOLLEZO_LOGIN && resultCode == Activity.RESULT_OK) {
            setReservation()
        }
    }

    override fun onPause() {
        super.onPause()
        // The countdown is paused; onResume restarts it unless cancelTimer ended it.
        timerHandler?.removeCallbacks(timerRunnable)
    }

    override fun onResume() {
        super.onResume()
        // The timer restarts only when a reservation exists and a handler is active. If the
        // reservation expired while paused, mSecondsLeft is 0 or less, so the first run ends the
        // activity.
        purchaseViewModel.reservation.value?.let { reservation ->
            timerHandler?.run {
                mSecondsLeft = (reservation.expiration - (Date().time / 1000)).toInt()
                removeCallbacks(timerRunnable)
                post(timerRunnable)
            }
        }
    }

    /**
     * The fragment replaces the current one without a back-stack entry, so all back navigation
     * goes through onBackPressed.
     */
    internal fun setStepFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.purchaseContainer, fragment)
        }.commit()
    }

    /**
     * Shows a loading dialog and reports errors. On success the next step is Extras when the
     * reservation's event has extras, otherwise TransactionProviders.
     */
    internal fun setReservation() {
        bmDialogViewModel.show(getString(R.string.creating_reservation), cancelable = true)
        purchaseViewModel.setReservation { (reservation, error) ->
            error?.let {
                bmDialogViewModel.onError(it)
            }

            reservation?.let {
                purchaseViewModel.purchaseStep.value = if (!it.event.extras.isNullOrEmpty())
                    PurchaseStep.Extras
                else
                    PurchaseStep.TransactionProviders
            }
        }
    }

    /**
     * When the view model calls back, the dialog closes, the provider choice and list are cleared,
     * and the flow returns to Section.
     */
    private fun deleteReservation() {
        bmDialogViewModel.show(getString(R.string.deleting_reservation), cancelable = true)
        purchaseViewModel.deleteReservation {
            bmDialogViewModel.onSuccess()

            purchaseViewModel.clearSelectedProvider()
            purchaseViewModel.clearTransactionProviders()

            purchaseViewModel.purchaseStep.value = PurchaseStep.Section
        }
    }

    /**
     * Does nothing when no handler is set, so repeated calls are harmless. Otherwise it stops the
     * chain and clears the timer text.
     */
    internal fun cancelTimer() {
        if (timerHandler != null) {
            timerHandler!!.removeCallbacks(timerRunnable)
            timerHandler = null

            findViewById<TextView>(R.id.tvTimer).text = ""
        }
    }

    /**
     * Opens an input dialog whose submitted text goes to onSubmit.
     */
    internal fun showUpdateUserDialog(
        message: String,
        cancelable: Boolean,
        onSubmit: (text: String) -> Unit
    ) {
        bmDialogViewModel.showAlert(this,
            DialogSettings(
                type = DialogType.INPUT,
                message = message,
                cancelable = cancelable,
                inputManager = InputManager(onSubmit = onSubmit)
            ))
    }

    /**
     * Pre-filled with the current email. Only a changed entry, including any entry when userEmail
     * is null, is saved before purchase; an unchanged one goes straight to purchase.
     */
    internal fun showEmailDialog(userEmail: String?) {
        bmDialogViewModel.showAlert(this,
            DialogSettings(
            type = DialogType.INPUT,
            message = getString(R.string.email_required_message),
            cancelable = false,
            inputManager = InputManager(
                text = userEmail,
                onSubmit = { email ->
                    if (email != userEmail) {
                        updateUser(email = email, onSuccess = { purchase() })
                    } else {
                        purchase()
                    }
                }
            )
        ))
    }

    /**
     * Passes null name or email through unchanged. onSuccess is optional, and failures are
     * reported through onError.
     */
    private fun updateUser(
        name: String? = null,
        email: String? = null,
        onSuccess: (() -> Unit)? = null
    ) {
        bmDialogViewModel.show("Updating user...", cancelable = true)
        accountViewModel.updateUser(name, email, { onSuccess?.invoke() }, bmDialogViewModel::onError)
    }

    /**
     * Routes a successful response by provider identifier. For openpay-3ds, paypal-api and
     * paypal-plus the step changes only when the response has a url. With no url, or an unknown
     * identifier, the dialog closes and the step stays.
     */
    internal fun purchase() {
        bmDialogViewModel.show(getString(R.string.purchasing), cancelable = true)
        purchaseViewModel.purchase(this) { (response, error) ->
            response?.let {
                bmDialogViewModel.onSuccess()

                when(purchaseViewModel.selectedProvider.value?.identifier) {
                    "openpay-spei" -> purchaseViewModel.purchaseStep.value = PurchaseStep.OpenpaySpeiDetails(it)
                    "bmpay" -> purchaseViewModel.purchaseStep.value = PurchaseStep.PurchaseSummary
                    "openpay-api" -> purchaseViewModel.purchaseStep.value = PurchaseStep.PurchaseSummary
                    "openpay-3ds" -> it.url?.let { url ->
                        purchaseViewModel.purchaseStep.value = PurchaseStep.WebPayment(url = url)
                    }
                    "paypal-api" -> it.url?.let { url ->
                        purchaseViewModel.purchaseStep.value = PurchaseStep.WebPayment(url = url)
                    }
                    "paypal-plus" -> it.url?.let { url ->
                        purchaseViewModel.purchaseStep.value = PurchaseStep.WebPayment(url,
                            it.paymentID, it.operationID)
                    }
                    "conekta-oxxo-pay" -> purchaseViewModel.purchaseStep.value = PurchaseStep.OxxoDetails(it)
                    else -> Unit
                }
            }

            // For the openpay card providers, the error alert's button clears the card data and
            // returns to the provider list. Other errors go through onError.
            error?.let {
                when (purchaseViewModel.selectedProvider.value?.identifier) {
                    "openpay-api", "openpay-3ds" -> {
                        bmDialogViewModel.onSuccess()
                        bmDialogViewModel.showAlert(this, DialogSettings(
                            type = DialogType.ALERT,
                            message = it,
                            positiveButton = DialogButton { purchaseViewModel.clearCardInfo(); purchaseViewModel.purchaseStep.value = PurchaseStep.TransactionProviders }
                        ))
                    }
                    else -> bmDialogViewModel.onError(it)
                }
            }
        }
    }

    companion object {

        private const val ARG_PURCHASE_INPUT = "PURCHASE_INPUT"

        /**
         * The request code under which the caller of start receives this activity's result.
         */
        const val REQUEST_CODE_PURCHASE = 45086

        fun start(
            callingActivity: FragmentActivity?,
            purchaseInput: PurchaseInput
        ) {
            // A null callingActivity starts nothing.
            callingActivity?.startActivityForResult(
                Intent(callingActivity, PurchaseActivity::class.java)
                    .putExtra(ARG_PURCHASE_INPUT, purchaseInput),
                REQUEST_CODE_PURCHASE
            )
        }
    }
}

/*
 * A screen where the user enters a barcode to link a purchase to their account. Submitting a
 * non-blank code sends it through the account view model. On success the screen shows a completion
 * message and, after a delay, opens the finish-registration screen and closes itself. On failure
 * the error is shown and is also routed onto the barcode field. The delayed step runs in a
 * main-thread scope owned by this activity and cancelled in onDestroy.
 */
package com.sollezo.core.ui.orders.tickets

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import com.sollezo.core.R
import com.sollezo.core.ui.base.SollezoActivity
import com.sollezo.core.viewmodels.AccountViewModel
import kotlinx.android.synthetic.main.activity_link_purchase.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.koin.androidx.viewmodel.ext.android.viewModel

class LinkPurchaseActivity : SollezoActivity() {

    private val accountViewModel by viewModel<AccountViewModel>()

    // Cancelled at destroy, so a delayed step doesn't outlive the screen.
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link_purchase)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The keyboard's done action submits the form
        tiBarcode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) btnSubmit.performClick()
            // Returning false leaves the action unconsumed, so the system's default handling of it
            // still runs after the click.
            false
        }
        btnSubmit.setOnClickListener {
            hideKeyboard()
            val code = tiBarcode.textOrEmpty()
            // An empty or whitespace-only entry stops here with a field error and no request is
            // sent.
            if (code.isBlank()) {
                tlBarcode.error = getString(R.string.message_required_field_failure)
                return@setOnClickListener
            }
            // Clears any error left from a previous attempt before the new request.
            tlBarcode.error = null

            // Only the barcode is asked for, so no purchase code is sent.
            accountViewModel.linkPurchase(purchaseCode = "", barcode = code) {
                if (it.error == null) {
                    showProgressMessage(R.string.message_complete_registration)
                    // The next screen opens 1000 ms after the message appears, unless the scope is
                    // cancelled first.
                    launchDelayed(1000, scope) {
                        FinishRegistrationActivity.start(this@LinkPurchaseActivity)
                        // Finishing removes this screen, so going back from the next screen skips
                        // it.
                        finish()
                    }
                } else {
                    showProgressMessageFromError(
                        error = it.error, dynamicMessage = true, popup = true,
                        listener = { tlBarcode.error = it }
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling before super stops any pending delayed step from starting another activity
        // from a destroyed one.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, LinkPurchaseActivity::class.java))
        }
    }
}

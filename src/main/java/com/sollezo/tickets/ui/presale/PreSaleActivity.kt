/*
 * Shows the pre-sale tickets held for one event and lets the user add more or continue to
 * purchase. Loading starts each time the account's user is emitted. The preSaleTickets observer
 * then fills the list, sets the empty text and the Continue button, and opens the add screen by
 * itself the first time an empty list arrives. Results from the add and purchase screens come back
 * through onActivityResult.
 */
package com.sollezo.tickets.ui.presale

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.tickets.R
import com.sollezo.tickets.models.BMEvent
import com.sollezo.tickets.models.PurchaseInput
import com.sollezo.tickets.ui.purchase.PurchaseActivity
import com.sollezo.tickets.viewmodels.PreSaleViewModel
import com.google.android.material.button.MaterialButton
import org.koin.androidx.viewmodel.ext.android.viewModel

class PreSaleActivity : AppCompatActivity() {

    private val accountViewModel: AccountViewModel by viewModel()

    private val preSaleViewModel: PreSaleViewModel by viewModel()

    /**
     * Read from the launching Intent under ARG_EVENT, the key that start puts the event under.
     */
    private val event: BMEvent by argument(ARG_EVENT)

    private val preSaleTicketAdapter: PreSaleTicketAdapter by lazy { PreSaleTicketAdapter() }

    /**
     * Set once the add screen has been opened for an empty list, so later empty emissions do not
     * open it again.
     */
    private var addPreSaleTicketOpened: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_sale)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        findViewById<TextView>(R.id.tvTitle).text = event.name
        findViewById<RecyclerView>(R.id.rvPreSaleTickets).adapter = preSaleTicketAdapter

        findViewById<MaterialButton>(R.id.btnAdd).setOnClickListener {
            AddPreSaleTicketActivity.start(this@PreSaleActivity, event)
        }

        findViewById<MaterialButton>(R.id.btnContinue).setOnClickListener {
            PurchaseActivity.start(this@PreSaleActivity, PurchaseInput(event.id.toString(), true))
        }

        // Runs on every non-null list. An empty list opens the add screen only on its first
        // arrival, but the adapter, button and empty text are updated every time.
        preSaleViewModel.preSaleTickets.nonNullObserve(this) { preSaleTickets ->
            if (preSaleTickets.isEmpty() && !addPreSaleTicketOpened) {
                AddPreSaleTicketActivity.start(this@PreSaleActivity, event)
                addPreSaleTicketOpened = true
            }
            preSaleTicketAdapter.preSaleTickets = preSaleTickets
            // Continue is enabled only when the tickets' available counts add up to more than
            // zero. Counts 0 and 2 sum to 2 and enable it, while all zeros or an empty list sum to
            // 0 and disable it.
            findViewById<MaterialButton>(R.id.btnContinue).isEnabled = preSaleTickets.sumBy {
                it.available
            } > 0
            findViewById<TextView>(R.id.tvEmpty).visibility = if (preSaleTickets.isEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Tickets are requested only after a non-null user is emitted, and again on each later
        // emission.
        accountViewModel.user.nonNullObserve(this) { getPreSaleTickets() }
    }

    companion object {

        private const val ARG_EVENT = "EVENT"

        fun start(callingActivity: FragmentActivity?, event: BMEvent) {
            // A null caller starts nothing. Request code REQUEST_CODE_PURCHASE is the one that
            // onActivityResult turns into finishing this screen.
            callingActivity?.startActivityForResult(
                Intent(callingActivity, PreSaleActivity::class.java)
                    .putExtra(ARG_EVENT, event),
                PurchaseActivity.REQUEST_CODE_PURCHASE
            )
        }
    }

    /**
     * Requests tickets for this event, passing its id as a string. This screen renders tickets
     * only in the preSaleTickets observer.
     */
    private fun getPreSaleTickets() {
        preSaleViewModel.getPreSaleTickets(event.id.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // A pre-sale ticket was added: reload the list
                AddPreSaleTicketActivity.REQUEST_CODE_ADD_PRE_SALE_TICKET -> getPreSaleTickets()
                // An OK result for request code REQUEST_CODE_PURCHASE closes this screen and passes
                // RESULT_OK to its caller.
                PurchaseActivity.REQUEST_CODE_PURCHASE -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }
}

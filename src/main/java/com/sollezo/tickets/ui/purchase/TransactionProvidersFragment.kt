/*
 * Shows the transaction providers offered for the current reservation and hands a tapped provider
 * to ProviderSelectedAction. When the view is created, the fragment attaches the adapter, observes
 * the provider list and fetches providers by reservation code behind a loading dialog. It also
 * loads the user's cards, which the selection step later reads. The view models are shared with
 * the host activity, so this state is the same state the action reads and updates.
 */
package com.sollezo.tickets.ui.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.repositories.MixpanelRepository
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.tickets.R
import com.sollezo.tickets.models.TransactionProvider
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import kotlin.jvm.JvmStatic
import kotlinx.android.synthetic.main.fragment_transaction_providers.view.rvProviders
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TransactionProvidersFragment : Fragment() {

    val mixpanelRepository by inject<MixpanelRepository>()

    val accountViewModel by sharedViewModel<AccountViewModel>()

    private val dialogViewModel by sharedViewModel<SollezoDialogViewModel>()

    val purchaseViewModel by sharedViewModel<PurchaseViewModel>()

    /**
     * This stays null until a user value is observed, so taps made before then do nothing.
     */
    private var onProviderSelected: ((TransactionProvider) -> Unit)? = null

    /**
     * The adapter is built on first use in onViewCreated, and it marks whichever provider is
     * selected at that moment.
     */
    private val providerAdapter by lazy {
        TransactionProviderAdapter(purchaseViewModel.selectedProvider.value) { onProviderSelected?.invoke(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_transaction_providers, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.rvProviders.adapter = providerAdapter
        purchaseViewModel.providers.nonNullObserve(
            this
        ) { transactionProviders ->
            providerAdapter.providers = transactionProviders.filter {
                // A provider with display 0 or below is hidden, so a list with display values 1, 0
                // and 2 shows two rows.
                it.display > 0
            }
        }
        // The dialog closes through onSuccess on every result, and an error is then shown on top
        // of it.
        dialogViewModel.show(getString(R.string.getting_transaction_providers), false, true)
        // This needs a reservation with a code already set in the shared view model, or it throws.
        val code = purchaseViewModel.reservation.value?.code!!
        purchaseViewModel.getTransactionProviders(code) { (_, error) ->
            dialogViewModel.onSuccess()
            if (error != null) {
                dialogViewModel.onError(error)
            }
        }
        // The saved cards decide between the card list and card entry once a provider is chosen.
        accountViewModel.getUserCards { }
        // Each new user value replaces the callback with an equivalent one.
        accountViewModel.user.nonNullObserve(this) {
            onProviderSelected = { provider ->
                ProviderSelectedAction(this, provider).invoke()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = TransactionProvidersFragment()
    }
}

/*
 * Lists the extras for each seat in the current reservation and moves the purchase flow on once
 * none are missing. The view model is shared with the activity: its reservation and saved extras
 * fill SeatExtraAdapter, and its UI controller's button runs the same check the adapter can
 * trigger.
 */
package com.sollezo.tickets.ui.extras

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.tickets.R
import com.sollezo.tickets.models.PurchaseStep
import com.sollezo.tickets.models.PurchaseUIController
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import org.koin.androidx.viewmodel.ext.android.viewModelByClass

class SeatExtrasFragment : Fragment() {
    // The view model is shared with the parent activity
    private val owner: () -> ViewModelStoreOwner = { checkNotNull(activity) { "Parent activity should not be null" } }
    private val purchaseViewModel: PurchaseViewModel by viewModelByClass(PurchaseViewModel::class, from = owner)

    private val seatExtraAdapter by lazy { SeatExtraAdapter(this::validateExtras) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_seat_extras, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvSeatExtras).adapter = seatExtraAdapter

        purchaseViewModel.reservation.nonNullObserve(this) { reservation ->
            reservation.event.extras?.let {
                // When the event has no extras, the adapter is left as it was.
                seatExtraAdapter.setSeatExtras(reservation.seats, it, purchaseViewModel.extras)
            }
        }
        // The button is always enabled; validateExtras decides whether anything happens.
        purchaseViewModel.uiController.value =
            PurchaseUIController(buttonEnabled = true, buttonAction = { validateExtras() })
    }

    private fun validateExtras() {
        // With extras missing, nothing is saved and the step stays unchanged.
        if (!seatExtraAdapter.hasMissingExtras()) {
            purchaseViewModel.extras = seatExtraAdapter.extras
            purchaseViewModel.purchaseStep.value = PurchaseStep.TransactionProviders
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = SeatExtrasFragment()
    }
}

/*
 * Shows a purchase summary screen by inflating its layout and then writing the code of each
 * reservation the activity-scoped purchase view model emits into a text view. Data moves one way,
 * from the view model to the view, and the fragment keeps no state of its own.
 */
package com.sollezo.tickets.ui.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.tickets.R
import com.sollezo.tickets.viewmodels.PurchaseViewModel

import kotlin.jvm.JvmStatic

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PurchaseSummaryFragment : Fragment() {

    // Shared with the host activity, so it fails if the fragment is not attached
    private val purchaseViewModel: PurchaseViewModel by sharedViewModel()

    companion object {
        @JvmStatic
        fun newInstance() = PurchaseSummaryFragment()
    }

    /**
     * Passing false leaves attaching the view to the fragment manager, which adds the returned
     * view to the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_purchase_summary, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observation starts only once the view exists, because the callback finds the text view
        // through requireView(), which throws when the fragment has no view.
        purchaseViewModel.reservation
                .nonNullObserve(this) { reservation ->
                    requireView().findViewById<TextView>(R.id.tvPurchaseCode).text = reservation.code
                }
    }
}

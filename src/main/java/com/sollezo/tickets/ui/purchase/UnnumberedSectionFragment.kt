/*
 * Shows the purchase screen for a section without numbered seats. It inflates a fixed layout and,
 * once the view exists, passes each non-null section emitted by the activity-shared
 * PurchaseViewModel to sectionObserver. The AccountViewModel is also shared with the host activity
 * but is not read here.
 */
package com.sollezo.tickets.ui.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.tickets.R
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class UnnumberedSectionFragment : Fragment() {

    private val accountViewModel by sharedViewModel<AccountViewModel>()
    internal val purchaseViewModel: PurchaseViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_unnumbered_section, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        purchaseViewModel.section.nonNullObserve(this, sectionObserver(this))
    }

    companion object {

        /**
         * newInstance takes no arguments, so the fragment gets all its data from the shared view
         * models rather than from a Bundle.
         */
        @JvmStatic
        fun newInstance() = UnnumberedSectionFragment()
    }
}

/*
 * Shows a list of events and routes the user from a chosen event to purchase or pre-sale. Both
 * adapter callbacks store the tapped event in the shared EventsViewModel before opening a flow,
 * and openPurchase and openPreSale read it back from there. Pre-sale needs a stored user with a
 * non-empty publicKey. Without one, a dialog offers login, and a successful login result calls
 * openPreSale again with the same selected event.
 */
package com.sollezo.tickets.ui.events

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.services.SollezoMemoryService
import com.sollezo.core.ui.auth.SollezoLoginActivity
import com.sollezo.core.ui.dialogs.BMGenericDialogFragment
import com.sollezo.core.ui.dialogs.DialogButton
import com.sollezo.core.ui.dialogs.DialogSettings
import com.sollezo.core.ui.dialogs.DialogType
import com.sollezo.tickets.R
import com.sollezo.tickets.models.PurchaseInput
import com.sollezo.tickets.ui.presale.PreSaleActivity
import com.sollezo.tickets.ui.purchase.PurchaseActivity
import com.sollezo.tickets.viewmodels.EventsViewModel
import com.google.android.material.appbar.AppBarLayout
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EventsFragment : Fragment() {

    private val bmMemoryServices: SollezoMemoryService by inject()
    /**
     * Obtained with sharedViewModel, so it is scoped to the host activity, and selectedEvent is
     * still set when onActivityResult retries pre-sale after the login round-trip.
     */
    internal val eventsViewModel: EventsViewModel by sharedViewModel()

    private val showToolbar: Boolean by argument(ARG_SHOW_TOOLBAR)

    /**
     * Built once per fragment instance on first use in onViewCreated. Each click handler writes
     * selectedEvent before navigating, because the open methods take the event from the view model
     * rather than from a parameter.
     */
    private val eventAdapter: EventsAdapter by lazy {
        EventsAdapter(
            onPurchaseClick = { event ->
                eventsViewModel.selectedEvent = event
                openPurchase()
            },
            onPreSaleClick = { event ->
                eventsViewModel.selectedEvent = event
                openPreSale()
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_events, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppBarLayout>(R.id.appBar).run {
            // The toolbar is hidden unless the fragment was created with showToolbar true;
            // newInstance defaults it to false.
            visibility = if (showToolbar) View.VISIBLE else View.GONE
        }
        requireView().findViewById<RecyclerView>(R.id.rvEvents).run {
            adapter = eventAdapter
        }

        eventsViewModel.events.nonNullObserve(this) {
            eventAdapter.setEvents(it)
        }
        // The observer is attached before the fetch starts, so the list this fetch produces is
        // handed to setEvents.
        eventsViewModel.fetchEvents()
    }

    internal fun openPurchase() {
        val selectedEvent = eventsViewModel.selectedEvent
        PurchaseActivity.start(
            callingActivity = activity,
            purchaseInput = PurchaseInput(
                eventID = selectedEvent?.id.toString()
            )
        )
    }

    internal fun openPreSale() {
        val bmUser = bmMemoryServices.getBmUser()
        // A missing user and a null or empty publicKey both take the dialog branch; only a user
        // with a key goes straight to PreSaleActivity.
        if (bmUser?.publicKey.isNullOrEmpty()) {
            BMGenericDialogFragment.newInstance(
                DialogSettings(
                    type = DialogType.ALERT,
                    message = getString(R.string.event_pre_sale_message),
                    title = getString(R.string.pre_sale),
                    cancelable = true,
                    positiveButton = DialogButton(
                        text = getString(R.string.accept),
                        onClick = { SollezoLoginActivity.startFromFragment(this) }
                    )
                )
            ).show(childFragmentManager, BMGenericDialogFragment.TAG)
        } else {
            // The !! assumes an event was already selected, which the pre-sale click handler does
            // before either this branch or the login retry reaches here.
            PreSaleActivity.start(
                callingActivity = activity,
                event = eventsViewModel.selectedEvent!!
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from a successful login: retry the pre-sale flow
        if (requestCode == SollezoLoginActivity.REQUEST_SOLLEZO_LOGIN &&
            resultCode == Activity.RESULT_OK
        ) {
            openPreSale()
        }
    }

    companion object {

        private const val ARG_SHOW_TOOLBAR = "SHOW_TOOLBAR"

        @JvmStatic
        fun newInstance(showToolbar: Boolean = false) = EventsFragment().withArguments(
            ARG_SHOW_TOOLBAR to showToolbar
        )
    }
}

/*
 * A closed set of main tabs, each carrying a factory that builds its fragment. MainActivity calls
 * the factory on every screen change, so each switch gets a fragment built by a new call.
 */
package com.sollezo.santossanluispotosi.viewmodels

import androidx.fragment.app.Fragment
import com.sollezo.basketball.ui.results.BMBasketballResultsFragment
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.ui.auth.SessionManagerFragment
import com.sollezo.core.ui.orders.SollezoOrdersFragment
import com.sollezo.santossanluispotosi.ui.home.HomeFragment
import com.sollezo.tickets.ui.events.EventsFragment

sealed class MainScreen(val fragmentFactory: () -> Fragment) {
    /**
     * Orders gets its toolbar flag through withArguments, while Tickets passes showToolbar to
     * newInstance.
     */
    object Orders : MainScreen({
        SollezoOrdersFragment.newInstance().withArguments(
            SollezoOrdersFragment.ARG_SHOW_TOOLBAR to true
        )
    })

    object Profile : MainScreen(
        { SessionManagerFragment.newInstance() }
    )

    object Tickets : MainScreen(
        { EventsFragment.newInstance(showToolbar = true) }
    )

    object Results : MainScreen(
        { BMBasketballResultsFragment.newInstance() }
    )

    object Home : MainScreen(
        { HomeFragment.newInstance() }
    )
}

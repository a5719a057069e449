/*
 * Runs the main screen. Bottom-navigation taps go to MainViewModel.setScreen, and the activity
 * observes the view model's screen LiveData to swap the fragment in mainContainer and highlight
 * the matching tab. The view model holds the current screen, so a selection travels from tab to
 * view model to observer to fragment. When the observer selects a tab in code, it first detaches
 * the listener so that selection does not call setScreen again.
 */
package com.sollezo.santossanluispotosi.ui.main

import android.os.Bundle
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.ui.base.SollezoActivity
import com.sollezo.santossanluispotosi.R
import com.sollezo.santossanluispotosi.viewmodels.MainScreen
import com.sollezo.santossanluispotosi.viewmodels.MainViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : SollezoActivity() {

    private val mainViewModel: MainViewModel by viewModel()

    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener {
            // A known item returns true so the bar highlights it. An unknown item returns false,
            // which leaves the selection unchanged.
            when (it.itemId) {
                R.id.menu_orders -> mainViewModel.setScreen(MainScreen.Orders)
                R.id.menu_profile -> mainViewModel.setScreen(MainScreen.Profile)
                R.id.menu_tickets -> mainViewModel.setScreen(MainScreen.Tickets)
                R.id.menu_results -> mainViewModel.setScreen(MainScreen.Results)
                R.id.menu_home -> mainViewModel.setScreen(MainScreen.Home)
                else -> return@OnNavigationItemSelectedListener false
            }
            true
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        mainViewModel.screen.nonNullObserve(this) { screen ->
            selectNavigationWithoutListener(
                when (screen) {
                    is MainScreen.Home -> R.id.menu_home
                    is MainScreen.Results -> R.id.menu_results
                    is MainScreen.Tickets -> R.id.menu_tickets
                    is MainScreen.Orders -> R.id.menu_orders
                    is MainScreen.Profile -> R.id.menu_profile
                }
            )

            // Each screen value builds a new fragment from the screen's factory and replaces the
            // container's content. LiveData also delivers the current value again after
            // recreation, which rebuilds the fragment.
            supportFragmentManager.beginTransaction().also {
                it.replace(R.id.mainContainer, screen.fragmentFactory())
                it.commit()
            }
        }
    }

    /**
     * Setting selectedItemId fires the listener. If the listener stayed attached, it would post
     * the same screen back to the view model, and the observer would run again in a repeating
     * cycle.
     */
    private fun selectNavigationWithoutListener(menuItemId: Int) {
        navigation.setOnNavigationItemSelectedListener(null)
        navigation.selectedItemId = menuItemId
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }
}

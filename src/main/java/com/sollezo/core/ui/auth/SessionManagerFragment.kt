/*
 * Shows either the account screen or the login screen in a child container, and switches between
 * them whenever the activity-shared AccountViewModel's user changes. A boolean argument set
 * through newInstance (false by default) controls the toolbar and is passed on to the login
 * fragment. Observation starts in onActivityCreated, once the view exists, and is bound to the
 * view lifecycle.
 */
package com.sollezo.core.ui.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.sollezo.core.R
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.viewmodels.AccountViewModel
import com.google.android.material.appbar.AppBarLayout
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import kotlin.jvm.JvmStatic

class SessionManagerFragment : Fragment() {

    /**
     * Read from the fragment arguments under ARG_SHOW_TOOLBAR, with false given as the default.
     */
    private val showToolbar by argument(ARG_SHOW_TOOLBAR, false)
    /**
     * sharedViewModel scopes this to the host activity, so a user set by any other screen of that
     * activity is seen here.
     */
    private val viewModel: AccountViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_session_manager, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<AppBarLayout>(R.id.appBar).apply {
            visibility = if (showToolbar) View.VISIBLE else View.GONE

            viewModel.user.observe(viewLifecycleOwner, Observer {
                // A non-null user means signed in and shows the account screen; null shows login.
                // Each emission replaces the child, so signing in or out swaps the screens.
                val fragment: Fragment = if (it != null) {
                    AccountFragment.newInstance()
                } else {
                    SollezoLoginFragment.newInstance(showToolbar)
                }

                childFragmentManager.beginTransaction().apply {
                    replace(R.id.sessionManagerContainer, fragment)
                }.commit()
            })
        }
    }

    companion object {

        const val ARG_SHOW_TOOLBAR = "SHOW_TOOLBAR"

        @JvmStatic
        fun newInstance(showToolbar: Boolean = false): SessionManagerFragment {
            // The flag is stored in the arguments rather than a field, so it survives the fragment
            // being recreated.
            return SessionManagerFragment().withArguments(ARG_SHOW_TOOLBAR to showToolbar)
        }
    }
}

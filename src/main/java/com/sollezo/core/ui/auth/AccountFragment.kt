/*
 * Shows the signed-in user's account screen: ID, name, email, an account-type badge, a balances
 * list, plus sign-out and edit actions. Both view models come from Koin's sharedViewModel, so they
 * are scoped to the host activity and shared with any other fragment there. onActivityCreated
 * wires the views once the layout exists, then observes the user and balances on the view
 * lifecycle and asks for balances. When a user arrives without a name, a non-cancelable input
 * dialog collects one and hands it to updateUser, which drives the shared dialog view model
 * through progress, then success or error.
 */
package com.sollezo.core.ui.auth

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.ui.dialogs.BMGenericDialogFragment
import com.sollezo.core.ui.dialogs.DialogSettings
import com.sollezo.core.ui.dialogs.DialogType
import com.sollezo.core.ui.dialogs.InputManager
import com.sollezo.core.ui.document.DocumentActivity
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.google.android.material.appbar.AppBarLayout
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AccountFragment : Fragment() {

    internal val bmDialogViewModel: SollezoDialogViewModel by sharedViewModel()

    private val viewModel: AccountViewModel by sharedViewModel()

    /**
     * Created on first use and kept for the fragment's life, so it is the same adapter across view
     * recreations.
     */
    internal val accountAdapter: AccountAdapter by lazy {
        AccountAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.account_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Visibility comes from the argument written by newInstance, whose default is true.
        view!!.findViewById<AppBarLayout>(R.id.appBar).visibility = if (showToolbar) View.VISIBLE else View.GONE

        view!!.findViewById<RecyclerView>(R.id.rvAccountSections).adapter = accountAdapter

        view!!.findViewById<TextView>(R.id.tvSignOut).setOnClickListener { viewModel.signOut() }

        view!!.findViewById<ImageView>(R.id.ivEdit).setOnClickListener {
            BMEditAccountActivity.start(context!!)
        }

        // Runs on every user emission tied to the view lifecycle, so all fields are rewritten each
        // time the user changes.
        viewModel.user.nonNullObserve(viewLifecycleOwner) {
            view!!.findViewById<TextView>(R.id.tvId).text = String.format("ID: %s", it.id)
            view!!.findViewById<TextView>(R.id.tvName).text = it.name ?: "Sin nombre"
            view!!.findViewById<TextView>(R.id.tvEmail).text = it.email ?: ""

            // Only "Phone" and "Facebook" pick an image and tint; any other non-null type leaves
            // the icon visible with whatever image it already had.
            view!!.findViewById<ImageView>(R.id.ivAccountType).visibility = if (it.accountType == null) View.GONE else View.VISIBLE
            if (it.accountType != null) {
                when (it.accountType) {
                    "Phone" -> {
                        view!!.findViewById<ImageView>(R.id.ivAccountType)
                            .setImageResource(R.drawable.ic_account_type_phone)
                        view!!.findViewById<ImageView>(R.id.ivAccountType).setColorFilter(ContextCompat.getColor(context!!, R.color.bm_colorAccent))
                    }
                    "Facebook" -> {
                        view!!.findViewById<ImageView>(R.id.ivAccountType)
                            .setImageResource(R.drawable.ic_account_type_facebook)
                        view!!.findViewById<ImageView>(R.id.ivAccountType).setColorFilter(ContextCompat.getColor(context!!, R.color.bm_facebook))
                    }
                }
            }

            // The account must have a name; ask for one when it is missing and not asked already
            if (it.name.isNullOrEmpty() && childFragmentManager.findFragmentByTag(BMGenericDialogFragment.TAG) == null) {
                // The tag lookup stops a second dialog from stacking when the user is emitted
                // again while the first is still open.
                val message = getString(R.string.name_required_message)
                // Not cancelable, so the dialog cannot be dismissed without submitting; the name
                // goes out with a null email.
                showUpdateUserDialog(message, false) { newName -> updateUser(newName) }
            }
        }

        viewModel.balances.nonNullObserve(viewLifecycleOwner) { accountAdapter.setBalances(it) }
        // The completion callback is empty; the adapter is only updated from the balances observer
        // above.
        viewModel.getUserBalances { }
    }

    /**
     * Shows a progress message in the shared dialog view model, then reports the result of the
     * update to that same view model as success or error.
     */
    private fun updateUser(name: String? = null, email: String? = null) {
        bmDialogViewModel.show("Updating user...", true, true)
        viewModel.updateUser(name, email,
            { bmDialogViewModel.onSuccess() },
            { bmDialogViewModel.onError(it) }
        )
    }

    /**
     * Uses the same TAG that the user observer looks up, which is what keeps this dialog from
     * being shown twice.
     */
    internal fun showUpdateUserDialog(
        message: String?,
        cancelable: Boolean,
        onSubmit: (newName: String) -> Unit
    ) {
        BMGenericDialogFragment.newInstance(
            DialogSettings(
                DialogType.INPUT,
                message,
                cancelable = cancelable,
                inputManager = InputManager(
                    onSubmit = onSubmit
                )
            )
        ).show(childFragmentManager, BMGenericDialogFragment.TAG)
    }

    /**
     * Title and URL travel as the "TITLE" and "DOCUMENT" extras; title may be null.
     */
    internal fun openDocument(title: String?, documentUrl: String) {
        startActivity(
            Intent(context, DocumentActivity::class.java)
                .putExtra("TITLE", title)
                .putExtra("DOCUMENT", documentUrl)
        )
    }

    companion object {
        private const val ARG_SHOW_TOOLBAR = "SHOW_TOOLBAR"

        /**
         * Packs showToolbar into the arguments so the showToolbar property can read it back,
         * including after the fragment is recreated.
         */
        fun newInstance(showToolbar: Boolean = true) = AccountFragment().withArguments(
            ARG_SHOW_TOOLBAR to showToolbar
        )
    }

    private val showToolbar: Boolean by argument(ARG_SHOW_TOOLBAR)
}

/*
 * Renders a status dialog whose content is driven by the state of a SollezoDialogViewModel shared
 * with the host activity. Each emission is destructured into state, message, cancelable and
 * showProgress, and one of three branches sets the message, the progress view and the OK button.
 * LOADING shows either progress or OK. SUCCESS finishes the progress and then keeps the message up
 * or closes the dialog. ERROR marks the progress as failed and makes the dialog cancelable.
 */
package com.sollezo.core.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import com.sollezo.core.R
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.ui.custom.SollezoProgressView
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.core.viewmodels.DialogState
import com.google.android.material.button.MaterialButton
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class SollezoDialogFragment : AppCompatDialogFragment() {

    // Shared with the parent activity
    private val viewModel by sharedViewModel<SollezoDialogViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            R.style.SollezoDialogTheme
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_sollezo_dialog, container, false)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Branches build on each other: SUCCESS only changes part of what LOADING set, so the
        // progress view keeps the visibility and the dialog keeps the cancelability that LOADING
        // gave them.
        viewModel.state.nonNullObserve(this){ (state, message, cancelable, showProgress) ->
            when (state) {
                DialogState.LOADING -> {
                    // LOADING is the only state that applies the emitted cancelable flag; ERROR
                    // forces true and SUCCESS leaves whatever was last set.
                    isCancelable = cancelable
                    requireView().findViewById<TextView>(R.id.tvMessage).visibility =
                        if (message != null) View.VISIBLE else View.GONE
                    requireView().findViewById<SollezoProgressView>(R.id.progressView).visibility =
                        if (showProgress) View.VISIBLE else View.GONE
                    // Progress and OK are mutually exclusive here: with showProgress true the user
                    // waits for a later state, with false the message and OK appear at once.
                    requireView().findViewById<MaterialButton>(R.id.btnOk).visibility =
                        if (showProgress) View.GONE else View.VISIBLE
                    if (showProgress) {
                        requireView().findViewById<SollezoProgressView>(R.id.progressView).startProgress()
                    }
                    requireView().findViewById<TextView>(R.id.tvMessage).text = message
                }
                DialogState.SUCCESS -> {
                    if(showProgress) {
                        requireView().findViewById<SollezoProgressView>(R.id.progressView)
                            .finishProgress()
                    }
                    if(message != null) {
                        requireView().findViewById<TextView>(R.id.tvMessage).text = message
                        requireView().findViewById<TextView>(R.id.tvMessage).visibility = View.VISIBLE
                        requireView().findViewById<MaterialButton>(R.id.btnOk).visibility =
                            View.VISIBLE
                    } else{
                        // A success with a null message closes the dialog right away; with a
                        // message the user closes it through OK.
                        dismiss()
                    }
                }
                DialogState.ERROR -> {
                    // An error can always be cancelled by the user, whatever LOADING allowed.
                    isCancelable = true
                    if(showProgress) {
                        requireView().findViewById<SollezoProgressView>(R.id.progressView)
                            .setError()
                    }
                    requireView().findViewById<TextView>(R.id.tvMessage).text = message
                    requireView().findViewById<TextView>(R.id.tvMessage).visibility =
                        if (message != null) View.VISIBLE else View.GONE
                    requireView().findViewById<MaterialButton>(R.id.btnOk).visibility = View.VISIBLE
                }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.btnOk).setOnClickListener {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onPause() {
        // Closes the dialog whenever the host pauses, so a fresh instance is needed to show it
        // again.
        dismissAllowingStateLoss()
        super.onPause()
    }

    companion object {
        val TAG: String = SollezoDialogFragment::class.java.simpleName

        @JvmStatic
        fun newInstance() = SollezoDialogFragment()

        @JvmStatic
        fun lazyInstance() = lazy { newInstance() }
    }
}

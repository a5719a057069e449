/*
 * Shows a full-screen, transparent-backed list of the choices held by an OptionsManager, which
 * newInstance serializes into the fragment arguments. On view creation each option is turned into
 * a display name through optionNameFetcher, and the current selection is named the same way. Both
 * names go to OptionsAdapter, and a tap hands the option at that position to onSubmit and closes
 * the dialog.
 */
package com.sollezo.core.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.sollezo.core.R
import com.sollezo.core.extensions.argument

class BMOptionDialogFragment : AppCompatDialogFragment() {
    /**
     * Typed as OptionsManager<Any> whatever T was given to newInstance, so onSubmit receives the
     * chosen option as Any.
     */
    private val optionsManager: OptionsManager<Any> by argument(ARG_OPTIONS_MANAGER)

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
    ): View? = inflater.inflate(R.layout.fragment_sollezo_options_dialog, container, false)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Load options data
        val options = optionsManager.options
        val namedOptions = options.map {
            optionsManager.optionNameFetcher(it)
        }

        //Optional mark selected option
        val selectedName = optionsManager.selectedOption?.let {
            optionsManager.optionNameFetcher(it)
        }

        //Load adapter and press callback that will pass the response to whatever called for the dialog
        val adapter = OptionsAdapter(namedOptions, selectedName) { position ->
            optionsManager.onSubmit(optionsManager.options[position])
            dismiss()
        }
        requireView().findViewById<RecyclerView>(R.id.rvOptions).also {
            it.adapter = adapter
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onPause() {
        // The dialog is closed rather than kept across a pause, and allowing state loss keeps the
        // dismiss from throwing if state has already been saved.
        dismissAllowingStateLoss()
        super.onPause()
    }

    companion object {
        val TAG: String = BMOptionDialogFragment::class.java.simpleName
        private const val ARG_OPTIONS_MANAGER = "OPTIONS_MANAGER"

        @JvmStatic
        fun <T> newInstance(optionsManager: OptionsManager<T>): BMOptionDialogFragment {
            val fragment = BMOptionDialogFragment()
            val args = Bundle()
            // Stored with putSerializable, so the manager and everything it references must be
            // Serializable to come back with the arguments.
            args.putSerializable(ARG_OPTIONS_MANAGER, optionsManager)
            fragment.arguments = args
            return fragment
        }
    }
}

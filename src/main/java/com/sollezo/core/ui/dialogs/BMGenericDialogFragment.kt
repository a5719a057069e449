/*
 * Shows a full-screen dialog whose content comes entirely from a serialised DialogSettings stored
 * in its arguments by newInstance. onViewCreated reads the settings and shows or hides the
 * progress view, title, message, text input and both buttons depending on the dialog type and
 * which fields are set. Button clicks run the configured callbacks and then dismiss the dialog.
 * The window background is made transparent, the window is stretched to match its parent in
 * onStart, and the dialog dismisses itself whenever the fragment pauses.
 */
package com.sollezo.core.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import com.sollezo.core.R
import com.sollezo.core.extensions.argument
import com.sollezo.core.ui.custom.SollezoProgressView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class BMGenericDialogFragment : AppCompatDialogFragment() {
    companion object {
        val TAG: String = BMGenericDialogFragment::class.java.simpleName
        const val ARG_DIALOG_MANAGER = "DIALOG_MANAGER"

        @JvmStatic
        fun newInstance(dialogSettings: DialogSettings) =
            BMGenericDialogFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_DIALOG_MANAGER, dialogSettings)
                }
            }
    }

    /**
     * Read through the argument delegate under ARG_DIALOG_MANAGER, the key newInstance writes.
     */
    private val dialogSettings: DialogSettings by argument(ARG_DIALOG_MANAGER)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created in onCreateDialog, so it is applied here.
        setStyle(STYLE_NORMAL, R.style.SollezoDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sollezo_generic_dialog, container, false)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // A transparent window background lets the inflated layout supply the visible
            // background.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isCancelable = dialogSettings.cancelable

        requireView().findViewById<SollezoProgressView>(R.id.progressView).visibility =
            if (dialogSettings.type == DialogType.PROGRESS) View.VISIBLE else View.GONE

        requireView().findViewById<TextView>(R.id.tvTitle).apply {
            visibility = if (dialogSettings.title != null) View.VISIBLE else View.GONE
            text = dialogSettings.title
        }

        requireView().findViewById<TextView>(R.id.tvMessage).apply {
            visibility = if (dialogSettings.message != null) View.VISIBLE else View.GONE
            dialogSettings.message?.let {
                text = it
                // Progress dialogs centre their message; other types align it to the start.
                gravity = if (dialogSettings.type == DialogType.PROGRESS) Gravity.CENTER_HORIZONTAL else Gravity.START
            }
        }

        requireView().findViewById<TextInputLayout>(R.id.tilInput).apply {
            visibility = if (dialogSettings.type == DialogType.INPUT) View.VISIBLE else View.GONE

            // Each input option is applied only when an inputManager exists and that option is
            // non-null; otherwise the edit text keeps its layout defaults.
            dialogSettings.inputManager?.let {
                if (it.text != null) {
                    requireView().findViewById<TextInputEditText>(R.id.etInput).setText(it.text)
                }
            }

            dialogSettings.inputManager?.let {
                if (it.hint != null) {
                    hint = it.hint
                }
            }

            dialogSettings.inputManager?.let {
                it.inputType?.let { type ->
                    requireView().findViewById<TextInputEditText>(R.id.etInput).inputType = type
                }
            }

            dialogSettings.inputManager?.let {
                // Setting filters replaces any existing filters with a single length limit.
                it.maxCharacters?.let { length ->
                    requireView().findViewById<TextInputEditText>(R.id.etInput).filters = arrayOf(InputFilter.LengthFilter(length))
                }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.btnNegative).apply {
            visibility = if (dialogSettings.negativeButton != null) View.VISIBLE else View.GONE

            text = dialogSettings.negativeButton?.text ?: getString(R.string.cancel)

            setOnClickListener {
                dialogSettings.negativeButton?.onClick?.invoke()
                dismiss()
            }
        }

        requireView().findViewById<MaterialButton>(R.id.btnPositive).apply {
            // Shown for every type except PROGRESS, even when no positiveButton is configured, in
            // which case it shows the accept string.
            visibility = if (dialogSettings.type != DialogType.PROGRESS) View.VISIBLE else View.GONE

            text = dialogSettings.positiveButton?.text ?: getString(R.string.accept)

            setOnClickListener {
                if (dialogSettings.type == DialogType.INPUT) {
                    val inputEditText = requireView().findViewById<TextInputEditText>(R.id.etInput)
                    // onSubmit is skipped for empty input, but the positive callback and dismiss
                    // below still run.
                    if (inputEditText.text != null && inputEditText.text!!.isNotEmpty()) {
                        dialogSettings.inputManager?.onSubmit?.invoke("${inputEditText.text}")
                    }
                }

                dialogSettings.positiveButton?.onClick?.invoke()
                dismiss()
            }
        }
    }

    override fun onPause() {
        // The dialog does not outlive a pause; allowing state loss lets the dismissal go through
        // even after the host's state has been saved.
        dismissAllowingStateLoss()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // The window exists once the dialog has started, so the full-screen size is set after
        // super.onStart.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}

package com.sollezo.tickets.ui.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps a card expiry field in the "MM/YY" form: only digits are kept, at most four, with a slash
 * after the month. onChanged gets the formatted text.
 */
class ExpiryTextWatcher(
    private val editText: EditText,
    private val onChanged: (String) -> Unit
) : TextWatcher {

    private var formatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (formatting) return
        val digits = s.toString().filter { it.isDigit() }.take(4)
        val formatted = if (digits.length > 2) "${digits.take(2)}/${digits.drop(2)}" else digits
        if (formatted != s.toString()) {
            formatting = true
            editText.setText(formatted)
            editText.setSelection(formatted.length)
            formatting = false
        }
        onChanged(formatted)
    }
}

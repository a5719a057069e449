// Stand-in for PinView (com.chaos.view.PinView, which the registries don't serve), written from this
// project's callers: a code-entry field that a layout inflates and whose text and focus the code uses,
// all inherited from AppCompatEditText. It takes digits only.
package com.chaos.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class PinView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType") == null) {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
    }
}

package com.sollezo.core.ui.dialogs

import java.io.Serializable

/** Everything BMGenericDialogFragment shows and calls back. */
data class DialogSettings(
    val type: DialogType,
    val message: String? = null,
    val title: String? = null,
    val cancelable: Boolean = true,
    val inputManager: InputManager? = null,
    val positiveButton: DialogButton? = null,
    val negativeButton: DialogButton? = null
) : Serializable

enum class DialogType { INPUT, PROGRESS, ALERT }

/** The text input of an INPUT dialog; [onSubmit] gets the entered text. */
data class InputManager(
    val text: String? = null,
    val hint: String? = null,
    val inputType: Int? = null,
    val maxCharacters: Int? = null,
    val onSubmit: ((String) -> Unit)? = null
) : Serializable

data class DialogButton(
    val text: String? = null,
    val onClick: (() -> Unit)? = null
) : Serializable

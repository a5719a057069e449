package com.sollezo.core.ui.dialogs

import java.io.Serializable

/** The options BMOptionDialogFragment lists, the one marked as selected, and what a pick does. */
class OptionsManager<T>(
    val options: List<T>,
    val selectedOption: T?,
    val optionNameFetcher: (T) -> String,
    val onSubmit: (T) -> Unit
) : Serializable

package com.sollezo.core.ui.document

import java.io.Serializable

/** One question of the FAQ list and its answer. */
data class FAQ(
    val question: String,
    val answer: String
) : Serializable

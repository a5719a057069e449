/*
 * Combines the results of Single.zip in PurchaseViewModel.generateTokens into a list, keeping each
 * BMCardToken in order and dropping any element of another type.
 */
package com.sollezo.tickets.viewmodels

import com.sollezo.core.models.BMCardToken
import io.reactivex.functions.Function

internal object CardTokenCollector : Function<Array<Any>, List<BMCardToken>> {

    override fun apply(t: Array<Any>): List<BMCardToken> {
        val tokens = mutableListOf<BMCardToken>()
        for (token in t) {
            (token as? BMCardToken)?.also {
                tokens.add(it)
            }
        }
        return tokens
    }
}

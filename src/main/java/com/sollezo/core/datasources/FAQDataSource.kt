/*
 * Retrofit endpoint that fetches the FAQ list from faqs.js as an Rx Single.
 */
package com.sollezo.core.datasources

import com.sollezo.core.ui.document.FAQ

import io.reactivex.Single

import retrofit2.http.GET

interface FAQDataSource {
    @GET("faqs.js")
    fun getFaqs(): Single<List<FAQ>>
}

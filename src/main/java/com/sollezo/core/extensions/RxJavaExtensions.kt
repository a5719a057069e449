/*
 * Extension helpers that make an Rx Observable, Single or Completable subscribe on the provider's
 * io scheduler and deliver results on its ui scheduler.
 */
package com.sollezo.core.extensions

import com.sollezo.core.rx.SchedulerProvider

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * subscribeOn picks where the upstream work runs, and observeOn moves later emissions, so
 * downstream subscribers receive items on ui.
 */
fun <T> Observable<T>.with(schedulerProvider: SchedulerProvider): Observable<T> {
    return subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
}

fun <T> Single<T>.with(schedulerProvider: SchedulerProvider): Single<T> {
    return subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
}

fun Completable.with(schedulerProvider: SchedulerProvider): Completable {
    return subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
}

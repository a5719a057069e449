// Stand-in for Google Play services' com.google.android.gms.tasks.Task (not served from the registries),
// written from this project's callers: the result of an asynchronous Firebase call. Listeners run on
// the main looper once the task completes, and not for an activity that has been destroyed.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor() {

    private var complete = false
    private var value: TResult? = null
    private var failure: Exception? = null
    private val listeners = mutableListOf<Pair<Activity, OnCompleteListener<TResult>>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    val isSuccessful: Boolean
        get() = synchronized(this) { complete && failure == null }

    /** The result of a successful task; throws while running or when the task failed. */
    val result: TResult?
        get() = synchronized(this) {
            check(complete) { "Task is not yet complete" }
            failure?.let { throw RuntimeException(it) }
            value
        }

    val exception: Exception?
        get() = synchronized(this) { failure }

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TResult>): Task<TResult> {
        val runNow = synchronized(this) {
            if (!complete) listeners.add(activity to listener)
            complete
        }
        if (runNow) deliver(activity, listener)
        return this
    }

    internal fun setResult(result: TResult) = finish(result, null)

    internal fun setException(exception: Exception) = finish(null, exception)

    private fun finish(result: TResult?, exception: Exception?) {
        val waiting = synchronized(this) {
            check(!complete) { "Task is already complete" }
            complete = true
            value = result
            failure = exception
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { (activity, listener) -> deliver(activity, listener) }
    }

    private fun deliver(activity: Activity, listener: OnCompleteListener<TResult>) {
        mainHandler.post {
            if (!activity.isDestroyed) listener.onComplete(this)
        }
    }
}

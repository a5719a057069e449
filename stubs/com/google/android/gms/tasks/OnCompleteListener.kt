// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (not served from
// the registries), written from this project's callers, which pass it as a lambda.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

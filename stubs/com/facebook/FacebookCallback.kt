// Stand-in for Facebook Login's com.facebook.FacebookCallback (the served Facebook SDK needs the old
// support library), written from this project's callers, which override it with nullable parameters
// as the Java SDK allowed.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT?)
    fun onCancel()
    fun onError(error: FacebookException?)
}

// Stand-in for Facebook Login's com.facebook.FacebookException (the served Facebook SDK needs the old
// support library), written from this project's callers.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)

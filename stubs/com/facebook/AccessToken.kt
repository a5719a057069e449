// Stand-in for Facebook Login's com.facebook.AccessToken (the served Facebook SDK needs the old support
// library), written from this project's callers: the token string a login gives.
package com.facebook

class AccessToken(val token: String)

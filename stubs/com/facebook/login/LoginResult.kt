// Stand-in for Facebook Login's com.facebook.login.LoginResult (the served Facebook SDK needs the old
// support library), written from this project's callers.
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken)

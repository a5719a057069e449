package com.sollezo.core.models

/** Registered with SessionRepository.addSessionStateListener. */
interface SollezoSessionStateListener

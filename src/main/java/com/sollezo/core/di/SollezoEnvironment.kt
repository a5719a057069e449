package com.sollezo.core.di

enum class SollezoEnvironment {
    /**
     * SollezoProperties.DEV holds the text DEVELOPMENT, so renaming this constant breaks that
     * match.
     */
    DEVELOPMENT, PRODUCTION
}

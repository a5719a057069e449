// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.error

/** Thrown by getProperty(key) when no property is set under key. */
class MissingPropertyException(msg: String) : RuntimeException(msg)

/** Thrown by startKoin when Koin is already running for the same Android context. */
class AlreadyStartedException(msg: String) : RuntimeException(msg)

/** Thrown when no definition answers a requested type. */
class NoBeanDefFoundException(msg: String) : RuntimeException(msg)

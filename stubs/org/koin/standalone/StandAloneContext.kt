// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.standalone

import org.koin.core.KoinContext
import org.koin.dsl.module.Module
import org.koin.error.AlreadyStartedException

/**
 * Holds the running KoinContext. Starting again for the same owner (the Android context given to
 * startKoin) throws AlreadyStartedException; starting for another owner (a new Application, as in a
 * new Robolectric test) closes the previous context and starts a fresh one. stopKoin() closes it.
 */
object StandAloneContext {
    @Volatile
    private var koinContext: KoinContext? = null
    private var owner: Any? = null

    @Synchronized
    internal fun start(newOwner: Any?): KoinContext {
        if (koinContext != null && owner === newOwner) throw AlreadyStartedException("Koin is already started")
        stopKoin()
        return KoinContext().also { koinContext = it; owner = newOwner }
    }

    fun getKoin(): KoinContext = koinContext ?: throw IllegalStateException("Koin is not started")

    fun loadKoinModules(modules: List<Module>): KoinContext = getKoin().apply { loadModules(modules) }

    @Synchronized
    fun stopKoin() {
        koinContext?.close()
        koinContext = null
        owner = null
    }
}

package com.sollezo

import android.os.Looper
import backend.Backend
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.koin.standalone.StandAloneContext

/**
 * Base of the tests that run the app as Robolectric starts it (SantosApplication, its Koin modules):
 * each test gets a fresh backend stand-in, and the BACKEND_URL setting points the app at it.
 */
abstract class AppTest {

    lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend().start()
        StandAloneContext.getKoin().setProperty("BACKEND_URL", backend.url)
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper (and lets background work finish) until the condition holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }
}

// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.core.property

import org.koin.error.MissingPropertyException
import java.util.concurrent.ConcurrentHashMap

/** Koin properties, read live: a value set later is seen by every later read. Values keep their types. */
class PropertyRegistry {
    private val values = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getProperty(key: String): T =
        (values[key] ?: throw MissingPropertyException("Can't find property '$key'")) as T

    @Suppress("UNCHECKED_CAST")
    fun <T> getProperty(key: String, defaultValue: T): T = values[key]?.let { it as T } ?: defaultValue

    fun setProperty(key: String, value: Any) {
        values[key] = value
    }

    fun addAll(properties: Map<String, Any>) = values.putAll(properties)

    fun clear() = values.clear()
}

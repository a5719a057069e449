// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.core

import org.koin.core.instance.InstanceRegistry
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.core.property.PropertyRegistry
import org.koin.dsl.module.Module
import kotlin.reflect.KClass

/** The running container: definitions and instances, and the properties. */
class KoinContext(
    val instanceRegistry: InstanceRegistry = InstanceRegistry(),
    val propertyResolver: PropertyRegistry = PropertyRegistry()
) {
    fun <T : Any> get(clazz: KClass<T>, parameters: ParameterDefinition = emptyParameterDefinition()): T =
        instanceRegistry.resolve(clazz, parameters)

    inline fun <reified T : Any> get(noinline parameters: ParameterDefinition = emptyParameterDefinition()): T =
        get(T::class, parameters)

    fun <T> getProperty(key: String): T = propertyResolver.getProperty(key)

    fun <T> getProperty(key: String, defaultValue: T): T = propertyResolver.getProperty(key, defaultValue)

    fun setProperty(key: String, value: Any) = propertyResolver.setProperty(key, value)

    /** Runs each module against this context and declares its definitions, in list order. */
    fun loadModules(modules: List<Module>) {
        modules.forEach { module -> module(this).definitions.forEach { instanceRegistry.declare(it) } }
    }

    fun close() {
        instanceRegistry.close()
        propertyResolver.clear()
    }
}

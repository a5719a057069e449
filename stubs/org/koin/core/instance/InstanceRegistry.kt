// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.definition.Kind
import org.koin.error.NoBeanDefFoundException
import kotlin.reflect.KClass

/**
 * Definitions by bound type and the instances of the singles. A definition loaded again for the same
 * type replaces the earlier one (and drops its instance). Lookup takes the exact bound type, else the
 * one definition whose bound type is a subtype of the requested one.
 */
class InstanceRegistry {
    private val definitions = LinkedHashMap<KClass<*>, BeanDefinition<*>>()
    private val instances = HashMap<BeanDefinition<*>, Any>()

    @Synchronized
    fun declare(definition: BeanDefinition<*>) {
        definitions.put(definition.clazz, definition)?.let { instances.remove(it) }
    }

    @Synchronized
    private fun find(clazz: KClass<*>): BeanDefinition<*> =
        definitions[clazz]
            ?: definitions.values.filter { clazz.java.isAssignableFrom(it.clazz.java) }.singleOrNull()
            ?: throw NoBeanDefFoundException("No definition found for ${clazz.java.name}")

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> resolve(clazz: KClass<T>, parameters: ParameterDefinition): T {
        val definition = find(clazz)
        if (definition.kind == Kind.FACTORY) return definition.definition(parameters()) as T
        synchronized(this) {
            return (instances[definition] ?: definition.definition(parameters()).also { instances[definition] = it }) as T
        }
    }

    /** Builds every single declared with createOnStart that has no instance yet. */
    fun createEagerInstances(parameters: ParameterDefinition) {
        val eager = synchronized(this) { definitions.values.filter { it.kind == Kind.SINGLE && it.createOnStart } }
        eager.forEach { resolve(it.clazz, parameters) }
    }

    @Synchronized
    fun close() {
        instances.clear()
        definitions.clear()
    }
}

// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.dsl.context

import org.koin.core.KoinContext
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.definition.Definition
import org.koin.dsl.definition.Kind
import kotlin.reflect.KClass

/**
 * The receiver of module { }: collects definitions, each bound to the type its lambda returns (or the
 * type argument given). get()/getProperty() inside a definition resolve from koinContext when the
 * definition runs, so they see the properties current at that time.
 */
class ModuleDefinition(val koinContext: KoinContext) {
    val definitions = ArrayList<BeanDefinition<*>>()

    @PublishedApi
    internal fun <T : Any> declare(clazz: KClass<T>, kind: Kind, createOnStart: Boolean, definition: Definition<T>) {
        definitions += BeanDefinition(clazz, kind, createOnStart, definition)
    }

    inline fun <reified T : Any> single(createOnStart: Boolean = false, noinline definition: Definition<T>) =
        declare(T::class, Kind.SINGLE, createOnStart, definition)

    /** Former name of single. */
    inline fun <reified T : Any> bean(createOnStart: Boolean = false, noinline definition: Definition<T>) =
        declare(T::class, Kind.SINGLE, createOnStart, definition)

    inline fun <reified T : Any> factory(noinline definition: Definition<T>) =
        declare(T::class, Kind.FACTORY, false, definition)

    inline fun <reified T : Any> get(noinline parameters: ParameterDefinition = emptyParameterDefinition()): T =
        koinContext.get(T::class, parameters)

    fun <T> getProperty(key: String): T = koinContext.getProperty(key)

    fun <T> getProperty(key: String, defaultValue: T): T = koinContext.getProperty(key, defaultValue)
}

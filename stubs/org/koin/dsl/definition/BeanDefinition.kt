// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.dsl.definition

import org.koin.core.parameter.ParameterList
import kotlin.reflect.KClass

typealias Definition<T> = (ParameterList) -> T

enum class Kind { SINGLE, FACTORY }

/** One definition, bound to clazz: a single keeps its first instance, a factory builds one per request. */
class BeanDefinition<T : Any>(
    val clazz: KClass<T>,
    val kind: Kind,
    val createOnStart: Boolean,
    val definition: Definition<T>
)

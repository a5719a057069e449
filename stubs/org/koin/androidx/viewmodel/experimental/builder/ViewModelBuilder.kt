// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.androidx.viewmodel.experimental.builder

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import kotlin.reflect.KClass

/** Declares a factory for T that calls its first constructor, getting each argument from Koin by type. */
inline fun <reified T : ViewModel> ModuleDefinition.viewModel() = factory { create(T::class) }

@PublishedApi
internal fun <T : Any> ModuleDefinition.create(clazz: KClass<T>): T {
    val constructor = clazz.java.constructors.first { !it.isSynthetic }
    val args = constructor.parameterTypes.map { koinContext.get(it.kotlin, emptyParameterDefinition()) }
    return clazz.java.cast(constructor.newInstance(*args.toTypedArray()))
}

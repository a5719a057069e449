// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.KoinContext
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.definition.Kind
import org.koin.dsl.module.Module
import org.koin.standalone.StandAloneContext
import java.io.IOException
import java.util.Properties

/**
 * Starts Koin for androidContext: loads the modules, declares androidContext as Context (and as
 * Application when it is one), reads assets/koin.properties when asked and present, adds
 * extraProperties, then builds the createOnStart singles. Throws AlreadyStartedException when Koin
 * already runs for this same androidContext; for another one the previous container is closed first.
 */
fun ComponentCallbacks.startKoin(
    androidContext: Context,
    modules: List<Module>,
    extraProperties: Map<String, Any> = HashMap(),
    loadPropertiesFromFile: Boolean = true
): KoinContext {
    val koin = StandAloneContext.start(androidContext)
    koin.loadModules(modules)
    koin.instanceRegistry.declare(BeanDefinition(Context::class, Kind.SINGLE, false) { androidContext })
    if (androidContext is Application)
        koin.instanceRegistry.declare(BeanDefinition(Application::class, Kind.SINGLE, false) { androidContext })
    if (loadPropertiesFromFile) {
        try {
            androidContext.assets.open("koin.properties").use { stream ->
                Properties().apply { load(stream) }.forEach { (k, v) -> koin.setProperty(k.toString(), v) }
            }
        } catch (e: IOException) {
            // no properties file
        }
    }
    koin.propertyResolver.addAll(extraProperties)
    koin.instanceRegistry.createEagerInstances(emptyParameterDefinition())
    return koin
}

fun ComponentCallbacks.getKoin(): KoinContext = StandAloneContext.getKoin()

fun ComponentCallbacks.setProperty(key: String, value: Any) = getKoin().setProperty(key, value)

inline fun <reified T : Any> ComponentCallbacks.inject(
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy { getKoin().get(T::class, parameters) }

// Stand-in for the Koin 1.x API (org.koin, not served by the registry), written from the project's callers.
package org.koin.androidx.viewmodel.ext.android

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.StandAloneContext
import kotlin.reflect.KClass

typealias ViewModelStoreOwnerDefinition = () -> ViewModelStoreOwner

/**
 * Lazily gets the view model of clazz from the store of from(), through ViewModelProvider; when the
 * store has none yet, Koin builds it with the given parameters.
 */
fun <T : ViewModel> LifecycleOwner.viewModelByClass(
    clazz: KClass<T>,
    from: ViewModelStoreOwnerDefinition = { this as ViewModelStoreOwner },
    parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy {
    val factory = object : ViewModelProvider.Factory {
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM =
            StandAloneContext.getKoin().get(modelClass.kotlin, parameters)
    }
    ViewModelProvider(from(), factory).get(clazz.java)
}

inline fun <reified T : ViewModel> LifecycleOwner.viewModel(
    noinline from: ViewModelStoreOwnerDefinition = { this as ViewModelStoreOwner },
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = viewModelByClass(T::class, from, parameters)

/** The view model of the fragment's activity, shared by every fragment of it. */
inline fun <reified T : ViewModel> Fragment.sharedViewModel(
    noinline from: ViewModelStoreOwnerDefinition = { requireActivity() },
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = viewModelByClass(T::class, from, parameters)

/*
 * Koin module that registers the app's two view models for injection, each built through its
 * constructor with dependencies resolved from Koin.
 */
package com.sollezo.santossanluispotosi.di

import com.sollezo.santossanluispotosi.viewmodels.HomeMatchesPagerViewModel
import com.sollezo.santossanluispotosi.viewmodels.MainViewModel
import org.koin.dsl.module.module
import org.koin.androidx.viewmodel.experimental.builder.viewModel

val santosModule = module {

    viewModel<MainViewModel>()
    viewModel<HomeMatchesPagerViewModel>()
}

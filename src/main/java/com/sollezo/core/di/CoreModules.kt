/*
 * Declares the Koin dependency graph for the core layer. It shares one scheduler provider, one
 * Mixpanel repository and one session repository across the app, and creates a fresh view model on
 * each injection. Both repositories are built eagerly when Koin starts. The last list bundles this
 * module with the data source modules so they load together.
 */
package com.sollezo.core.di

import com.sollezo.core.repositories.MixpanelRepository
import com.sollezo.core.repositories.MixpanelRepositoryImpl
import com.sollezo.core.repositories.SessionRepository
import com.sollezo.core.repositories.SessionRepositoryImpl
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.core.rx.SchedulerProviderImpl
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.core.viewmodels.FAQViewModel
import com.sollezo.core.viewmodels.PhoneLoginViewModel

import org.koin.dsl.module.module
import org.koin.error.MissingPropertyException

val sollezoCoreModule = module {
    single<SchedulerProvider> { SchedulerProviderImpl() }
    // TEAM_NAME is read without a fallback, so if the property is missing, Koin fails while
    // building this eager singleton at startup.
    single<MixpanelRepository>(createOnStart = true) { MixpanelRepositoryImpl(get(), getProperty(SollezoProperties.TEAM_NAME), get()) }
    // Registered under SessionRepository, not the implementation type; createOnStart builds it as
    // soon as Koin starts.
    single<SessionRepository>(createOnStart = true) {
        // If a property is missing, TEAM_ID becomes null and STORE_ID becomes an empty string
        // instead of aborting startup.
        SessionRepositoryImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            // TEAM_ID and STORE_ID are optional properties
            try { getProperty<Int>(SollezoProperties.TEAM_ID) } catch (e: MissingPropertyException) { null },
            try { getProperty<String>(SollezoProperties.STORE_ID).toString() } catch (e: MissingPropertyException) { "" }
        )
    }
    // Each factory returns a new instance per injection, unlike the singles above.
    factory { AccountViewModel(get()) }
    factory { SollezoDialogViewModel() }
    factory { FAQViewModel(get(), get()) }
    factory { PhoneLoginViewModel() }
}

val sollezoCoreModules = listOf(
    sollezoCoreModule,
    remoteDataSourceModule,
    localDataSourceModule
)

/*
 * Wires the ticket feature into Koin. A single Retrofit-backed data source and a single repository
 * are shared app-wide, while the factories build a fresh view model on every lookup. The
 * DEVELOPMENT, TEAM_ID and TEAM_NAME properties select the base URL, the team filter and the
 * purchase view model's settings.
 */
package com.sollezo.tickets.di

import com.sollezo.core.models.BMModule
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.tickets.datasources.BMTicketDataSource
import com.sollezo.tickets.models.PurchaseInput
import com.sollezo.tickets.repositories.BMTicketRepository
import com.sollezo.tickets.repositories.BMTicketRepositoryImpl
import com.sollezo.tickets.viewmodels.EventsViewModel
import com.sollezo.tickets.viewmodels.PreSaleViewModel
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import com.google.gson.GsonBuilder

import org.koin.dsl.module.module

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

val sollezoTicketsModule = module {

    single<BMTicketDataSource> {
        // If the DEVELOPMENT property is absent, it defaults to false, so the production base path
        // is used.
        val baseUrl = if (getProperty("DEVELOPMENT", false))
            "https://api.sollezo.com/dev-v3-ticket-online/"
        else
            "https://api.sollezo.com/v3-ticket-online/"

        // Lenient Gson tolerates loosely formed JSON. Because of createWithScheduler, every call
        // subscribes on the io scheduler without callers adding subscribeOn. The HTTP client is
        // resolved from the container.
        return@single Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(get<SchedulerProvider>().io()))
                .client(get())
                .build()
                .create(BMTicketDataSource::class.java)
    }

    single<BMTicketRepository> {

        // A missing or malformed TEAM_ID leaves the repository without a team filter
        val teamID = try {
            // The integer property is turned into a string for the repository, so TEAM_ID 42
            // becomes "42".
            getProperty<Int>("TEAM_ID")?.toString()
        } catch (e: Exception) {
            null
        }

        return@single BMTicketRepositoryImpl(
                teamID = teamID,
                schedulerProvider = get(),
                bmTicketDataSource = get(),
                bmCoreDb = get()
        )

    }

    // Callers must pass a PurchaseInput as a parameter when they resolve this. The TEAM_NAME and
    // DEVELOPMENT lookups here have no fallback, unlike the DEVELOPMENT lookup above.
    factory { (data: PurchaseInput) ->
        PurchaseViewModel(
                mixpanelRepository = get(),
                ticketRepository = get(),
                sessionRepository = get(),
                bmDataSource = get(),
                teamName = getProperty("TEAM_NAME"),
                isDevelopment = getProperty("DEVELOPMENT"),
                purchaseInput = data
        )
    }

    factory {
        EventsViewModel(eventsRepository = get())
    }

    factory {
        PreSaleViewModel(ticketRepository = get())
    }

}

/**
 * Pairs the module with a property map that supplies TEAM_NAME for the purchase view model
 * factory.
 */
fun getSollezoTicketsModule(teamName: String) = BMModule(
        module = sollezoTicketsModule,
        props = mapOf("TEAM_NAME" to teamName)
)

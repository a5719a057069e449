/*
 * Builds a Koin module for the basketball feature, paired with a property map that holds the given
 * team id. It registers a singleton Retrofit-generated LNBPDataSource, a singleton repository and
 * three view models. The games view model reads the team id through getProperty, using the same
 * key as the map.
 */
package com.sollezo.basketball.di

import com.sollezo.basketball.datasources.LNBPDataSource
import com.sollezo.basketball.repositories.BMBasketballRepository
import com.sollezo.basketball.repositories.BMBasketballRepositoryImpl
import com.sollezo.basketball.viewmodels.BMBasketBallGamesViewModel
import com.sollezo.basketball.viewmodels.BMBasketBallSeasonsViewModel
import com.sollezo.basketball.viewmodels.BMBasketBallStandingsViewModel
import com.sollezo.core.models.BMModule
import com.sollezo.core.rx.SchedulerProvider
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import org.koin.androidx.viewmodel.experimental.builder.viewModel
import org.koin.dsl.module.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

fun getSollezoBasketballModule(lnbpTeamId: Int): BMModule =
    BMModule(
        module {
            single {
                val client = get<OkHttpClient>()
                val schedulerProvider = get<SchedulerProvider>()
                // Lenient Gson accepts slightly malformed JSON, and createWithScheduler makes
                // every generated Rx call subscribe on the io scheduler, so callers need not add
                // subscribeOn.
                Retrofit.Builder()
                    .baseUrl("https://sports-api.example/sports/")
                    .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                    .addCallAdapterFactory(
                        RxJava2CallAdapterFactory.createWithScheduler(schedulerProvider.io())
                    )
                    .client(client)
                    .build()
                    .create(LNBPDataSource::class.java)
            }

            // The cast registers the instance under the interface type, so requests for
            // BMBasketballRepository resolve to it.
            single { BMBasketballRepositoryImpl(get(), get()) as BMBasketballRepository }
            // Constructor arguments are resolved by reflection
            viewModel<BMBasketBallStandingsViewModel>()
            viewModel<BMBasketBallSeasonsViewModel>()
            // factory creates a new view model on each request instead of sharing one.
            factory {
                BMBasketBallGamesViewModel(
                    getProperty(SollezoBasketballProperties.LNBP_TEAM_ID),
                    get(),
                    get()
                )
            }
        },
        mapOf(SollezoBasketballProperties.LNBP_TEAM_ID to lnbpTeamId)
    )

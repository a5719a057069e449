/*
 * Builds the dependency graph for one team's features as a Koin module, wrapped in a BMModule
 * along with a TEAM_TYPE map entry. A Room database and two Retrofit data sources, one per base
 * address, share the injected OkHttpClient and SchedulerProvider. Repositories are single shared
 * instances built on top of these, while view models are factories, so each request gets a fresh
 * one. The team id comes from the TEAM_ID Koin property, and the notification repository is
 * created eagerly at Koin start, so that property must be set before startup.
 */
package com.sollezo.teams.di

import android.content.Context
import androidx.room.Room
import com.sollezo.core.models.BMModule
import com.sollezo.core.rx.SchedulerProvider
import com.sollezo.teams.datasources.SollezoRestTeamDataSource
import com.sollezo.teams.datasources.SollezoTeamDataSource
import com.sollezo.teams.datasources.MediaDataSource
import com.sollezo.teams.db.SollezoTeamDatabase
import com.sollezo.teams.repositories.BMTeamNotificationRepository
import com.sollezo.teams.repositories.BannerRepository
import com.sollezo.teams.repositories.BannerRepositoryImpl
import com.sollezo.teams.repositories.CalendarRepository
import com.sollezo.teams.repositories.CalendarRepositoryImpl
import com.sollezo.teams.repositories.MediaRepository
import com.sollezo.teams.repositories.MediaRepositoryImpl
import com.sollezo.teams.repositories.NotificationRepositoryImpl
import com.sollezo.teams.viewmodels.BannersViewModel
import com.sollezo.teams.viewmodels.CalendarMatchesViewModel
import com.sollezo.teams.viewmodels.CalendarViewModel
import com.sollezo.teams.viewmodels.MatchesViewModel
import com.sollezo.teams.viewmodels.MediaDetailedViewModel
import com.sollezo.teams.viewmodels.MediaViewModel
import com.sollezo.teams.viewmodels.RosterViewModel
import com.sollezo.teams.viewmodels.StickersViewModel
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import org.koin.dsl.module.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

private const val SOLLEZO_TEAMS_API = "https://api.tickets-app.example/v3-media/"

private const val SOLLEZO_REST_API = "https://api.tickets-app.example/rest/"

/**
 * teamType defaults to BASEBALL and only reaches the TEAM_TYPE map entry; nothing inside the
 * module reads it.
 */
fun getSollezoTeamModule(teamType: SollezoTeamType = SollezoTeamType.BASEBALL) = BMModule (
        module {

            // Reads TEAM_ID as any Number and truncates it to Int before turning it into a string,
            // so 12, 12.0 and 12.7 all give "12". The lambda runs on each call, so every
            // definition creation reads the property again.
            val getTeamId = { koinContext.propertyResolver.getProperty<Number>("TEAM_ID").toInt().toString() }

            bean {
                // With destructive fallback, a schema version change that has no migration drops
                // and recreates the tables, losing stored data instead of crashing.
                Room
                        .databaseBuilder(get<Context>(), SollezoTeamDatabase::class.java, SollezoTeamDatabase.DATABASE_NAME)
                        .fallbackToDestructiveMigration()
                        .build()
            }

            bean {
                val client = get<OkHttpClient>()
                val schedulerProvider = get<SchedulerProvider>()
                // Lenient Gson tolerates slightly malformed JSON. The call adapter subscribes
                // every generated Rx call on the io scheduler, so callers need not add
                // subscribeOn.
                Retrofit.Builder()
                        .baseUrl(SOLLEZO_TEAMS_API)
                        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(schedulerProvider.io()))
                        .client(client)
                        .build()
                        .create(SollezoTeamDataSource::class.java)
            }

            bean {
                val client = get<OkHttpClient>()
                val schedulerProvider = get<SchedulerProvider>()
                // This client matches the one above except for its base address and interface, and
                // it reuses the same OkHttpClient instance.
                Retrofit.Builder()
                        .baseUrl(SOLLEZO_REST_API)
                        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(schedulerProvider.io()))
                        .client(client)
                        .build()
                        .create(SollezoRestTeamDataSource::class.java)
            }

            /**
             * Team Notifications
             */
            bean<BMTeamNotificationRepository> (createOnStart = true) {NotificationRepositoryImpl(get(), getTeamId().toInt())}


            /**
             * MEDIA
             */
            bean { MediaDataSource(get(), getTeamId()) }

            // The cast registers the instance under MediaRepository, so a request for that
            // interface resolves to this one shared object.
            bean { MediaRepositoryImpl(get(), get(), get(), getTeamId()) as MediaRepository }

            // A factory builds a new view model for each injection, unlike the bean definitions,
            // which are created once and shared.
            factory { MediaViewModel(get()) }

            factory { MediaDetailedViewModel(get()) }

            /**
             * ROSTER
             */
            factory { RosterViewModel(getTeamId(), get(), get()) }

            factory { MatchesViewModel(get()) }

            /**
             * CALENDAR
             */
            single { CalendarRepositoryImpl(getTeamId(), get(), get(), get()) as CalendarRepository }

            factory { CalendarViewModel() }

            factory { CalendarMatchesViewModel(get()) }
            /**
             * BANNERS
             */
            bean<BannerRepository> { BannerRepositoryImpl(getTeamId(), get(), get()) }

            // Like the other view models, this one is a factory, so screens never share view model
            // state through Koin.
            factory { BannersViewModel(get()) }

            /**
             * STICKERS
             */
            factory { StickersViewModel(getTeamId(), get(), get()) }
        },
        mapOf ("TEAM_TYPE" to teamType)
)

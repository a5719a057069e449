/*
 * Builds the Koin module that supplies the app's remote data sources as Retrofit services. One
 * OkHttp client is registered first, built from createOkHttpClient with a backend-redirect
 * interceptor added. That client and the SchedulerProvider are injected into each service
 * definition. Each service takes its base URL from the constants here, and the core and ticket
 * services switch to their dev paths when the DEV property is true. createWebService then turns
 * each interface type into a Retrofit implementation.
 */
package com.sollezo.core.di

import com.sollezo.core.datasources.SollezoCoreDataSource
import com.sollezo.core.datasources.SollezoCoreTicketDataSource
import com.sollezo.core.datasources.FAQDataSource
import com.sollezo.core.datasources.StoreOrdersDataSource
import com.sollezo.core.rx.SchedulerProvider
import com.google.gson.GsonBuilder
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.koin.dsl.module.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

private const val SOLLEZO_LEGAL_URL = "https://s3.amazonaws.com/example-bucket/legal/"
private const val SOLLEZO_CORE_V3_API = "https://api.ticketapp.example/v3-core/"
private const val SOLLEZO_CORE_V3_DEV_API = "https://api.ticketapp.example/dev-v3-core/"
private const val SOLLEZO_TICKET_ONLINE_V3_API = "https://api.ticketapp.example/v3-ticket-online/"
private const val SOLLEZO_TICKET_ONLINE_V3_DEV_API =
    "https://api.ticketapp.example/dev-v3-ticket-online/"
private const val SOLLEZO_STORE_API = "https://productsapi.ticketapp.example/user/"
/**
 * In seconds, used for both the connect and read timeouts; the write timeout keeps OkHttp's
 * default.
 */
private const val TIMEOUT = 120L

val remoteDataSourceModule = module {

    // One client is shared by all four services, so they share its connection pool and timeouts.
    // A set BACKEND_URL property (read per request) sends every call to that server, keeping path and query.
    single {
        createOkHttpClient().newBuilder().addInterceptor { chain ->
            val backend = HttpUrl.parse(getProperty("BACKEND_URL", ""))
            val request = chain.request()
            // Only scheme, host and port are swapped, so the service's path segment stays. If the
            // property names no port, the scheme's default is used, for example 80 for http.
            chain.proceed(if (backend == null) request else request.newBuilder().url(request.url().newBuilder()
                .scheme(backend.scheme()).host(backend.host()).port(backend.port()).build()).build())
        }.build()
    }

    single<SollezoCoreDataSource> {
        // DEV defaults to false, so the production path is used unless the property is set to
        // true.
        val url = if (getProperty(SollezoProperties.DEV, false)) {
            SOLLEZO_CORE_V3_DEV_API
        } else {
            SOLLEZO_CORE_V3_API
        }
        createWebService(okHttpClient = get(), schedulerProvider = get(), url = url)
    }

    single<SollezoCoreTicketDataSource> {
        val url = if (getProperty(SollezoProperties.DEV, false)) {
            SOLLEZO_TICKET_ONLINE_V3_DEV_API
        } else {
            SOLLEZO_TICKET_ONLINE_V3_API
        }
        createWebService(okHttpClient = get(), schedulerProvider = get(), url = url)
    }

    single<FAQDataSource> {
        createWebService(okHttpClient = get(), schedulerProvider = get(), url = SOLLEZO_LEGAL_URL)
    }

    single<StoreOrdersDataSource> {
        createWebService(okHttpClient = get(), schedulerProvider = get(), url = SOLLEZO_STORE_API)
    }

}

private fun createOkHttpClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .readTimeout(TIMEOUT, TimeUnit.SECONDS)
        .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        .build()
}

/**
 * Reified T lets T::class.java be read at runtime, and the type declared in each single<...> picks
 * the interface. Each URL must end in a slash, or Retrofit's baseUrl throws. Responses are parsed
 * with lenient Gson, and calls run on the io scheduler.
 */
inline fun <reified T> createWebService(
    okHttpClient: OkHttpClient,
    schedulerProvider: SchedulerProvider,
    url: String
): T {
    val retrofit = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(schedulerProvider.io()))
        .client(okHttpClient)
        .build()
    return retrofit.create(T::class.java)
}

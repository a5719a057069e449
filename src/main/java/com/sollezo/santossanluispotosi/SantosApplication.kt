package com.sollezo.santossanluispotosi

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.sollezo.basketball.di.getSollezoBasketballModule
import com.sollezo.core.lifecycle.startSollezo
import com.sollezo.core.models.BMModule
import com.sollezo.santossanluispotosi.di.santosModule
import com.sollezo.teams.di.getSollezoTeamModule
import com.sollezo.tickets.di.getSollezoTicketsModule

class SantosApplication : Application() {

    // MultiDex.install runs as the base context is attached, before any provider or onCreate, so
    // classes in secondary dex files can load during setup.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // The same app name string is passed as the name and to the tickets module.
        startSollezo(
            teamID = 28,
            teamName = getString(R.string.app_name_santos),
            sollezoModules = listOf<BMModule>(
                getSollezoTeamModule(),
                getSollezoTicketsModule(getString(R.string.app_name_santos)),
                getSollezoBasketballModule(15)
            ),
            koinModules = listOf(santosModule)
        )
    }
}

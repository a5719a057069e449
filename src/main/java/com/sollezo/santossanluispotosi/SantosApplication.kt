package com.sollezo.santossanluispotosi

import android.app.Application
import androidx.multidex.MultiDex
import com.sollezo.basketball.di.getSollezoBasketballlModule
import com.sollezo.core.lifecycle.startSollezo
import com.sollezo.core.models.BMModule
import com.sollezo.santossanluispotosi.di.santosModule
import com.sollezo.teams.di.getSollezoTeamModule
import com.sollezo.tickets.di.getSollezoTicketsModule

class SantosApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // MultiDex.install runs before startSollezo so classes in secondary dex files can load
        // during setup.
        MultiDex.install(this)

        // The same app name string is passed as the name and to the tickets module.
        startSollezo(
            teamID = 28,
            teamName = getString(R.string.app_name_santos),
            sollezoModules = listOf<BMModule>(
                getSollezoTeamModule(),
                getSollezoTicketsModule(getString(R.string.app_name_santos)),
                getSollezoBasketballlModule(15)
            ),
            koinModules = listOf(santosModule)
        )
    }
}

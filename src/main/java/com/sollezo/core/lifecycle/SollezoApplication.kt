/*
 * Starts Koin dependency injection for an Android Application from the caller's Koin modules, the
 * core modules and the Sollezo modules. All module properties are merged with the team settings
 * into one map before Koin starts. If Koin is already running, the same properties and modules are
 * pushed into the existing instance instead.
 */
package com.sollezo.core.lifecycle

import android.app.Application
import com.sollezo.core.di.sollezoCoreModules
import com.sollezo.core.di.SollezoProperties
import com.sollezo.core.models.BMModule
import com.google.zxing.BarcodeFormat

import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.setProperty
import org.koin.android.ext.android.startKoin
import org.koin.core.KoinContext
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import org.koin.error.AlreadyStartedException
import org.koin.standalone.StandAloneContext

fun Application.startSollezo(
    teamID: Int? = null,
    teamName: String = "Sollezo",
    isDevelopment: Boolean = false,
    allowLinkMembership: Boolean = true,
    defaultPhoneCountryCode: String = "52",
    barcodeFormat: BarcodeFormat = BarcodeFormat.QR_CODE,
    sollezoModules: List<BMModule>,
    koinModules: List<KoinContext.() -> ModuleDefinition> = emptyList()
) {
    // Order is the caller's Koin modules, then the core modules, then each BMModule's module in
    // list order.
    val modules = koinModules + sollezoCoreModules + sollezoModules.map { it.module }
    // Props are merged in list order, so on a duplicate key the later module wins, and an empty
    // list gives an empty map.
    val properties = sollezoModules.map { it.props }.fold(mutableMapOf<String, Any>()) {
        mutable, map -> mutable.apply { putAll(map) }
    }.apply {
        // These puts run after the merge, so they override any module prop with the same key.
        put(SollezoProperties.DEV, isDevelopment)
        put(SollezoProperties.TEAM_NAME, teamName)
        put(SollezoProperties.BARCODE_FORMAT, barcodeFormat)
        put(SollezoProperties.ALLOW_LINK_MEMBERSHIP, allowLinkMembership)
        put(SollezoProperties.DEFUALT_PHONE_COUNTRY_CODE, defaultPhoneCountryCode)
        // TEAM_ID is set only when teamID is given, so otherwise a value supplied by a module
        // stays.
        if (teamID != null)
            put(SollezoProperties.TEAM_ID, teamID)
    }

    try {
        this.startKoin(this, modules, properties, true)
    } catch (exception: AlreadyStartedException) {
        // Koin is already running: register the properties and modules on the existing instance
        properties.forEach {
            this.setProperty(it.key, it.value)
        }
        StandAloneContext.loadKoinModules(modules)
        // This path skips startKoin, so eager instances are created here explicitly with empty
        // parameters.
        this.getKoin().instanceRegistry.createEagerInstances(emptyParameterDefinition())
    }
}

/*
 * Bundles a Koin module builder with the properties it adds at startup.
 */
package com.sollezo.core.models

import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition

data class BMModule(
    val module: KoinContext.() -> ModuleDefinition,
    val props: Map<String, Any> = emptyMap()
)

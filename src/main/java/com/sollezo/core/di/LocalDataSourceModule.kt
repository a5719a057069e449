/*
 * Registers a Koin module providing one shared Room database, built with the 1-to-2 migration, and
 * one memory service whose constructor argument Koin resolves from this container.
 */
package com.sollezo.core.di

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import com.sollezo.core.db.SollezoCoreDatabase
import com.sollezo.core.db.migrations.MIGRATION_1_2
import com.sollezo.core.services.SollezoMemoryService
import org.koin.dsl.module.module

val localDataSourceModule = module {
    single {
        createDatabase<SollezoCoreDatabase>(
            get(),
            SollezoCoreDatabase.DATABASE_NAME,
            MIGRATION_1_2
        )
    }

    single { SollezoMemoryService(get()) }
}

/**
 * Reified so T::class.java works at runtime; any version step the given migrations don't cover
 * drops and recreates the tables, losing stored data.
 */
inline fun <reified T : RoomDatabase> createDatabase(
    context: Context,
    dbName: String,
    vararg migrations: Migration
): T {
    return Room.databaseBuilder(context, T::class.java, dbName)
        .fallbackToDestructiveMigration()
        .addMigrations(*migrations)
        .build()
}

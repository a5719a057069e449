/*
 * Room migration from schema version 1 to 2 that adds a nullable publicKey text column to bm_user.
 */
package com.sollezo.core.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Version 2 stores the user's publicKey. */
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE bm_user ADD COLUMN publicKey TEXT")
    }
}

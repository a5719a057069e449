/*
 * Room database holding only the CalendarMatch table, which is reached through calendarMatchDao.
 */
package com.sollezo.teams.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.sollezo.teams.db.dao.CalendarMatchDao
import com.sollezo.teams.db.entity.CalendarMatch

@Database(entities = [CalendarMatch::class], version = 1, exportSchema = false)
abstract class SollezoTeamDatabase : RoomDatabase() {

    abstract fun calendarMatchDao(): CalendarMatchDao

    companion object {
        const val DATABASE_NAME = "sollezo_team.db"
    }
}

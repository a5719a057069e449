/*
 * Room DAO for the calendar_match table: inserts replace rows with a conflicting key, reads come
 * back sorted by date ascending, once as a Single or as observable LiveData, and rows can be
 * deleted singly, all together, or all except a given set of IDs.
 */
package com.sollezo.teams.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.sollezo.teams.db.entity.CalendarMatch
import io.reactivex.Single

@Dao
interface CalendarMatchDao {

    @Query("DELETE FROM calendar_match WHERE id NOT IN (:matchIDs)")
    fun cleanMatches(matchIDs: Array<String>)

    @Query("DELETE FROM calendar_match")
    fun clear()

    @Delete
    fun delete(match: CalendarMatch)

    @Query("SELECT * FROM calendar_match ORDER BY date ASC")
    fun getMatches(): Single<List<CalendarMatch>>

    @Query("SELECT * FROM calendar_match ORDER BY date ASC")
    fun getCalendarMatches(): LiveData<List<CalendarMatch>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertItem(vararg match: CalendarMatch)

}

package com.sollezo.teams.db.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.sollezo.teams.models.CalendarTeam

/**
 * A match of the team calendar, as the media service sends it (date in epoch seconds, nested
 * homeTeam / awayTeam) and as it is stored (the teams copied into the flat fields).
 */
@Entity(tableName = CalendarMatch.TABLE_NAME)
data class CalendarMatch(
        @PrimaryKey var id: String = "",
        var date: Long? = null,
        var venue: String? = null,
        var description: String? = null,
        // Room looks for getIsLocal/setIsLocal, which Kotlin names isLocal/setLocal for an "is"
        // property, so Room reads and writes these fields directly.
        @JvmField var isLocal: Int = 0,
        @JvmField var isImportant: Int = 0,
        var bmId: String? = null,
        var homeTeamId: String? = null,
        var homeTeamName: String? = null,
        var homeTeamShortName: String? = null,
        var homeTeamLogo: String? = null,
        var awayTeamId: String? = null,
        var awayTeamName: String? = null,
        var awayTeamShortName: String? = null,
        var awayTeamLogo: String? = null
) {
    @Ignore
    var homeTeam: CalendarTeam? = null

    @Ignore
    var awayTeam: CalendarTeam? = null

    companion object {
        const val TABLE_NAME = "calendar_match"
    }
}

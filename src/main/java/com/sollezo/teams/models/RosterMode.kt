package com.sollezo.teams.models

/**
 * What the roster screen shows: the player list, or the pager opened on the selected player.
 */
sealed class RosterMode {
    object List : RosterMode()
    class Pager(val selectedPlayer: TeamPlayer) : RosterMode()
}

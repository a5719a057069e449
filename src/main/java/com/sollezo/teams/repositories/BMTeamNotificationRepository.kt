package com.sollezo.teams.repositories

/**
 * The team's notifications; created at start by the team module.
 */
interface BMTeamNotificationRepository

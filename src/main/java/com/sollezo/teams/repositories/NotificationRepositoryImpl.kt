/*
 * Implements the repository with nothing but a context and team id.
 */
package com.sollezo.teams.repositories

import android.content.Context

class NotificationRepositoryImpl(
        private val context: Context,
        private val teamId: Int
) : BMTeamNotificationRepository

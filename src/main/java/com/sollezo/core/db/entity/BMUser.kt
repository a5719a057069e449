package com.sollezo.core.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The signed-in user, as the backend returns it and as it is stored. */
@Entity(tableName = "bm_user")
data class BMUser(
    @PrimaryKey
    val id: Int,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val accountType: String? = null,
    val isNew: Boolean = false,
    val publicKey: String? = null
)

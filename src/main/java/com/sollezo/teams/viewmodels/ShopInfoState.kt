package com.sollezo.teams.viewmodels

/**
 * Whether the stickers' shop info popups are shown.
 */
enum class ShopInfoState {
    ENABLED,
    DISABLED
}

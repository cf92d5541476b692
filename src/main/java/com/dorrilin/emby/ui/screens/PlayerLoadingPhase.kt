/*
 * Player loading states: IDLE means not loading, and any other phase counts as active loading.
 */
package com.dorrilin.emby.ui.screens

enum class PlayerLoadingPhase {
    IDLE,
    PREPARING,
    BUFFERING,
    SEEK_BUFFERING
}

/*
 * Holds a target item index and a retry limit for a pending grid move.
 */
package com.dorrilin.emby.ui.screens

internal data class PendingSearchGridMove(
    val index: Int,
    val maxAttempts: Int,
)

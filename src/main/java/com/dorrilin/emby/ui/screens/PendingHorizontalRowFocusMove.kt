/*
 * Holds a target item index and a retry limit for a pending focus move.
 */
package com.dorrilin.emby.ui.screens

internal data class PendingHorizontalRowFocusMove(
    val index: Int,
    val maxAttempts: Int,
)

/*
 * Holds a target index, an animate flag and a retry limit for a pending move.
 */
package com.dorrilin.emby.ui.screens

internal data class PendingViewsGridMove(
    val index: Int,
    val animate: Boolean,
    val maxAttempts: Int,
)

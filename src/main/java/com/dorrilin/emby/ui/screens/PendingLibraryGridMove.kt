/*
 * Holds a target index, a GridScrollMode and a retry limit for a pending grid move.
 */
package com.dorrilin.emby.ui.screens

internal data class PendingLibraryGridMove(
    val index: Int,
    val scrollMode: GridScrollMode,
    val maxAttempts: Int,
)

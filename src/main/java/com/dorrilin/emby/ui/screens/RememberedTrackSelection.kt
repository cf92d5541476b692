/*
 * Holds an optional remembered track index together with a reason string.
 */
package com.dorrilin.emby.ui.screens

internal data class RememberedTrackSelection(
    val index: Int?,
    val reason: String
)

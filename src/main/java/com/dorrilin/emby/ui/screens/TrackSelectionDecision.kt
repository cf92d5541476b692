package com.dorrilin.emby.ui.screens

/**
 * Pairs a track index with a text reason, without checking either.
 */
data class TrackSelectionDecision(
    val index: Int,
    val reason: String
)

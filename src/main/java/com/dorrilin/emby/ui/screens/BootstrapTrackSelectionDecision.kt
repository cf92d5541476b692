/*
 * Pairs a nullable index with a text reason describing the decision.
 */
package com.dorrilin.emby.ui.screens

data class BootstrapTrackSelectionDecision(
    val index: Int?,
    val reason: String
)

/*
 * Pairs a chosen media source id with a text reason for that choice.
 */
package com.dorrilin.emby.ui.screens

internal data class MediaSourceSelectionDecision(
    val mediaSourceId: String,
    val reason: String
)

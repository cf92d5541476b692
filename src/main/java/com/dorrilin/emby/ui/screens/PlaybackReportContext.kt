/*
 * Holds the item, media source and play session ids as one immutable value, compared field by
 * field.
 */
package com.dorrilin.emby.ui.screens

data class PlaybackReportContext(
    val itemId: String,
    val mediaSourceId: String,
    val playSessionId: String,
)

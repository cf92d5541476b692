/*
 * Immutable episode entry with an id, a title and an optional image URL.
 */
package com.dorrilin.emby.ui.screens

data class EpisodeShelfEntry(
    val id: String,
    val title: String,
    val imageUrl: String?
)

/*
 * Pairs the shelf entries with an index into that list; copy() can move the index.
 */
package com.dorrilin.emby.ui.screens

data class EpisodeShelfModel(
    val entries: List<EpisodeShelfEntry>,
    val currentIndex: Int
)

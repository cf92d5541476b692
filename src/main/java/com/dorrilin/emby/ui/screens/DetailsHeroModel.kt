/*
 * Holds a details header's text: title, kind label, meta and chip strings, and overview.
 */
package com.dorrilin.emby.ui.screens

internal data class DetailsHeroModel(
    val title: String,
    val kindLabel: String,
    val metaLine: List<String>,
    val chips: List<String>,
    val overview: String,
)

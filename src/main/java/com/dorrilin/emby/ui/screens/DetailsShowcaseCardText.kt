/*
 * Pairs a card's required title with an optional subtitle that defaults to null.
 */
package com.dorrilin.emby.ui.screens

internal data class DetailsShowcaseCardText(
    val title: String,
    val subtitle: String? = null
)

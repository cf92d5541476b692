/*
 * Server icon as an optional image URL, emoji and label, all nullable.
 */
package com.dorrilin.emby.data

data class ResolvedServerIcon(
    val imageUrl: String? = null,
    val emoji: String? = null,
    val label: String? = null,
)

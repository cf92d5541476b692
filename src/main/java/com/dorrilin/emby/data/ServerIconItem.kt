/*
 * One icon entry: an id plus optional image URL, emoji, label and search tokens.
 */
package com.dorrilin.emby.data

data class ServerIconItem(
    val id: String,
    val imageUrl: String? = null,
    val emoji: String? = null,
    val label: String? = null,
    val searchTokens: Set<String> = emptySet(),
)

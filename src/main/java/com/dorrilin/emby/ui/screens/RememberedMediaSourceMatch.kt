/*
 * Holds a remembered media source id together with a reason string.
 */
package com.dorrilin.emby.ui.screens

internal data class RememberedMediaSourceMatch(
    val mediaSourceId: String,
    val reason: String
)

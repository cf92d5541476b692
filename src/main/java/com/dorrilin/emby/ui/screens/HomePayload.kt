/*
 * Module-internal holder for resume and views results, each defaulting to null when absent.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.ItemsResult

internal data class HomePayload(
    val resume: ItemsResult? = null,
    val views: ItemsResult? = null
)

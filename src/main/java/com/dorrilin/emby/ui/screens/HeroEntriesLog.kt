/*
 * Logs the hero entry count and each entry's viewId:itemId pair as a warning; entries without an
 * item show as fallback.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.diag.AppLog

internal fun logHeroEntries(heroEntries: List<HomeHeroEntry>) {
    AppLog.w(
        "HomeFocus",
        "heroEntries count=${heroEntries.size} entries=${heroEntries.map { "${it.view.id}:${it.item?.id ?: "fallback"}" }}",
    )
}

package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.dorrilin.emby.data.CachedHeroItems

/**
 * Helper used by [HomeScreen]. Returns true only when one of the
 * `heroCache` entries actually contains loaded hero items.
 */
internal class HasDisplayedRealHero(
    private val heroCache: SnapshotStateMap<String, CachedHeroItems>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Entries whose item list is empty do not count, and an empty cache gives false.
        return heroCache.values.any { it.items.isNotEmpty() }
    }
}

/*
 * Waits until hero updates are allowed, then moves every pending hero entry into the hero cache in
 * one pass. The decision comes from canApplyPendingHeroUpdates, which gets the focus flags and the
 * last user select time. Entries are keyed by view id in all three maps, and a moved entry also
 * loses its load state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dorrilin.emby.data.CachedHeroItems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun applyPendingHeroEntries(
    scope: CoroutineScope,
    pendingHeroEntriesByViewId: SnapshotStateMap<String, CachedHeroItems>,
    hasDisplayedRealHero: State<Boolean>,
    heroChromeHasFocus: MutableState<Boolean>,
    heroActionHasFocus: MutableState<Boolean>,
    libraryRowHasFocus: MutableState<Boolean>,
    resumeRowHasFocus: MutableState<Boolean>,
    contentRowsHaveFocus: State<Boolean>,
    lastUserSelectAt: MutableState<Long>,
    heroCache: SnapshotStateMap<String, CachedHeroItems>,
    heroLoadStateByViewId: SnapshotStateMap<String, HeroLoadState>,
) {
    // With nothing pending, return before the first check so no poll is started.
    if (pendingHeroEntriesByViewId.isEmpty()) return

    // The loop also ends if other code empties the pending map while this waits.
    while (scope.isActive && pendingHeroEntriesByViewId.isNotEmpty()) {
        val canApplyHeroUpdates = canApplyPendingHeroUpdates(
            hasDisplayedRealHero = hasDisplayedRealHero,
            heroChromeHasFocus = heroChromeHasFocus,
            heroActionHasFocus = heroActionHasFocus,
            libraryRowHasFocus = libraryRowHasFocus,
            resumeRowHasFocus = resumeRowHasFocus,
            contentRowsHaveFocus = contentRowsHaveFocus,
            lastUserSelectAt = lastUserSelectAt,
        )

        if (canApplyHeroUpdates) {
            // Iterate over a copy, because the loop body removes keys from the live pending map.
            pendingHeroEntriesByViewId.toMap().forEach { (viewId, entry) ->
                heroCache[viewId] = entry
                pendingHeroEntriesByViewId.remove(viewId)
                // The entry is in the cache by now, so its load state for that view is dropped.
                heroLoadStateByViewId.remove(viewId)
            }
            // Return after one pass, so an entry added after the copy stays pending until the next
            // call.
            return
        }

        // Poll until the pending hero entries may be applied.
        delay(250)
    }
}

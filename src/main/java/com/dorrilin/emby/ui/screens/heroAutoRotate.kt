/*
 * Moves the home hero carousel forward on a timer, but only while rotation is allowed.
 * canAutoRotateHomeHero decides this from the enabled flag, the focus flags for the hero chrome,
 * library row, resume row, its first item and the content rows, and the time of the last user
 * selection. The first loop polls every 250 ms until rotation is allowed, then waits 8 s. The main
 * loop then moves heroSlideIndex forward one slide through resolveNextHomeHeroSlideIndex and
 * repeats the same poll and wait. Each check reads the state objects fresh, so a change made
 * elsewhere takes effect within one poll.
 */
package com.dorrilin.emby.ui.screens

import kotlinx.coroutines.isActive

suspend fun heroAutoRotate(
    scope: kotlinx.coroutines.CoroutineScope,
    heroEntries: List<HomeHeroEntry>,
    heroAutoRotateEnabled: androidx.compose.runtime.State<Boolean>,
    heroChromeHasFocus: androidx.compose.runtime.MutableState<Boolean>,
    libraryRowHasFocus: androidx.compose.runtime.MutableState<Boolean>,
    resumeRowHasFocus: androidx.compose.runtime.MutableState<Boolean>,
    resumeFirstItemHasFocus: androidx.compose.runtime.MutableState<Boolean>,
    contentRowsHaveFocus: androidx.compose.runtime.State<Boolean>,
    lastUserSelectAt: androidx.compose.runtime.MutableState<Long>,
    heroSlideIndex: androidx.compose.runtime.MutableState<Int>,
) {
    // With no entries there is nothing to rotate, so the function returns at once.
    if (heroEntries.isEmpty()) return
    while (scope.isActive) {
        if (canAutoRotateHomeHero(
                autoRotateEnabled = heroAutoRotateEnabled.value,
                heroChromeHasFocus = heroChromeHasFocus.value,
                libraryRowHasFocus = libraryRowHasFocus.value,
                resumeRowHasFocus = resumeRowHasFocus.value,
                resumeFirstItemHasFocus = resumeFirstItemHasFocus.value,
                contentRowsHaveFocus = contentRowsHaveFocus.value,
                lastUserInteractionAtMs = lastUserSelectAt.value,
            )
        ) {
            kotlinx.coroutines.delay(8000L)
            break
        }
        // Poll interval while rotation is not allowed.
        kotlinx.coroutines.delay(250L)
    }
    while (scope.isActive) {
        // The gate is checked again after the 8 s wait, so if focus moved or the user made a
        // selection during the wait, this step is skipped.
        if (canAutoRotateHomeHero(
                autoRotateEnabled = heroAutoRotateEnabled.value,
                heroChromeHasFocus = heroChromeHasFocus.value,
                libraryRowHasFocus = libraryRowHasFocus.value,
                resumeRowHasFocus = resumeRowHasFocus.value,
                resumeFirstItemHasFocus = resumeFirstItemHasFocus.value,
                contentRowsHaveFocus = contentRowsHaveFocus.value,
                lastUserInteractionAtMs = lastUserSelectAt.value,
            )
        ) {
            val nextIndex = resolveNextHomeHeroSlideIndex(
                currentIndex = heroSlideIndex.value,
                itemCount = heroEntries.size,
                delta = 1,
            )
            // Writes only when an index comes back and differs from the current one, so the state
            // is not changed for nothing.
            if (nextIndex != null && nextIndex != heroSlideIndex.value) {
                heroSlideIndex.value = nextIndex
            }
        }
        while (scope.isActive) {
            if (canAutoRotateHomeHero(
                    autoRotateEnabled = heroAutoRotateEnabled.value,
                    heroChromeHasFocus = heroChromeHasFocus.value,
                    libraryRowHasFocus = libraryRowHasFocus.value,
                    resumeRowHasFocus = resumeRowHasFocus.value,
                    resumeFirstItemHasFocus = resumeFirstItemHasFocus.value,
                    contentRowsHaveFocus = contentRowsHaveFocus.value,
                    lastUserInteractionAtMs = lastUserSelectAt.value,
                )
            ) {
                kotlinx.coroutines.delay(8000L)
                break
            }
            kotlinx.coroutines.delay(250L)
        }
    }
}

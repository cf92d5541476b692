/*
 * Resets heroSlideIndex to 0 when the list is empty or the stored index falls outside it.
 */
package com.dorrilin.emby.ui.screens

fun heroSlideIndexClamp(
    heroEntries: List<HomeHeroEntry>,
    heroSlideIndex: androidx.compose.runtime.MutableState<Int>,
) {
    if (heroEntries.isEmpty()) {
        heroSlideIndex.value = 0
        return
    }
    val i = heroSlideIndex.value
    if (i !in heroEntries.indices) heroSlideIndex.value = 0
}

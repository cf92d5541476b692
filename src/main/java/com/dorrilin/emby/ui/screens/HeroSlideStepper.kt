/*
 * Steps the hero slideshow by passing direction, the current entries, the slide index and the last
 * user-select time to HomeScreenActions.stepHeroSlide. The Boolean result is returned unchanged.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class HeroSlideStepper(
    private val latestHeroEntriesState: State<List<HomeHeroEntry>>,
    private val heroSlideIndex: MutableState<Int>,
    private val lastUserSelectAt: MutableState<Long>
) : (Int) -> Boolean {
    override fun invoke(direction: Int): Boolean =
        HomeScreenActions.stepHeroSlide(
            latestHeroEntriesState = latestHeroEntriesState,
            heroSlideIndex = heroSlideIndex,
            lastUserSelectAt = lastUserSelectAt,
            direction = direction
        )
}

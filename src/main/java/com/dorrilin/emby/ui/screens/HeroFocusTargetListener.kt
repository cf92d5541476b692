/*
 * Records which hero control last took focus. It stores the raw target and also maps it to a home
 * restore target in the shared last-focused state.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class HeroFocusTargetListener(
    private val lastHeroFocusTarget: MutableState<HomeHeroFocusTarget>,
    private val lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>
) : (HomeHeroFocusTarget) -> Unit {
    override fun invoke(target: HomeHeroFocusTarget) {
        HomeScreenActions.setLastHeroFocusTarget(lastHeroFocusTarget, target)
        HomeScreenActions.setLastFocusedHomeTarget(
            lastFocusedHomeTarget,
            when (target) {
                // Only DETAILS maps to HeroDetails. Every other HomeHeroFocusTarget value falls
                // through to HeroPlay.
                HomeHeroFocusTarget.DETAILS -> HomeFocusRestoreTarget.HeroDetails
                else -> HomeFocusRestoreTarget.HeroPlay
            }
        )
    }
}

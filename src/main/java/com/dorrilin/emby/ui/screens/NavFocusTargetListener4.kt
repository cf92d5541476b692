/*
 * Reports NAV as the hero focus target when focused becomes true; false is ignored entirely.
 */
package com.dorrilin.emby.ui.screens

private class NavFocusTargetListener4(
    private val onHeroFocusTargetChange: (HomeHeroFocusTarget) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            onHeroFocusTargetChange(HomeHeroFocusTarget.NAV)
        }
    }
}

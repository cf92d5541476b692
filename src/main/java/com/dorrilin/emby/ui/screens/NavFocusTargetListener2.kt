/*
 * Sets the hero focus target to NAV when focus arrives; a false value triggers no callback.
 */
package com.dorrilin.emby.ui.screens

private class NavFocusTargetListener2(
    private val onHeroFocusTargetChange: (HomeHeroFocusTarget) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            onHeroFocusTargetChange(HomeHeroFocusTarget.NAV)
        }
    }
}

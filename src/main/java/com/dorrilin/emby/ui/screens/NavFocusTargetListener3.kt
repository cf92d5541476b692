/*
 * On gaining focus, reports NAV as the hero focus target; losing focus reports nothing at all.
 */
package com.dorrilin.emby.ui.screens

private class NavFocusTargetListener3(
    private val onHeroFocusTargetChange: (HomeHeroFocusTarget) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            onHeroFocusTargetChange(HomeHeroFocusTarget.NAV)
        }
    }
}

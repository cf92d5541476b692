/*
 * Sets useLangMapping in the stored prefs to the given value rather than toggling it.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

private suspend fun updateSettingFlag(
    container: AppContainer,
    next: Boolean,
) {
    container.prefs.update { current -> current.copy(useLangMapping = next) }
}

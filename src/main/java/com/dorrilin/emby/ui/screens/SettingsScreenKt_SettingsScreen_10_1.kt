/*
 * Resets every transcoding setting in the stored preferences.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

internal suspend fun SettingsScreenKt_SettingsScreen_10_1(container: AppContainer) {
    container.prefs.update(SettingsScreenKt_SettingsScreen_10_1_1)
}

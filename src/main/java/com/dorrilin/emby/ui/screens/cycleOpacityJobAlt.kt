package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer

// Applies the picker's fourth settings update, defined alongside the player panels.
internal suspend fun pickerOptionFourJob(container: AppContainer) {
    // The update object is handed over, and prefs supplies the settings it rewrites.
    container.prefs.update(PickerOptionFourUpdate)
}

package com.dorrilin.emby.ui.screens

// Default no-op click handler for metric tiles.
internal val SettingsMetricTileNoOp: Function0<Unit> = object : Function0<Unit> {
    // The body is empty on purpose, and this single shared instance is reused.
    final override fun invoke() {
    }
}

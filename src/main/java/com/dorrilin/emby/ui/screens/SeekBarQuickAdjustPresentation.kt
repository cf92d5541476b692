package com.dorrilin.emby.ui.screens

/**
 * Where quick-adjust feedback is shown: inside the controls bar or as a
 * compact overlay.
 */
enum class SeekBarQuickAdjustPresentation { CONTROLS_BAR, COMPACT_OVERLAY }

package com.dorrilin.emby.ui.screens

/**
 * Represents the two supported seek adjustments.
 */
enum class SeekBarQuickAdjustDirection { BACKWARD, FORWARD }

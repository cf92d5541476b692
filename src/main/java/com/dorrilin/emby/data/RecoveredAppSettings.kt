/*
 * Pairs an AppSettings value with a SettingsRecoverySource value in one data class.
 */
package com.dorrilin.emby.data

data class RecoveredAppSettings(
    val settings: AppSettings,
    val source: SettingsRecoverySource
)

/*
 * Three values naming a settings source: primary, backup or default.
 */
package com.dorrilin.emby.data

enum class SettingsRecoverySource {
    PRIMARY,
    BACKUP,
    DEFAULT,
}

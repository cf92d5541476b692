/*
 * Builds a settings transform that replaces only the VLC audio output with the captured next value
 * and copies everything else.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

internal class SettingsScreenKt_SettingsScreen_4_1_2_2_1_1(
                        private val next: String,
                    ) : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings {
                        return cur.copy(vlcAudioOutput = next)
                    }
}

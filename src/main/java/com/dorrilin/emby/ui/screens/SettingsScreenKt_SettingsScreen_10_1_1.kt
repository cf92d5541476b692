/*
 * Returns a copy of the given settings with transcoding turned off and its profile, height cap and
 * both codecs reset.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

internal object SettingsScreenKt_SettingsScreen_10_1_1 : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings {
            // copy keeps every other field of cur unchanged.
            return cur.copy(
                transcodeEnabled = false,
                transcodeProfile = "",
                transcodeMaxHeight = 1080,
                transcodeVideoCodec = null,
                transcodeAudioCodec = null,
            )
        }
}

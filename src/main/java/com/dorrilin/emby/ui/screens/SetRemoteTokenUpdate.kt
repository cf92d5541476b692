/*
 * Builds a prefs update that turns remote control on and overwrites the stored token with
 * nextToken, whatever token was there before.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings

internal class SetRemoteTokenUpdate(
    private val nextToken: String,
) : (AppSettings) -> AppSettings {
    override fun invoke(cur: AppSettings): AppSettings {
        return cur.copy(
            remoteControlEnabled = true,
            remoteControlToken = nextToken,
        )
    }
}

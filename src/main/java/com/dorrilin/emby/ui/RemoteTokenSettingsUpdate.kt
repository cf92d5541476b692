package com.dorrilin.emby.ui

import java.util.UUID

/** Ensures a remote control token exists, generating a new one when it is blank. */
internal object RemoteTokenSettingsUpdate : (com.dorrilin.emby.data.AppSettings) -> com.dorrilin.emby.data.AppSettings {
    /**
     * Hyphens are stripped, so a new token is the UUID's 32 hex characters.
     */
    override fun invoke(s: com.dorrilin.emby.data.AppSettings) =
        if (s.remoteControlToken.isNotBlank()) s else s.copy(
            remoteControlToken = UUID.randomUUID().toString().replace("-", "")
        )
}

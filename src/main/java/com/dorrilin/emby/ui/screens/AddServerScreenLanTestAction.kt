/*
 * Probes a LAN server through probeServer and returns the outcome as a Result, so a thrown
 * exception becomes a failure instead of propagating.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.State

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.LanServerDraft

suspend fun probeLanServer(
    container: AppContainer,
    validated: ValidatedInput,
    draft: LanServerDraft,
    settings: State<AppSettings>,
): Result<ProbeResult> = runCatching {
    // settings.value is read once at call time. A null display name is passed as an empty string.
    probeServer(
        container = container,
        settings = settings.value,
        baseUrl = validated.baseUrl,
        overrideIp = validated.overrideIp,
        displayName = draft.displayName.orEmpty(),
        bypassProxy = draft.bypassProxy,
    )
}

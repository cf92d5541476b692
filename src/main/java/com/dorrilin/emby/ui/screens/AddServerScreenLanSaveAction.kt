/*
 * Saves a server by calling saveServer with the validated address and the draft's other fields. It
 * turns the callback-style result into a return value.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.State

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.LanServerDraft
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.ui.UiState

// Returns the last result reported by saveServer, or null if none was reported.
suspend fun saveLanServer(
    container: AppContainer,
    existing: StoredServer?,
    validated: ValidatedInput,
    draft: LanServerDraft,
    settings: State<AppSettings>,
): UiState<String>? {
    // The onResult lambda captures this. Each reported result overwrites the previous one.
    var finalResult: UiState<String>? = null
    // Null draft strings become empty strings. The base URL and override IP come from validated,
    // not the draft. onNameAutoFilled does nothing here.
    saveServer(
        container = container,
        settings = settings.value,
        existing = existing,
        baseUrl = validated.baseUrl,
        overrideIp = validated.overrideIp,
        displayName = draft.displayName.orEmpty(),
        iconCatalogUrl = draft.iconCatalogUrl.orEmpty(),
        iconKey = draft.iconKey.orEmpty(),
        bypassProxy = draft.bypassProxy,
        username = draft.username.orEmpty(),
        password = draft.password.orEmpty(),
        onNameAutoFilled = {},
        onResult = { finalResult = it },
    )
    // This is read as soon as saveServer returns, so a result reported later is not included.
    return finalResult
}

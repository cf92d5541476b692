/*
 * Backs a server-entry form: it checks the typed address fields, probes a server through EmbyApi
 * for reachability, name and version, and saves a new or edited StoredServer to container.prefs,
 * logging in when a username is given. testConnection and saveServer both call probeServer and
 * report through onResult as UiState.Success or UiState.Error. Thrown failures are turned into
 * messages by mapProbeFailureMessage or mapServerSaveFailureMessage. applyDraft and
 * buildLanSeedDraft copy values between a LanServerDraft and the form's string fields, normalizing
 * scheme, port and path in both directions.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.LanServerDraft
import com.dorrilin.emby.data.ServerConfigTransfer
import com.dorrilin.emby.data.ServerIconCatalogRepository
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.data.defaultPortForServerAddress
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.EmbyHttpException
import com.dorrilin.emby.ui.UiState

/**
 * Returns null when no base URL can be built from the parts or the override IP is rejected; a
 * blank override is accepted and yields a null overrideIp.
 */
fun validateCurrentInput(
    scheme: String,
    host: String,
    port: String,
    path: String,
    overrideIp: String,
): ValidatedInput? {
    val baseUrl = ServerConfigTransfer.buildBaseUrlOrNull(scheme, host, port, path)?.toString() ?: return null
    val trimmedOverride = overrideIp.trim()
    val overrideIpOrNull = ServerConfigTransfer.normalizeOverrideIpOrNull(trimmedOverride)
    // A non-empty override that fails to normalize makes the whole input invalid.
    if (trimmedOverride.isNotBlank() && overrideIpOrNull == null) return null
    return ValidatedInput(baseUrl = baseUrl, overrideIp = overrideIpOrNull)
}

suspend fun testConnection(
    container: AppContainer,
    settings: com.dorrilin.emby.data.AppSettings,
    baseUrl: String,
    overrideIp: String,
    displayName: String,
    bypassProxy: Boolean = false,
    onResult: (UiState<String>) -> Unit,
) {
    // Every failure lands in onFailure, including the one raised by error() for an unreachable
    // probe, so onResult is called once with either a success or an error state.
    val r =
        runCatching {
            val probe = probeServer(container, settings, baseUrl, overrideIp, displayName, bypassProxy)
            // error() throws an IllegalStateException carrying the probe's message, which
            // mapProbeFailureMessage then turns into the shown text.
            if (!probe.reachable) error(probe.message ?: "连接失败")
            probe.message ?: "连接成功"
        }
    r.onSuccess { onResult(UiState.Success(it)) }
    r.onFailure { onResult(UiState.Error(mapProbeFailureMessage(it))) }
}

/**
 * Probes for a server name, builds the record, logs in if a username was typed, then writes
 * servers and sessions in one prefs update; onResult fires once at the end.
 */
suspend fun saveServer(
    container: AppContainer,
    settings: com.dorrilin.emby.data.AppSettings,
    existing: com.dorrilin.emby.data.StoredServer?,
    baseUrl: String,
    overrideIp: String?,
    displayName: String,
    iconCatalogUrl: String,
    iconKey: String,
    bypassProxy: Boolean,
    username: String,
    password: String,
    onNameAutoFilled: (String) -> Unit,
    onResult: (UiState<String>) -> Unit,
) {
    val r =
        runCatching {
            val typedName = displayName.trim().takeIf { it.isNotBlank() }
            // Probe failures are swallowed here, so an unreachable server can still be saved, just
            // without an auto-filled name.
            val probe = runCatching { probeServer(container, settings, baseUrl, overrideIp, displayName, bypassProxy) }.getOrNull()
            // A typed name wins; otherwise the probed server name is used, and if both are missing
            // the server is saved with a null name.
            val nameToSave = typedName ?: probe?.serverName
            if (typedName == null && !nameToSave.isNullOrBlank()) {
                onNameAutoFilled(nameToSave)
            }
            // copy keeps the edited record's other fields, including its id, which the map below
            // relies on to replace the right entry.
            val server =
                existing?.copy(
                    baseUrl = baseUrl,
                    overrideIp = overrideIp,
                    name = nameToSave,
                    iconKey = ServerIconCatalogRepository.normalizeIconKeyOrUrl(iconKey),
                    bypassSocks5Proxy = bypassProxy,
                    ) ?: StoredServer(
                baseUrl = baseUrl,
                overrideIp = overrideIp,
                name = nameToSave,
                iconKey = ServerIconCatalogRepository.normalizeIconKeyOrUrl(iconKey),
                bypassSocks5Proxy = bypassProxy,
            )

            // Login runs before prefs are touched, so a failed login (for example
            // InvalidCredentialsException) aborts the whole save and nothing is stored.
            val typedUsername = username.trim().takeIf { it.isNotBlank() }
            val log: StoredSession? =
                if (typedUsername == null) {
                    null
                } else {
                    authenticateWithCredentials(
                        container = container,
                        settings = settings,
                        server = server,
                        username = typedUsername,
                        password = password,
                    )
                }

            // Without a login the stored sessions and active session stay as they were; with one,
            // the session is stored under server.id and also becomes the active session.
            container.prefs.update { prev ->
                val nextSessions = if (log != null) prev.sessionsByServer + (server.id to log) else prev.sessionsByServer
                val nextServers =
                    if (existing != null) {
                        // Replacing in place keeps the edited server at its position in the list.
                        prev.servers.map { if (it.id == existing.id) server else it }
                    } else {
                        prev.servers + server
                    }
                prev.copy(
                    servers = nextServers,
                    session = log ?: prev.session,
                    sessionsByServer = nextSessions,
                    serverIconCatalogUrl = ServerIconCatalogRepository.normalizeCatalogUrlOrNull(iconCatalogUrl),
                )
            }

            if (log != null) "已保存并登录" else "已保存"
        }
    r.onSuccess { onResult(UiState.Success(it)) }
    r.onFailure { onResult(UiState.Error(mapServerSaveFailureMessage(it, existing != null))) }
}

/**
 * Uses a client built without a session; a response with no user is treated as a failed login, and
 * 401 or 403 becomes InvalidCredentialsException so callers can tell bad credentials apart from
 * other HTTP errors.
 */
private suspend fun authenticateWithCredentials(
    container: AppContainer,
    settings: com.dorrilin.emby.data.AppSettings,
    server: StoredServer,
    username: String,
    password: String,
): StoredSession {
    val okHttp = container.getEmbyOkHttp(settings, server, session = null, maxCacheMb = settings.maxCacheMb)
    val api = EmbyApi.create(container.json, server, okHttp)
    return try {
        val auth = api.authenticateByName(username = username, password = password)
        val user = auth.user ?: error("登录失败")
        StoredSession(
            serverId = server.id,
            userId = user.id,
            accessToken = auth.accessToken,
            userName = user.name,
        )
    } catch (e: EmbyHttpException) {
        if (e.code == 401 || e.code == 403) throw InvalidCredentialsException()
        throw e
    }
}

/**
 * Probes with a temporary StoredServer that is never saved: public system info first, then public
 * users as a fallback. Unreachability is returned as a result, while non-HTTP errors from the
 * first call propagate.
 */
suspend fun probeServer(
    container: AppContainer,
    settings: com.dorrilin.emby.data.AppSettings,
    baseUrl: String,
    overrideIp: String?,
    displayName: String,
    bypassProxy: Boolean = false,
): ProbeResult {
    val name = displayName.trim().takeIf { it.isNotBlank() }
    val server =
        StoredServer(
            baseUrl = baseUrl,
            overrideIp = overrideIp,
            name = name,
            bypassSocks5Proxy = bypassProxy,
        )
    val okHttp = container.getEmbyOkHttp(settings, server, session = null, maxCacheMb = settings.maxCacheMb)
    val api = EmbyApi.create(container.json, server, okHttp)

    val systemInfo =
        try {
            api.getSystemInfoPublic()
        } catch (e: EmbyHttpException) {
            // These codes mean the info endpoint is not open to anonymous calls, so the probe goes
            // on to the next endpoint instead of failing.
            if (e.code == 401 || e.code == 403 || e.code == 404) null else throw e
        }
    if (systemInfo != null) {
        val serverName = systemInfo.serverName?.trim()?.takeIf { it.isNotBlank() }
        val version = systemInfo.version?.trim()?.takeIf { it.isNotBlank() }
        // For example serverName "Home" and version "4.8" give "Home v4.8"; with no name the
        // default success text is used, still followed by the version.
        val msg = buildString {
            append(serverName ?: "连接成功")
            if (version != null) append(" v").append(version)
        }
        return ProbeResult(reachable = true, serverName = serverName, message = msg)
    }

    // Fall back to the public users endpoint; an auth rejection still proves the server is reachable.
    val publicUsersErr =
        runCatching { api.getPublicUsers() }
            .exceptionOrNull()

    // Any non-HTTP error, or an HTTP code other than 401 or 403, counts as unreachable.
    if (publicUsersErr != null) {
        val ok = publicUsersErr is EmbyHttpException && (publicUsersErr.code == 401 || publicUsersErr.code == 403)
        if (!ok) return ProbeResult(reachable = false, serverName = null, message = "连接失败")
    }

    // Reached when the users call succeeds or is refused for auth; no server name is known on this
    // path.
    return ProbeResult(reachable = true, serverName = null, message = "服务器可访问，保存后可继续登录")
}

/**
 * Null optional fields become empty strings and any scheme other than https becomes http. The port
 * is clamped, so 70000 gives "65535" and 0 gives "1". The password is passed on untrimmed.
 */
fun applyDraft(
    draft: LanServerDraft,
    onDisplayName: (String) -> Unit,
    onScheme: (String) -> Unit,
    onHost: (String) -> Unit,
    onPort: (String) -> Unit,
    onPath: (String) -> Unit,
    onOverrideIp: (String) -> Unit,
    onIconCatalogUrl: (String) -> Unit,
    onIconKey: (String) -> Unit,
    onBypassProxy: (Boolean) -> Unit,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
) {
    onDisplayName(draft.displayName?.trim().orEmpty())
    onScheme(if (draft.scheme.equals("https", ignoreCase = true)) "https" else "http")
    onHost(draft.host.trim())
    onPort(draft.port.coerceIn(1, 65535).toString())
    onPath(ServerConfigTransfer.normalizePath(draft.path))
    onOverrideIp(draft.overrideIp?.trim().orEmpty())
    onIconCatalogUrl(draft.iconCatalogUrl?.trim().orEmpty())
    onIconKey(draft.iconKey?.trim().orEmpty())
    onBypassProxy(draft.bypassProxy)
    onUsername(draft.username?.trim().orEmpty())
    onPassword(draft.password.orEmpty())
}

/**
 * Reverse of applyDraft: blank optional strings become null, and a port that does not parse falls
 * back to the default for the host and scheme. A port that parses is clamped, so "99999" becomes
 * 65535.
 */
fun buildLanSeedDraft(
    displayName: String,
    scheme: String,
    host: String,
    port: String,
    path: String,
    overrideIp: String,
    iconCatalogUrl: String,
    iconKey: String,
    bypassProxy: Boolean,
    username: String,
    password: String,
): LanServerDraft {
    val normalizedScheme = if (scheme.equals("https", ignoreCase = true)) "https" else "http"
    val defaultPort = defaultPortForServerAddress(host, normalizedScheme).toInt()
    val resolvedPort =
        port.trim().toIntOrNull()?.coerceIn(1, 65535)
            ?: defaultPort
    return LanServerDraft(
        displayName = displayName.trim().takeIf { it.isNotBlank() },
        scheme = normalizedScheme,
        host = host.trim(),
        port = resolvedPort,
        path = ServerConfigTransfer.normalizePath(path),
        overrideIp = overrideIp.trim().takeIf { it.isNotBlank() },
        username = username.trim().takeIf { it.isNotBlank() },
        password = password,
        iconCatalogUrl = ServerIconCatalogRepository.normalizeCatalogUrlOrNull(iconCatalogUrl),
        iconKey = ServerIconCatalogRepository.normalizeIconKeyOrUrl(iconKey),
        bypassProxy = bypassProxy,
    )
}

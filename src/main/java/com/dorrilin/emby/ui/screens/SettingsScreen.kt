/*
 * Builds the settings page for the signed-in server and keeps each editable setting in a local
 * MutableState seeded from the persisted AppSettings. It resolves the session's server, builds an
 * OkHttp client and EmbyApi keyed on the connection inputs, then loads the user's views for the
 * home-library section. Section cards receive these states and write into them. Changes are
 * persisted by coroutines on the screen scope that call container.prefs.update. When new settings
 * arrive, the keyed remember blocks re-seed the local copies from the stored values. Three dialogs
 * are drawn after the scaffold: remote QR, SOCKS5 and danmaku source. Each is gated by a flag held
 * here and passed to the section content.
 */
package com.dorrilin.emby.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.R
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DanmakuDisplaySettings
import com.dorrilin.emby.data.DanmakuSourceSettings
import com.dorrilin.emby.data.socks5ProxyFingerprint
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.player.VlcDecodeMode
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.components.TvxPageHeader
import com.dorrilin.emby.ui.tv.LocalTvMetrics
import com.dorrilin.emby.ui.tv.TvScaffold
import com.dorrilin.emby.ui.tv.focusSafeInset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The screen renders only when a session exists and its serverId matches an entry in
 * settings.servers. Otherwise it shows an error text and returns before any of the remember calls
 * below run.
 */
@Composable
fun SettingsScreen(
    container: AppContainer,
    settings: AppSettings,
    onBack: () -> Unit,
) {
    val session = settings.session
    val server = settings.servers.find { it.id == session?.serverId }
    // The back handler is registered before the early return, so back navigation also works on the
    // unavailable screen.
    BackHandler { onBack() }

    if (session == null || server == null) {
        TvScaffold(modifier = Modifier.fillMaxSize(), centerMaxWidth = 980.dp) {
            Text("Settings unavailable", color = MaterialTheme.colorScheme.error)
        }
        return
    }

    // The client is rebuilt whenever any input that affects the connection changes, including the
    // proxy fingerprint. The expression bypassSocks5Proxy == true folds null into false, so a null
    // flag and a false flag give the same key.
    val client = remember(
        server.id,
        server.baseUrl,
        session.accessToken,
        server.overrideIp,
        server.bypassSocks5Proxy == true,
        settings.deviceId,
        settings.maxCacheMb,
        settings.socks5ProxyFingerprint()
    ) {
        container.getEmbyOkHttp(settings, server, session, settings.maxCacheMb)
    }
    // The API instance follows the client, so a rebuilt client also yields a new EmbyApi for the
    // same server.
    val api = remember(server.id, client) {
        EmbyApi.create(container.json, server, client)
    }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // Both the State objects and their delegated values are kept. The State objects go to
    // RemoteAccessSection, while the QR dialog reads the current values.
    val remotePortal = container.remotePortalState.collectAsStateWithLifecycle()
    val remotePortalState by remotePortal
    val remoteConsole = container.remoteControlHub.state.collectAsStateWithLifecycle()
    val remoteConsoleState by remoteConsole
    // The dialog flags are MutableState holders so that section content can receive them and
    // change them.
    val showRemoteDialogState = remember { mutableStateOf(false) }
    var showRemoteDialog by showRemoteDialogState
    val showSocks5DialogState = remember { mutableStateOf(false) }
    var showSocks5Dialog by showSocks5DialogState
    val showDanmakuSourceDialogState = remember { mutableStateOf(false) }
    var showDanmakuSourceDialog by showDanmakuSourceDialogState
    // The views state resets to Loading when the server, its URL or the user changes.
    var viewsState by remember(server.id, server.baseUrl, session.userId) {
        mutableStateOf<UiState<List<BaseItemDto>>>(UiState.Loading)
    }

    // This effect re-runs whenever api or userId changes. It sets Loading first so that a re-run
    // never shows the previous list while the new request is in flight.
    LaunchedEffect(api, session.userId) {
        viewsState = UiState.Loading
        viewsState = try {
            val response = api.getViews(session.userId, fields = "ImageTags,BackdropImageTags,PrimaryImageAspectRatio,CollectionType")
            // With every view disabled on this server, the disabled set is dropped, so home keeps at
            // least one view.
            persistAllViewsDisabled(response.items, settings.carouselDisabledViewsByServer[server.id].orEmpty(), container, server)
            UiState.Success(response.items)
        } catch (error: Exception) {
            // A caught Exception also covers coroutine cancellation, so this check runs before the
            // error is mapped into UiState.Error.
            rethrowIfCancellation(error)
            UiState.Error(mapContentLoadFailureMessage(error))
        }
    }

    // The displayed cache size is clamped to 64..1024 MB. For example, a stored 2048 shows as 1024
    // and a stored 32 shows as 64. The key on maxCacheMb re-seeds the value when the persisted
    // setting changes.
    val cacheMbState = remember(settings.maxCacheMb) { mutableStateOf(settings.maxCacheMb.coerceIn(64, 1024)) }
    var cacheMb by cacheMbState
    // Every following state uses the same pattern: it is keyed on its persisted field, so a
    // completed prefs update replaces the local copy with the stored value.
    val vlcDecodeModeState = remember(settings.vlcDecodeMode) { mutableStateOf(settings.vlcDecodeMode) }
    var vlcDecodeMode by vlcDecodeModeState
    val preferredSubtitleLanguageState = remember(settings.preferredSubtitleLanguage) { mutableStateOf(settings.preferredSubtitleLanguage) }
    var preferredSubtitleLanguage by preferredSubtitleLanguageState
    val preferredAudioLanguageState = remember(settings.preferredAudioLanguage) { mutableStateOf(settings.preferredAudioLanguage) }
    var preferredAudioLanguage by preferredAudioLanguageState
    val diagnosticLoggingEnabledState = remember(settings.diagnosticLoggingEnabled) { mutableStateOf(settings.diagnosticLoggingEnabled) }
    var diagnosticLoggingEnabled by diagnosticLoggingEnabledState
    val remoteEnabledState = remember(settings.remoteControlEnabled) { mutableStateOf(settings.remoteControlEnabled) }
    var remoteEnabled by remoteEnabledState
    // The token is trimmed once here, so the dialog and the blank check in onToggleEnabled see it
    // without surrounding spaces.
    val remoteTokenState = remember(settings.remoteControlToken) { mutableStateOf(settings.remoteControlToken.trim()) }
    var remoteToken by remoteTokenState
    val socks5EnabledState = remember(settings.socks5Enabled) { mutableStateOf(settings.socks5Enabled) }
    var socks5Enabled by socks5EnabledState
    val socks5HostState = remember(settings.socks5Host) { mutableStateOf(settings.socks5Host.trim()) }
    var socks5Host by socks5HostState
    // The port is kept as text for editing and is clamped when seeded. A stored 0 becomes "1" and
    // a stored 70000 becomes "65535".
    var socks5PortText by remember(settings.socks5Port) {
        mutableStateOf(settings.socks5Port.coerceIn(1, 65535).toString())
    }
    // Null credentials are shown as empty strings. onSave copies whatever values the dialog
    // returns into the stored settings.
    val socks5UsernameState = remember(settings.socks5Username) { mutableStateOf(settings.socks5Username ?: "") }
    var socks5Username by socks5UsernameState
    val socks5PasswordState = remember(settings.socks5Password) { mutableStateOf(settings.socks5Password ?: "") }
    var socks5Password by socks5PasswordState
    val danmakuSourceState = remember(settings.danmakuSource) { mutableStateOf(settings.danmakuSource) }
    var danmakuSource by danmakuSourceState
    val danmakuDisplayState = remember(settings.danmakuDisplay) { mutableStateOf(settings.danmakuDisplay) }
    var danmakuDisplay by danmakuDisplayState
    // These option lists are built once per composition. Each list includes null alongside the
    // language tags.
    val subtitleLanguageOptions = remember { listOf(null, "zh-Hans", "zh", "en", "ja") }
    val audioLanguageOptions = remember { listOf(null, "zh", "en", "ja") }
    // A blank server name falls back to the base URL, and a blank user name falls back to a fixed
    // placeholder.
    val serverName = server.name?.takeIf { it.isNotBlank() } ?: server.baseUrl
    val userName = session.userName?.takeIf { it.isNotBlank() } ?: "未命名用户"

    LaunchedEffect(Unit) {
        delay(160)
    }

    // Leaving the screen drops the in-memory images and the remote playback state.
    DisposableEffect(Unit) { CacheClearEffect(container) }

    // The disabled views are not mirrored locally. They are read straight from the persisted
    // settings on every recomposition.
    val disabledViews = settings.carouselDisabledViewsByServer[server.id].orEmpty()

    // This function clamps the value, skips the write when nothing changed, updates the UI state,
    // then persists the value. For example, 1100 is clamped to 1024; if cacheMb is already 1024,
    // nothing is launched.
    fun updateCacheValue(newMb: Int) {
        val clamped = newMb.coerceIn(64, 1024)
        if (clamped == cacheMb) return
        cacheMb = clamped
        // This resolves to the two-argument updateCacheValue taking the container, not to this
        // local one-argument function, so there is no recursion.
        scope.launch { updateCacheValue(container, clamped) }
    }

    // The port is valid only when the trimmed text parses and lies in 1..65535. So " 1080 " gives
    // 1080, while "0" or "abc" gives null.
    val proxyPort = socks5PortText.trim().toIntOrNull()?.takeIf { it in 1..65535 }
    // Both a non-blank host and a valid port are required. A host with port 1080 is labelled
    // "host:1080"; otherwise the label shows the unconfigured text.
    val proxyConfigured = socks5Host.trim().isNotBlank() && proxyPort != null
    val proxyAddressLabel = if (proxyConfigured) {
        "${socks5Host.trim()}:$proxyPort"
    } else {
        "未配置"
    }

    TvScaffold(modifier = Modifier.fillMaxSize(), centerMaxWidth = 1140.dp) {
        val metrics = LocalTvMetrics.current
        // verticalScroll is applied before padding, so the focus-safe inset sits inside the
        // scrolled content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(vertical = metrics.focusSafeInset),
            verticalArrangement = Arrangement.spacedBy(metrics.rowGap),
            horizontalAlignment = Alignment.Start
        ) {
            TvxPageHeader(
                title = stringResource(R.string.settings_title),
                eyebrow = "$userName · $serverName"
            )

            // These labels come from the local states, so they update as soon as a row edits them,
            // before persistence completes.
            SettingsOverviewRow(
                cacheLabel = formatMb(cacheMb),
                decodeLabel = if (vlcDecodeMode == VlcDecodeMode.HARDWARE) "硬解" else "软解",
                remoteLabel = if (remoteEnabled) "已开启" else "未开启"
            )

            SettingsSectionCard(
                title = "存储与缓存",
                subtitle = "调整缓存大小",
                icon = { Icon(Icons.Outlined.Settings, contentDescription = null) }
            ) {
                // The local function reference is passed here, so every cache change from the row
                // goes through its clamping and no-op check.
                SettingsScreenKt_SettingsScreen_4_1_1(
                    updateCacheValue = ::updateCacheValue,
                    tv = metrics,
                    cacheMb = cacheMbState
                )
            }

            SettingsSectionCard(
                title = "播放与字幕",
                subtitle = "新播放生效",
                icon = { Icon(Icons.Outlined.PlayArrow, contentDescription = null) }
            ) {
                // The playback states are passed as MutableState holders so the rows can write
                // into them and persist through the shared scope and container.
                SettingsPlaybackRows(
                    vlcDecodeMode = vlcDecodeModeState,
                    scope = scope,
                    container = container,
                    preferredSubtitleLanguage = preferredSubtitleLanguageState,
                    subtitleLanguageOptions = subtitleLanguageOptions,
                    preferredAudioLanguage = preferredAudioLanguageState,
                    audioLanguageOptions = audioLanguageOptions
                )
            }

            SettingsSectionCard(
                title = "诊断与日志",
                subtitle = "播放问题排查",
                icon = { Icon(Icons.Outlined.Build, contentDescription = null) }
            ) {
                SettingsDiagnosticRow(
                    diagnosticLoggingEnabled = diagnosticLoggingEnabledState,
                    scope = scope,
                    container = container
                )
                // Shares the latest logs, packed into one zip, through the app's FileProvider.
                SettingActionRow(
                    title = "导出日志",
                    value = "分享",
                    supporting = "打包最近日志和崩溃记录",
                    onClick = LogExportAction(context),
                    updateAvailable = false
                )
            }

            SettingsSectionCard(
                title = "弹幕源",
                subtitle = "兼容自建 dandanplay 协议服务",
                icon = { Icon(Icons.Outlined.Edit, contentDescription = null) }
            ) {
                // The danmaku source section receives the dialog flag, which gates the
                // DanmakuSourceDialog drawn at the bottom of this function.
                DanmakuSourceSectionContent(
                    danmakuSourceSettings = danmakuSourceState,
                    showDanmakuDialog = showDanmakuSourceDialogState,
                    scope = scope,
                    container = container
                )
            }

            SettingsSectionCard(
                title = "弹幕显示",
                subtitle = "控制范围、密度和避让",
                icon = { Icon(Icons.Outlined.Star, contentDescription = null) }
            ) {
                DanmakuSettingsSectionContent(
                    danmakuDisplaySettings = danmakuDisplayState,
                    scope = scope,
                    container = container
                )
            }

            SettingsSectionCard(
                title = "网络代理",
                subtitle = "全局 SOCKS5 代理",
                icon = { Icon(Icons.Outlined.Lock, contentDescription = null) }
            ) {
                // Called directly: the class's invoke is composable, but it cannot stand in as
                // the content lambda value itself.
                SocksProxySectionContent(
                    proxyAddressLabel = proxyAddressLabel,
                    proxyConfigured = proxyConfigured,
                    socksProxyEnabled = socks5EnabledState,
                    scope = scope,
                    showProxyDialog = showSocks5DialogState,
                    container = container,
                    proxyPortInt = proxyPort,
                    socksProxyHost = socks5HostState,
                    socksProxyUsername = socks5UsernameState,
                    socksProxyPassword = socks5PasswordState
                )(this)
            }

            SettingsSectionCard(
                title = "手机控制台",
                subtitle = "同一局域网可用",
                icon = { Icon(Icons.Outlined.Phone, contentDescription = null) }
            ) {
                // RemoteAccessSection receives the State objects rather than their values, along
                // with the dialog flag and the token and enabled holders.
                RemoteAccessSection(
                    tv = metrics,
                    remotePortalState = remotePortal,
                    remoteEnabled = remoteEnabledState,
                    remoteToken = remoteTokenState,
                    remoteConsoleState = remoteConsole,
                    scope = scope,
                    container = container,
                    showRemoteDialog = showRemoteDialogState
                )
            }

            SettingsSectionCard(
                title = "主页媒体库",
                subtitle = "控制首页显示的媒体库",
                icon = { Icon(Icons.Outlined.Home, contentDescription = null) }
            ) {
                // This section gets the current views state and the persisted disabled set, and
                // the server to key its changes by.
                SettingsViewsContent(
                    viewsState = viewsState,
                    disabledViews = disabledViews,
                    scope = scope,
                    container = container,
                    server = server
                )
            }
        }
    }

    // The dialogs are composed after the scaffold, outside the scrolling Column, so scrolling does
    // not affect them.
    if (showRemoteDialog) {
        RemoteControlQrDialog(
            portalState = remotePortalState,
            remoteState = remoteConsoleState,
            remoteEnabled = remoteEnabled,
            remoteToken = remoteToken,
            onDismiss = { showRemoteDialog = false },
            onToggleEnabled = {
                val next = !remoteEnabled
                // Keep the current token, or generate a fresh one when none is set
                val token = remoteToken.ifBlank { UUID.randomUUID().toString().replace("-", "") }
                remoteEnabled = next
                if (next) remoteToken = token
                scope.launch {
                    // The enabled flag and the token are written together, and the token computed
                    // above is stored whether remote control is being enabled or disabled.
                    container.prefs.update { it.copy(remoteControlEnabled = next, remoteControlToken = token) }
                }
            },
            onRefreshToken = {
                val token = UUID.randomUUID().toString().replace("-", "")
                remoteEnabled = true
                remoteToken = token
                scope.launch {
                    // Refreshing always turns remote control on and stores a new token. That token
                    // is a UUID with its dashes removed, which is 32 hex characters.
                    container.prefs.update { it.copy(remoteControlEnabled = true, remoteControlToken = token) }
                }
            }
        )
    }

    // The SOCKS5 dialog is seeded from the local mirrors, including the raw port text.
    if (showSocks5Dialog) {
        Socks5ProxyDialog(
            enabled = socks5Enabled,
            host = socks5Host,
            portText = socks5PortText,
            username = socks5Username,
            password = socks5Password,
            onDismiss = { showSocks5Dialog = false },
            onSave = { host, port, username, password ->
                socks5Host = host
                socks5PortText = port.toString()
                socks5Username = username.orEmpty()
                socks5Password = password.orEmpty()
                scope.launch {
                    // Saving stores the host, port and credentials exactly as the dialog returns
                    // them. It leaves socks5Enabled unchanged.
                    container.prefs.update {
                        it.copy(
                            socks5Host = host,
                            socks5Port = port,
                            socks5Username = username,
                            socks5Password = password
                        )
                    }
                }
                showSocks5Dialog = false
            },
            onDisableAndClear = {
                socks5Enabled = false
                socks5Host = ""
                socks5PortText = "1080"
                socks5Username = ""
                socks5Password = ""
                scope.launch {
                    // Clearing turns the proxy off and restores port 1080 with null credentials.
                    // The local mirrors use empty strings and "1080" to match.
                    container.prefs.update {
                        it.copy(
                            socks5Enabled = false,
                            socks5Host = "",
                            socks5Port = 1080,
                            socks5Username = null,
                            socks5Password = null
                        )
                    }
                }
                showSocks5Dialog = false
            }
        )
    }

    // Both dialog actions go through updateDanmakuSource. Disabling keeps the other source fields
    // via copy and clears only enabled and interfaceUrl.
    if (showDanmakuSourceDialog) {
        DanmakuSourceDialog(
            settings = danmakuSource,
            onDismiss = { showDanmakuSourceDialog = false },
            onSave = {
                updateDanmakuSource(scope, danmakuSourceState, container, it)
                showDanmakuSourceDialog = false
            },
            onDisableAndClear = {
                updateDanmakuSource(scope, danmakuSourceState, container, danmakuSource.copy(enabled = false, interfaceUrl = ""))
                showDanmakuSourceDialog = false
            }
        )
    }
}

// Updates the local state right away and persists the new source settings.
internal fun updateDanmakuSource(
    scope: CoroutineScope,
    danmakuSourceSettings: MutableState<DanmakuSourceSettings>,
    container: AppContainer,
    next: DanmakuSourceSettings,
) {
    // The state is set synchronously so the UI reflects the change at once. The persisted write
    // runs later on the scope, and the settings it produces re-seed the keyed state in
    // SettingsScreen.
    danmakuSourceSettings.value = next
    scope.launch {
        container.prefs.update(DanmakuSourceUpdate(next))
    }
}

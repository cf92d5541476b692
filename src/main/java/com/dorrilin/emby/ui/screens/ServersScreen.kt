/*
 * Shows the stored servers (or an empty state with an add action) inside a TV scaffold, under a
 * header that counts servers per section and acts on one previewed server. Focus reports from
 * ServerBrowserPane go into focusedServerId. An effect copies that id into previewServerId after
 * the profile's selection delay, and the preview drives the top bar's name, edit and delete
 * actions and the pane's selected row. Deleting sets pendingDeleteServer, which opens a
 * confirmation dialog that calls onDeleteServer only on confirm.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.ServerIconCatalog
import com.dorrilin.emby.data.ServerIconCatalogRepository
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.globalSocks5ProxyOrNull
import com.dorrilin.emby.data.socks5ProxyFingerprint
import com.dorrilin.emby.diag.LogExporter
import com.dorrilin.emby.ui.tv.LocalTvUiProfile
import com.dorrilin.emby.ui.tv.TvScaffold
import kotlinx.coroutines.delay

@Composable
fun ServersScreen(
    settings: AppSettings,
    onAddServer: () -> Unit,
    onEditServer: (String) -> Unit,
    onSelectServer: (String) -> Unit,
    onDeleteServer: (String) -> Unit,
) {
    val context = LocalContext.current
    val profile = LocalTvUiProfile.current
    val addServerFocusRequester = remember { FocusRequester() }
    val selectedServerFocusRequester = remember { FocusRequester() }
    // Once true, the initial focus request is never repeated, even when the server count later
    // changes and the effect below restarts.
    val didRequestInitialFocus = remember { mutableStateOf(false) }
    // While non-null, the delete dialog is shown for this server; clearing it closes the dialog.
    val pendingDeleteServer = remember { mutableStateOf<StoredServer?>(null) }
    // Follows focus at once, while previewServerId trails it by the hero delay.
    val focusedServerId = remember { mutableStateOf<String?>(null) }
    val previewServerId = remember { mutableStateOf<String?>(null) }
            // The fingerprint is the key for the proxy, the image loader and the catalog, so these
            // are rebuilt only when it changes, not on every settings update.
            val socks5Fp = settings.socks5ProxyFingerprint()
            val socks5 = remember(socks5Fp) {
                settings.globalSocks5ProxyOrNull()
            }
            val serverImageLoader = remember(context, socks5Fp) {
                ImageLoader.Builder(context)
                    .okHttpClient(ServerIconCatalogRepository.httpClientForImages(socks5))
                    .build()
            }
            // Loading restarts when the catalog URL or proxy fingerprint changes, and the screen
            // sees ServerIconCatalog.Empty until the load finishes.
            val serverIconCatalog = produceState(
                initialValue = ServerIconCatalog.Empty,
                settings.serverIconCatalogUrl,
                socks5Fp,
            ) {
                value = ServerIconCatalogRepository.loadCatalog(
                    settings.serverIconCatalogUrl,
                    socks5,
                )
            }.value
    val activeServerId = settings.session?.serverId
    val activeServer = settings.servers.firstOrNull { it.id == activeServerId }
    // Sections are rebuilt only when the server list, the per-server sessions or the active server
    // id changes.
    val sections = remember(settings.servers, settings.sessionsByServer, settings.session?.serverId) {
        buildServerSections(settings, activeServerId)
    }
    // This is the first server of the first section, used as the focus and preview fallback when
    // no session is active.
    val firstSelectableServerId = sections.firstOrNull()?.servers?.firstOrNull()?.id
    val activeServers = sections.firstOrNull { it.kind == ServerSectionKind.ACTIVE }?.servers.orEmpty()
    val readyServers = sections.firstOrNull { it.kind == ServerSectionKind.DIRECT }?.servers.orEmpty()
    val reloginServers = sections.firstOrNull { it.kind == ServerSectionKind.LOGIN }?.servers.orEmpty()

    // Resets focus and preview only when their ids no longer exist in the server list, for example
    // after a deletion, so valid choices survive list changes.
    LaunchedEffect(settings.servers, activeServerId, firstSelectableServerId) {
        val initialServerId = activeServerId ?: firstSelectableServerId
        if (settings.servers.none { it.id == focusedServerId.value }) {
            focusedServerId.value = initialServerId
        }
        if (settings.servers.none { it.id == previewServerId.value }) {
            previewServerId.value = initialServerId
        }
    }

    // Each focus change cancels the pending run, so only a focus held for the full delay updates
    // the preview. With a 300 ms delay, moving A→B→C at 200 ms steps previews only C, 300 ms after
    // reaching it.
    LaunchedEffect(focusedServerId.value, settings.servers, activeServerId, firstSelectableServerId, profile.heroNavSelectionDelayMs) {
        val targetServerId = focusedServerId.value
            ?.takeIf { serverId -> settings.servers.any { it.id == serverId } }
            ?: (activeServerId ?: firstSelectableServerId)
        if (targetServerId == previewServerId.value) return@LaunchedEffect
        // A negative configured delay is treated as zero, so the preview updates immediately.
        val delayMs = profile.heroNavSelectionDelayMs.coerceAtLeast(0L)
        if (delayMs > 0) {
            delay(delayMs)
        }
        previewServerId.value = targetServerId
    }

    LaunchedEffect(settings.servers.size) {
        if (didRequestInitialFocus.value) return@LaunchedEffect
        // runCatching absorbs the exception requestFocus raises if the requester is not yet
        // attached. The flag is still set afterwards, so a failed attempt is not retried.
        delay(140)
        runCatching {
            if (settings.servers.isEmpty()) addServerFocusRequester.requestFocus() else selectedServerFocusRequester.requestFocus()
        }
        didRequestInitialFocus.value = true
    }

    // Falls back from the previewed id to the active server and then to the first stored server,
    // so a non-empty list always has a preview.
    val previewServer = settings.servers.firstOrNull { it.id == previewServerId.value }
        ?: activeServer
        ?: settings.servers.firstOrNull()

    val headerSubtitle =
        if (settings.servers.isEmpty()) {
            "添加服务器后即可在电视上直接选择并进入媒体库"
        } else {
            // Sections with no servers are left out. Five servers with 1 active, 3 direct and 1
            // needing login give four parts joined by " · ".
            buildList {
                add("${settings.servers.size} 台服务器")
                if (activeServers.isNotEmpty()) add("${activeServers.size} 台当前使用")
                if (readyServers.isNotEmpty()) add("${readyServers.size} 台可直接进入")
                if (reloginServers.isNotEmpty()) add("${reloginServers.size} 台需重新登录")
            }.joinToString(" · ")
        }

    TvScaffold(modifier = Modifier.fillMaxSize(), 844.dp) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            if (settings.servers.isEmpty()) {
            ServersTopBar(
                supportingText = headerSubtitle,
                onExportLogs = { LogExporter.exportLatest(context) },
                onAddServer = onAddServer,
            )
            EmptyServerState(
                onAddServer = onAddServer,
                modifier = Modifier.focusRequester(addServerFocusRequester),
            )
        } else {
            ServersTopBar(
                supportingText = headerSubtitle,
                previewServerName = previewServer?.let { serverDisplayName(it) ?: "" },
                onExportLogs = { LogExporter.exportLatest(context) },
                onEditPreviewServer = remember(previewServer, onEditServer) {
                    { previewServer?.let { onEditServer(it.id) } }
                },
                onDeletePreviewServer = remember(previewServer) {
                    { previewServer?.let { pendingDeleteServer.value = it } }
                },
                onAddServer = onAddServer,
            )
            ServerBrowserPane(
                sections = sections,
                settings = settings,
                selectedServerId = previewServer?.id,
                serverIconCatalog = serverIconCatalog,
                serverImageLoader = serverImageLoader,
                initialFocusedServerId = firstSelectableServerId,
                initialFocusedServerRequester = selectedServerFocusRequester,
                onServerFocused = remember { { serverId: String -> focusedServerId.value = serverId } },
                onSelectServer = onSelectServer,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        }
        }
    }

    val targetDeleteServer = pendingDeleteServer.value
    if (targetDeleteServer != null) {
        val onDismissDeleteDialog = remember {
            {
                pendingDeleteServer.value = null
            }
        }
        // Deletes by id and then clears the pending state to close the dialog, while dismissing
        // only clears it.
        val onConfirmDelete = remember(onDeleteServer, targetDeleteServer) {
            {
                onDeleteServer(targetDeleteServer.id)
                pendingDeleteServer.value = null
            }
        }
        DeleteServerDialog(
            server = targetDeleteServer,
            onDismiss = onDismissDeleteDialog,
            onConfirmDelete = onConfirmDelete,
        )
    }
}

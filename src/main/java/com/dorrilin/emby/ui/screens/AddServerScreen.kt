/*
 * Shows the screen for adding a new media server or editing an existing one, with a form on one
 * side and a LAN QR panel that lets a phone fill in the same form. The editable fields live in
 * separate state holders seeded from the stored server. The on-screen buttons and the phone portal
 * both act on those holders. The portal reaches the newest closures through rememberUpdatedState
 * holders, so it can outlive recompositions, and it is rebuilt whenever the LAN IP, the edited
 * server or the QR refresh counter changes. The Save and Check paths both normalize the address,
 * validate it, and then call saveLanServer or probeLanServer, storing the outcome in opMessage and
 * testState for the status line.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.LanServerDraft
import com.dorrilin.emby.data.LanServerInputPortal
import com.dorrilin.emby.data.ParsedServerAddressInput
import com.dorrilin.emby.data.ServerConfigTransfer
import com.dorrilin.emby.data.globalSocks5ProxyOrNull
import com.dorrilin.emby.data.defaultPortForServerAddress
import com.dorrilin.emby.data.parseServerAddressInput
import com.dorrilin.emby.ui.UiState
import com.dorrilin.emby.ui.clearActiveSession
import com.dorrilin.emby.ui.tv.TvScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddServerScreen(container: AppContainer, serverId: String?, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val firstFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    val settingsStateFlow =
        container.prefs.settingsFlow.collectAsStateWithLifecycle(
            AppSettings(""),
        )
    val settings by settingsStateFlow
    // Edit mode depends only on serverId being non-blank, not on whether a matching server was
    // found.
    val isEdit = !serverId.isNullOrBlank()
    val server = settings.servers.firstOrNull { it.id == serverId }

    // Null for a new server, so each field below falls back to its literal default ("http",
    // "/emby", empty strings, false).
    val seedDraft =
        remember(server?.id, settings.serverIconCatalogUrl) {
            server?.let { ServerConfigTransfer.parseDraftFromServer(it, settings.serverIconCatalogUrl) }
        }

    // Every field holder is keyed on server?.id. When the server first resolves from settings, or
    // the id changes, the holder is recreated from the new seed and any typed edits are discarded.
    val displayNameState = remember(server?.id) { mutableStateOf(seedDraft?.displayName ?: "") }
    var displayName by displayNameState
    val schemeState = remember(server?.id) { mutableStateOf(seedDraft?.scheme ?: "http") }
    var scheme by schemeState
    val hostState = remember(server?.id) { mutableStateOf(seedDraft?.host ?: "") }
    var host by hostState
    // With a seed, the stored port is shown as text. Without one, the default comes from
    // defaultPortForServerAddress with an empty host and the "http" scheme.
    val portState = remember(server?.id) {
        mutableStateOf(
            if (seedDraft != null) {
                seedDraft.port.toString()
            } else {
                defaultPortForServerAddress(seedDraft?.host ?: "", seedDraft?.scheme ?: "http")
            },
        )
    }
    var port by portState
    val pathState = remember(server?.id) { mutableStateOf(seedDraft?.path ?: "/emby") }
    var path by pathState
    val overrideIpState = remember(server?.id) { mutableStateOf(seedDraft?.overrideIp ?: "") }
    var overrideIp by overrideIpState
    // Also keyed on the settings catalog URL, so changing that setting resets this field even
    // while the user is editing the same server.
    val iconCatalogUrlState = remember(server?.id, settings.serverIconCatalogUrl) {
        mutableStateOf(seedDraft?.iconCatalogUrl ?: settings.serverIconCatalogUrl.orEmpty())
    }
    var iconCatalogUrl by iconCatalogUrlState
    val iconKeyState = remember(server?.id) { mutableStateOf(seedDraft?.iconKey ?: "") }
    var iconKey by iconKeyState
    val bypassProxyState = remember(server?.id) { mutableStateOf(seedDraft?.bypassProxy ?: false) }
    var bypassProxy by bypassProxyState
    // The username is prefilled only when the active session belongs to this server; otherwise it
    // starts empty.
    val usernameState = remember(server?.id) {
        mutableStateOf(if (server != null && settings.session?.serverId == server.id) settings.session?.userName ?: "" else "")
    }
    var username by usernameState
    // The password is never seeded from storage and always starts empty.
    val passwordState = remember(server?.id) { mutableStateOf("") }
    var password by passwordState
    // opMessage and testState have no key, so the last result message survives a change of server
    // id.
    val opMessageState = remember { mutableStateOf("") }
    var opMessage by opMessageState
    var testState by remember { mutableStateOf<UiState<String>>(UiState.Success("")) }
    // Incrementing this counter is the only input that forces a new portal, and so a new QR URL,
    // while the IP and server stay the same.
    var qrRefreshEpoch by remember(server?.id) { mutableStateOf(0) }
    val activeInputFieldIdState = remember(server?.id) { mutableStateOf<String?>(null) }
    // The first detection runs synchronously during the first composition. Later detections run on
    // the IO loop below.
    var localIp by remember { mutableStateOf(LanServerInputPortal.detectLanIpv4()) }
    // The portal outlives recompositions, so it calls through this holder to reach the newest
    // lambda. The state holders are read and written at call time.
    // Launching on the composition scope applies the phone's draft on the UI side.
    val latestLanDraftApply = rememberUpdatedState<(LanServerDraft) -> Unit> { draft ->
        scope.launch {
            // Each field holder is passed in whole so applyLanDraft can write the phone's values
            // into the same holders the form reads.
            applyLanDraft(
                draft = draft,
                displayName = displayNameState,
                scheme = schemeState,
                host = hostState,
                port = portState,
                path = pathState,
                overrideIp = overrideIpState,
                iconCatalogUrl = iconCatalogUrlState,
                iconKey = iconKeyState,
                bypassProxy = bypassProxyState,
                username = usernameState,
                password = passwordState,
                opMessage = opMessageState,
            )
        }
    }

    // Focus is requested after a short delay. runCatching swallows the failure that requestFocus
    // throws if the requester is not yet attached to a focusable node.
    LaunchedEffect(Unit) {
        delay(180)
        runCatching { firstFocus.requestFocus() }
    }

    // Re-detect the LAN IPv4 address every 3 seconds while the screen is shown.
    LaunchedEffect(Unit) {
        // A change in the detected address rebuilds lanPortal through its remember key. Assigning
        // only on change avoids a write when nothing differs.
        while (isActive) {
            val detected = withContext(Dispatchers.IO) { LanServerInputPortal.detectLanIpv4() }
            if (detected != localIp) {
                localIp = detected
            }
            delay(3_000)
        }
    }

    // Rebuilt from the current field values on every recomposition. The portal reads .value
    // through seedDraftProvider, so the phone is seeded with what is on screen at that moment.
    val lanSeedDraftState = rememberUpdatedState(
        buildLanSeedDraft(
            displayName,
            scheme,
            host,
            port,
            path,
            overrideIp,
            iconCatalogUrl,
            iconKey,
            bypassProxy,
            username,
            password,
        ),
    )

    // Read lazily by the portal's globalProxyProvider, so a settings change reaches a portal that
    // is already running.
    val latestGlobalProxy by rememberUpdatedState(settings.globalSocks5ProxyOrNull())

    // The portal expects a result returned directly, so this action validates the phone's draft
    // and then blocks its calling thread with runBlocking until the probe finishes.
    val latestLanTestActionState = rememberUpdatedState<(LanServerDraft) -> LanServerInputPortal.DraftActionResult> { draft ->
        val input =
            validateCurrentInput(
                scheme = draft.scheme,
                host = draft.host,
                port = draft.port.toString(),
                path = draft.path,
                overrideIp = draft.overrideIp.orEmpty(),
            )
                ?: return@rememberUpdatedState LanServerInputPortal.DraftActionResult(false, "地址或 IP 无效")
        val probeOutcome =
            runBlocking {
                // getOrThrow turns a failed Result into an exception, and runCatching captures it.
                // Both probe failures and thrown errors therefore end up in probeOutcome.
                runCatching { probeLanServer(container, input, draft, settingsStateFlow).getOrThrow() }
            }
        val result = probeOutcome.getOrNull()
        // Only an explicit reachable == true counts as success. For a failure, the message is the
        // probe's own message, then the mapped exception text, then a generic fallback, in that
        // order.
        return@rememberUpdatedState if (result?.reachable == true) {
            LanServerInputPortal.DraftActionResult(true, result.message ?: "连接成功")
        } else {
            LanServerInputPortal.DraftActionResult(
                false,
                result?.message ?: probeOutcome.exceptionOrNull()?.let { mapProbeFailureMessage(it) } ?: "连接失败",
            )
        }
    }

    // Same shape as the test action, but it saves the draft against the currently edited server
    // (null for a new one). Like the test action, it blocks the caller until saveLanServer
    // returns.
    val latestLanSaveActionState = rememberUpdatedState<(LanServerDraft) -> LanServerInputPortal.DraftActionResult> { draft ->
        val input =
            validateCurrentInput(
                scheme = draft.scheme,
                host = draft.host,
                port = draft.port.toString(),
                path = draft.path,
                overrideIp = draft.overrideIp.orEmpty(),
            )
                ?: return@rememberUpdatedState LanServerInputPortal.DraftActionResult(false, "地址或 IP 无效")
        // The result stays a failure unless saveLanServer reports otherwise. That covers
        // saveLanServer throwing before it reports anything.
        var saveState: UiState<String> = UiState.Error("保存失败")
        runBlocking {
            runCatching {
                // A null return leaves saveState at its initial error, as does an exception
                // swallowed by runCatching.
                saveLanServer(container, server, input, draft, settingsStateFlow)?.let { state ->
                    saveState = state
                }
            }
        }
        // Blank messages are replaced with fixed defaults. A Loading state is never expected as a
        // final answer, so it is reported as a failure.
        return@rememberUpdatedState when (val state = saveState) {
            is UiState.Success -> LanServerInputPortal.DraftActionResult(true, state.value.ifBlank { "已保存" })
            is UiState.Error -> LanServerInputPortal.DraftActionResult(false, state.message.ifBlank { "保存失败" })
            UiState.Loading -> LanServerInputPortal.DraftActionResult(false, "保存失败")
        }
    }

    // The portal is rebuilt when the LAN IP, the edited server or the QR refresh counter changes.
    val lanPortal =
        remember(localIp, server?.id, qrRefreshEpoch) {
            // No portal exists while no LAN IPv4 address is detected. Every callback goes through
            // a holder's .value, so a recomposition never has to rebuild the portal.
            localIp?.let { ip ->
                LanServerInputPortal(
                    json = container.json,
                    localIp = ip,
                    seedDraftProvider = { lanSeedDraftState.value },
                    globalProxyProvider = { latestGlobalProxy },
                    onDraftTest = { draft -> latestLanTestActionState.value(draft) },
                    onDraftSave = { draft -> latestLanSaveActionState.value(draft) },
                    onDraftReceived = { draft -> latestLanDraftApply.value(draft) },
                )
            }
        }

    // Keyed on the portal instance. When remember produces a new portal, the old one is closed,
    // and the current one is closed when the screen leaves composition.
    DisposableEffect(lanPortal) {
        onDispose {
            lanPortal?.close()
        }
    }

    // The portal status flow starts with a waiting message. When there is no portal at all, a
    // no-LAN-IP message is shown instead.
    val lanPortalStatus =
        lanPortal?.status?.collectAsStateWithLifecycle(initialValue = "等待手机连接")?.value
            ?: "未检测到局域网 IP"
    val lanQrUrl = lanPortal?.landingUrl

    // The parsed scheme, host, port and path are written back into the fields before being
    // returned, so the user sees the normalized address that is about to be used. For example, a
    // scheme typed inside the host box ends up in the scheme field.
    val normalizeHostInput: () -> ParsedServerAddressInput = {
        val normalized =
            parseServerAddressInput(
                host,
                scheme,
                port,
                path,
            )
        scheme = normalized.scheme
        host = normalized.host
        port = normalized.port
        path = normalized.path
        normalized
    }

    // The same field holders are shared with the form, so typing and portal updates edit one set
    // of values. operationInFlight is true only while testState is Loading.
    val serverForm = ServerFormContent(
        displayNameState, schemeState, hostState, portState, pathState, overrideIpState, iconCatalogUrlState,
        iconKeyState, bypassProxyState, usernameState, passwordState, activeInputFieldIdState, firstFocus,
        operationInFlight = testState is UiState.Loading,
    )

    TvScaffold(Modifier.fillMaxSize(), 1280.dp) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Widths of 880 dp and up use two columns. Below 630 dp the help panel and status line
            // are left out; in the wide layout a 2 dp spacer replaces them.
            val wideLayout = maxWidth >= 880.dp
            val compactLayout = maxWidth < 630.dp
            val fieldSpacing = if (wideLayout) 14.dp else 12.dp

            @Composable
            fun actionsRow(modifier: Modifier = Modifier) {
                FlowRow(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    ActionButton(
                        text = if (isEdit) "保存修改" else "连接并保存",
                        icon = if (isEdit) Icons.Rounded.Save else Icons.Rounded.Cloud,
                        onClick = {
                            scope.launch {
                                // Normalization runs first, so the draft and the validation both
                                // use the normalized values, and the fields show them too.
                                val input = normalizeHostInput()
                                val profileDraft =
                                    com.dorrilin.emby.data.LanServerDraft(
                                        displayName = displayName.cleanOrNull(),
                                        scheme = input.scheme,
                                        host = input.host,
                                        port = input.port.toInt(),
                                        path = input.path,
                                        overrideIp = overrideIp.cleanOrNull(),
                                        iconCatalogUrl = iconCatalogUrl.cleanOrNull(),
                                        iconKey = iconKey.cleanOrNull(),
                                        bypassProxy = bypassProxy,
                                        username = username.cleanOrNull(),
                                        password = password.cleanOrNull(),
                                    )
                                // Loading is set before validation and saving, so
                                // operationInFlight is passed as true for the whole operation.
                                testState = UiState.Loading
                                runCatching {
                                    // A validation failure or a saveLanServer Error is thrown with
                                    // error(), so the single onFailure branch below handles every
                                    // failure path.
                                    val validated = validateCurrentInput(input.scheme, input.host, input.port, input.path, overrideIp)
                                        ?: error("地址或 IP 无效")
                                    // The existing server is passed only in edit mode. Otherwise
                                    // null is passed, even if a server happened to match serverId.
                                    val message = when (val state = saveLanServer(container, server?.takeIf { isEdit }, validated, profileDraft, settingsStateFlow)) {
                                        is UiState.Success -> state.value
                                        is UiState.Error -> error(state.message)
                                        else -> error("保存失败")
                                    }
                                    message to null
                                }
                                    .onSuccess { (message, _) ->
                                        opMessage = message
                                        testState = UiState.Success(message)
                                        // The screen closes only after a successful save. On
                                        // failure it stays open with the error in the status line.
                                        onDone()
                                    }.onFailure {
                                        opMessage = it.message ?: "连接失败"
                                        testState = UiState.Error(it.message ?: "连接失败")
                                    }
                            }
                        },
                    )
                    ActionButton(
                        text = "检测",
                        icon = Icons.Rounded.NetworkCheck,
                        onClick = {
                            scope.launch {
                                // Normalizes and builds the draft exactly as Save does, but only
                                // probes the server and never leaves the screen.
                                val input = normalizeHostInput()
                                val profileDraft =
                                    com.dorrilin.emby.data.LanServerDraft(
                                        displayName = displayName.cleanOrNull(),
                                        scheme = input.scheme,
                                        host = input.host,
                                        port = input.port.toInt(),
                                        path = input.path,
                                        overrideIp = overrideIp.cleanOrNull(),
                                        iconCatalogUrl = iconCatalogUrl.cleanOrNull(),
                                        iconKey = iconKey.cleanOrNull(),
                                        bypassProxy = bypassProxy,
                                        username = username.cleanOrNull(),
                                        password = password.cleanOrNull(),
                                    )
                                testState = UiState.Loading
                                runCatching {
                                    val validated = validateCurrentInput(input.scheme, input.host, input.port, input.path, overrideIp)
                                        ?: error("地址或 IP 无效")
                                    probeLanServer(container, validated, profileDraft, settingsStateFlow).getOrThrow()
                                }
                                    .onSuccess {
                                        // testState holds a short verdict, while opMessage prefers
                                        // the probe's own non-blank message and falls back to the
                                        // same verdict.
                                        testState = if (it.reachable) UiState.Success("连通成功") else UiState.Error("连不上")
                                        opMessage = it.message?.takeIf { message -> message.isNotBlank() } ?: if (it.reachable) "连通成功" else "连不上"
                                    }.onFailure {
                                        testState = UiState.Error("检测失败")
                                        // An exception from validation, or a failed probe Result,
                                        // is shown as a check failure with the text from
                                        // mapProbeFailureMessage.
                                        opMessage = "检测失败：${mapProbeFailureMessage(it)}"
                                    }
                            }
                        },
                    )
                    // Only in edit mode. It clears the stored active session through prefs.update
                    // and leaves the screen; the server entry itself is kept.
                    if (isEdit) {
                        ActionButton(
                            text = "清除登录",
                            icon = Icons.Rounded.Delete,
                            onClick = {
                                scope.launch {
                                    container.prefs.update(::clearActiveSession)
                                    onDone()
                                }
                            },
                        )
                    }
                    // Leaves without saving. Edits exist only in this screen's state, so they are
                    // dropped.
                    ActionButton(
                        text = "返回",
                        icon = Icons.AutoMirrored.Rounded.ArrowBack,
                        onClick = onDone,
                    )
                }
            }

            Column(modifier = Modifier.fillMaxSize()) {
                TopBar(
                    title = if (isEdit) "编辑服务器" else "添加服务器",
                    subtitle = if (isEdit) "服务器资料、连接信息和登录状态。" else "填写服务器后连接并登录。",
                    onBack = onDone,
                )
                Row(
                    modifier = Modifier.fillMaxSize().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    GlassPanel(modifier = Modifier.fillMaxSize()) {
                        // The wide layout puts the form and actions in a 60% column and the QR and
                        // help panels in a 40% column.
                        if (wideLayout) {
                            Row(
                                modifier = Modifier.fillMaxSize().padding(24.dp),
                                horizontalArrangement = Arrangement.spacedBy(18.dp),
                            ) {
                                // The form takes weight without filling, so it scrolls on its own
                                // when it is too tall, and the empty weighted Box pushes the
                                // actions row to the bottom of the column.
                                androidx.compose.foundation.layout.FlowColumn(
                                    verticalArrangement = Arrangement.spacedBy(fieldSpacing),
                                    modifier = Modifier.weight(0.6f).fillMaxHeight(),
                                ) {
                                    serverForm(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()))
                                    Box(modifier = Modifier.weight(1f))
                                    actionsRow()
                                }
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                                    modifier = Modifier.weight(0.4f).fillMaxHeight(),
                                ) {
                                    Box(
                                        modifier =
                                            Modifier
                                                .fillMaxWidth(),
                                    ) {
                                        // The refresh button bumps qrRefreshEpoch, which closes
                                        // the current portal and creates a new one with a new
                                        // landing URL.
                                        LanServerInputQrPanel(
                                            statusText = lanPortalStatus,
                                            landingUrl = lanQrUrl,
                                            onRefresh = { qrRefreshEpoch++ },
                                            modifier = Modifier.fillMaxSize(),
                                        )
                                    }
                                    if (compactLayout) {
                                        Spacer(modifier = Modifier.height(2.dp))
                                    } else {
                                        StatePanel(
                                            title = if (isEdit) "说明" else "添加说明",
                                            subtitle = if (isEdit) "保存地址、头像、登录与代理设置。" else "不确定时先点检测。",
                                            accent = if (isEdit) Accent else Green2,
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                        // A non-blank opMessage wins. Otherwise testState.uiText
                                        // is used, with a mode-specific hint as the fallback text.
                                        StatusLine(opMessage.ifBlank { testState.uiText(if (isEdit) "这里可以直接修改当前服务器资料。" else "尚未操作") })
                                    }
                                }
                            }
                        } else {
                            // The narrow layout is one scrolling column: the form, then the QR
                            // panel, the optional help and status panel, and the actions row last.
                            Column(
                                modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(16.dp),
                            ) {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(fieldSpacing),
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    serverForm()
                                }
                                LanServerInputQrPanel(
                                    statusText = lanPortalStatus,
                                    landingUrl = lanQrUrl,
                                    onRefresh = { qrRefreshEpoch++ },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                // As in the wide layout, compact widths leave out the help panel
                                // and status line, so result messages are not shown there.
                                if (!compactLayout) {
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(12.dp),
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        StatePanel(
                                            title = if (isEdit) "说明" else "添加说明",
                                            subtitle = if (isEdit) "保存地址、头像、登录与代理设置。" else "不确定时先点检测。",
                                            accent = if (isEdit) Accent else Green2,
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                        StatusLine(opMessage.ifBlank { testState.uiText(if (isEdit) "这里可以直接修改当前服务器资料。" else "尚未操作") })
                                    }
                                }
                                Spacer(modifier = Modifier.height(4.dp))
                                actionsRow(modifier = Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
            }
        }
    }
}

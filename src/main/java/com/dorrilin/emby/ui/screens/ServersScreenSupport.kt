/*
 * Turns saved servers and sessions into the grouping and text a server list screen shows.
 * serverAccessState picks one of three states, and the badge, action, headline and description
 * helpers each map that state to fixed text. buildServerSections splits settings.servers into
 * groups using the same precedence, finds sessions through sessionForServer and sorts by
 * serverDisplayName.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession

import java.util.Locale

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The active flag is checked before the session, so an active server that also has a session still
 * reports ACTIVE.
 */
fun serverAccessState(
    isActive: Boolean,
    session: com.dorrilin.emby.data.StoredSession?,
): ServerAccessState = when {
    isActive -> ServerAccessState.ACTIVE
    session != null -> ServerAccessState.DIRECT
    else -> ServerAccessState.LOGIN
}

fun serverBadgeText(state: ServerAccessState): String = when (state) {
    ServerAccessState.ACTIVE -> "当前"
    ServerAccessState.DIRECT -> "已登录"
    ServerAccessState.LOGIN -> "需登录"
}

fun serverPrimaryActionText(state: ServerAccessState): String = when (state) {
    ServerAccessState.ACTIVE -> "继续进入"
    ServerAccessState.DIRECT -> "切换并进入"
    ServerAccessState.LOGIN -> "登录并进入"
}

fun serverStatusHeadline(state: ServerAccessState): String = when (state) {
    ServerAccessState.ACTIVE -> "当前正在使用这台服务器"
    ServerAccessState.DIRECT -> "已保存登录信息，可直接切换"
    ServerAccessState.LOGIN -> "需要重新登录后才能进入"
}

fun serverStatusDescription(state: ServerAccessState): String = when (state) {
    ServerAccessState.ACTIVE -> "当前会话仍然有效，按确认键可以直接继续浏览。"
    ServerAccessState.DIRECT -> "登录信息已保存，切换后会直接进入媒体首页。"
    ServerAccessState.LOGIN -> "没有可用会话，切换后会先进入登录流程。"
}

/**
 * A null user name and a whitespace-only one both give the fallback label.
 */
fun serverUserLine(session: com.dorrilin.emby.data.StoredSession?): String =
    session?.userName?.trim()?.takeIf(String::isNotBlank) ?: "未登录"

fun serverDisplayName(server: StoredServer?): String? {
    if (server == null) return null
    val url = server.baseUrl.toHttpUrlOrNull()
    val host = url?.host?.takeIf(String::isNotBlank)
    val port = url?.port
    return server.name?.trim()?.takeIf(String::isNotBlank) ?: run {
        if (host != null && port != null) "$host:$port" else server.baseUrl
    }
}

/**
 * Uses the same host:port rule as serverDisplayName, but takes a host and port the caller has
 * already parsed.
 */
fun serverHostLine(baseUrl: String, host: String?, port: Int?): String =
    if (!host.isNullOrBlank() && port != null) "$host:$port" else baseUrl

fun buildServerSections(
    settings: AppSettings,
    activeServerId: String?,
): List<ServerListSection> {
    // A null activeServerId matches no server, so this section is left out; sortedBy is stable, so
    // names that are equal once lowercased keep their settings order.
    val activeServers = settings.servers.filter { it.id == activeServerId }
        .sortedBy { serverDisplayName(it).orEmpty().lowercase(Locale.ROOT) }
    // Each server lands in exactly one of the three groups, and matching the active id takes
    // precedence over having a session.
    val directServers = settings.servers.filter {
        it.id != activeServerId && sessionForServer(settings, it.id) != null
    }.sortedBy { serverDisplayName(it).orEmpty().lowercase(Locale.ROOT) }
    val loginServers = settings.servers.filter {
        it.id != activeServerId && sessionForServer(settings, it.id) == null
    }.sortedBy { serverDisplayName(it).orEmpty().lowercase(Locale.ROOT) }

    // Empty groups are skipped, and the sections that are present always come in ACTIVE, DIRECT,
    // LOGIN order.
    return buildList {
        if (activeServers.isNotEmpty()) {
            add(
                ServerListSection(
                    kind = ServerSectionKind.ACTIVE,
                    title = "当前正在使用",
                    summary = "当前服务器。",
                    servers = activeServers,
                )
            )
        }
        if (directServers.isNotEmpty()) {
            add(
                ServerListSection(
                    kind = ServerSectionKind.DIRECT,
                    title = "可直接进入",
                    summary = "已保存登录信息。",
                    servers = directServers,
                )
            )
        }
        if (loginServers.isNotEmpty()) {
            add(
                ServerListSection(
                    kind = ServerSectionKind.LOGIN,
                    title = "需要重新登录",
                    summary = "无可用会话。",
                    servers = loginServers,
                )
            )
        }
    }
}

// Falls back to the current session when it belongs to the given server.
fun sessionForServer(settings: AppSettings, serverId: String): StoredSession? =
    settings.sessionsByServer[serverId]
        ?: settings.session?.takeIf { it.serverId == serverId }

/*
 * Builds the parts of the servers screen: the header with its actions, the empty state, the
 * sectioned list of server cards, the delete confirmation and a plain message page.
 * ServerBrowserPane works out each card's access badge, icon and host/user line from AppSettings,
 * the icon catalog and the shared helper functions. It reports focus and clicks upward as server
 * ids. None of these functions holds state of its own; every change, such as adding, editing or
 * deleting a server, goes out through a callback.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.ServerIconCatalog
import com.dorrilin.emby.data.ServerIconCatalogRepository
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.ui.components.FocusCard
import com.dorrilin.emby.ui.components.TvxHeaderAction
import com.dorrilin.emby.ui.components.TvxPageHeader
import com.dorrilin.emby.ui.components.TvxPanel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The actions appear in this order: add, edit, delete, export logs. Edit and delete appear only
 * when their callbacks are non-null. previewServerName goes in the header's eyebrow slot.
 */
@Composable
internal fun ServersTopBar(
    supportingText: String,
    onExportLogs: () -> Unit,
    onAddServer: () -> Unit,
    previewServerName: String? = null,
    onEditPreviewServer: (() -> Unit)? = null,
    onDeletePreviewServer: (() -> Unit)? = null,
) {
    TvxPageHeader(title = "服务器", subtitle = supportingText, eyebrow = previewServerName) {
        TvxHeaderAction(onClick = onAddServer) { Text("添加服务器") }
        if (onEditPreviewServer != null) TvxHeaderAction(onClick = onEditPreviewServer) { Text("编辑") }
        if (onDeletePreviewServer != null) TvxHeaderAction(onClick = onDeletePreviewServer) { Text("删除") }
        TvxHeaderAction(onClick = onExportLogs) { Text("导出日志") }
    }
}

/**
 * The caller's modifier goes on the add card, not on the panel, so a focus modifier passed in
 * lands on the button itself.
 */
@Composable
internal fun EmptyServerState(onAddServer: () -> Unit, modifier: Modifier = Modifier) {
    TvxPanel(modifier = Modifier.fillMaxWidth()) {
        Text("还没有服务器", style = MaterialTheme.typography.titleLarge)
        FocusCard(onClick = onAddServer, modifier = modifier, shape = RoundedCornerShape(14.dp)) {
            Text("添加服务器", style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** The servers by section; a card shows the icon, name, address, user and access badge. */
@Composable
internal fun ServerBrowserPane(
    sections: List<ServerListSection>,
    settings: AppSettings,
    selectedServerId: String?,
    serverIconCatalog: ServerIconCatalog,
    serverImageLoader: ImageLoader,
    initialFocusedServerId: String?,
    initialFocusedServerRequester: FocusRequester,
    onServerFocused: (String) -> Unit,
    onSelectServer: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Section headers are keyed "section-" plus the kind, and server rows by id. Lazy keys must be
    // unique across the whole list, so each server id may appear in only one section, and each
    // section kind only once.
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        sections.forEach { section ->
            item(key = "section-${section.kind}") {
                Column {
                    Text(section.title, style = MaterialTheme.typography.titleMedium)
                    Text(section.summary, style = MaterialTheme.typography.bodySmall)
                }
            }
            items(section.servers, key = { it.id }) { server ->
                val state = serverAccessState(server.id == settings.session?.serverId, sessionForServer(settings, server.id))
                val icon = ServerIconCatalogRepository.resolveIcon(server.iconKey, serverIconCatalog)
                // Null when baseUrl does not parse; host and port then reach serverHostLine as
                // null.
                val url = server.baseUrl.toHttpUrlOrNull()
                // Only the card matching initialFocusedServerId gets the requester. The selected
                // server gets surfaceVariant instead of surface, and only gaining focus reports
                // the id.
                FocusCard(
                    onClick = { onSelectServer(server.id) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .let { if (server.id == initialFocusedServerId) it.focusRequester(initialFocusedServerRequester) else it },
                    shape = RoundedCornerShape(14.dp),
                    containerColor = if (server.id == selectedServerId) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
                    onFocusStateChanged = { focused -> if (focused) onServerFocused(server.id) },
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                            // The icon is chosen in order: the catalog's image, then its emoji,
                            // then the first character of the display name, which is empty when
                            // the name is null.
                            when {
                                icon?.imageUrl != null -> AsyncImage(
                                    model = icon.imageUrl,
                                    contentDescription = icon.label,
                                    imageLoader = serverImageLoader,
                                    modifier = Modifier.size(44.dp),
                                )
                                icon?.emoji != null -> Text(icon.emoji, style = MaterialTheme.typography.headlineSmall)
                                else -> Text(serverDisplayName(server).orEmpty().take(1), style = MaterialTheme.typography.headlineSmall)
                            }
                        }
                        // weight(1f) lets the text take the width that is left, so the badge stays
                        // at the end; both lines are cut to one line with an ellipsis.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(serverDisplayName(server).orEmpty(), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                "${serverHostLine(server.baseUrl, url?.host, url?.port)} · ${serverUserLine(sessionForServer(settings, server.id))}",
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The access badge text comes from the state computed at the top of this
                        // row.
                        Text(serverBadgeText(state), style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}

@Composable
internal fun DeleteServerDialog(server: StoredServer, onDismiss: () -> Unit, onConfirmDelete: () -> Unit) {
    // A dismiss request and the cancel button both call onDismiss; only the confirm button
    // deletes. A null display name shows as an empty name.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除服务器") },
        text = { Text("确定删除「${serverDisplayName(server).orEmpty()}」及其登录信息？") },
        confirmButton = { TextButton(onClick = onConfirmDelete) { Text("删除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** A page with only a title and a message, such as a server that no longer exists. */
@Composable
internal fun TvxMessageScreen(title: String, body: String, modifier: Modifier = Modifier) {
    // A title-only header and a panel holding the message, stacked 12dp apart.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TvxPageHeader(title = title)
        TvxPanel(modifier = Modifier.fillMaxWidth()) {
            Text(body, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/*
 * Turns each incoming remote command into an action: the directional, center, back, volume and
 * mute commands go to the key dispatch helpers, while HOME, OPEN_SETTINGS and the open and play
 * commands navigate. The collector reads the latest settings at the start of every command, so a
 * session or server-list change between commands is picked up. The open and play commands first
 * resolve a server id and await the session callback, and stop if it returns false.
 * handleRemoteCommand wraps a settings snapshot in a new state and runs one command through a new
 * collector.
 */
package com.dorrilin.emby.ui

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.RemoteCommand
import com.dorrilin.emby.data.RemoteCommandType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * リモートコマンドを解釈し、キー送出（[dispatchRemoteKey] / [dispatchCenterKey]）や
 * ナビゲーションへ振り分けるコレクタ。OPEN_VIEW / OPEN_DETAILS / PLAY_ITEM / PLAY_ITEM_SOURCE は
 * 先に [ensureRemoteServerSession] でサーバのセッションを確保し、失敗したら何もしない。
 */
internal class RemoteCommandCollector(
    private val latestSettings: State<AppSettings>,
    private val activity: Activity?,
    private val dispatchView: View,
    private val backDispatcherOwner: OnBackPressedDispatcherOwner?,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val container: AppContainer,
    private val ensureRemoteServerSession: suspend (String?) -> Boolean,
) : FlowCollector<RemoteCommand> {
    override suspend fun emit(cmd: RemoteCommand) {
        // Read once, so every branch handling this command sees the same settings.
        val cur = latestSettings.value
        when (cmd.type) {
            RemoteCommandType.KEY_UP -> dispatchRemoteKey(activity, dispatchView, KeyEvent.KEYCODE_DPAD_UP)
            RemoteCommandType.KEY_DOWN -> dispatchRemoteKey(activity, dispatchView, KeyEvent.KEYCODE_DPAD_DOWN)
            RemoteCommandType.KEY_LEFT -> dispatchRemoteKey(activity, dispatchView, KeyEvent.KEYCODE_DPAD_LEFT)
            RemoteCommandType.KEY_RIGHT -> dispatchRemoteKey(activity, dispatchView, KeyEvent.KEYCODE_DPAD_RIGHT)
            RemoteCommandType.KEY_CENTER -> dispatchCenterKey(activity, dispatchView)
            RemoteCommandType.BACK -> {
                // The Boolean result of dispatchRemoteKey decides the fallback: if the key event
                // is not taken, the activity's back dispatcher is asked instead, and with no owner
                // nothing happens.
                if (!dispatchRemoteKey(activity, dispatchView, KeyEvent.KEYCODE_BACK)) {
                    backDispatcherOwner?.onBackPressedDispatcher?.onBackPressed()
                }
            }
            RemoteCommandType.HOME -> {
                // With a session, HOME goes to "home", and without one it goes to "servers".
                // Inclusive popUpTo on the same route removes an existing copy and everything
                // above it before the new one is pushed, so repeated HOME presses do not stack
                // copies.
                val r = if (cur.session != null) "home" else "servers"
                // Navigation exceptions are caught here, so one bad command does not end the flow
                // collection.
                runCatching { navController.navigate(r) { popUpTo(r) { inclusive = true } } }
            }
            RemoteCommandType.OPEN_SETTINGS -> {
                if (cur.session != null) runCatching {
                    navController.navigate("settings") { launchSingleTop = true }
                }
                // セッション無しなら無視する。
            }
            // serverId は arg3、無ければ登録済みサーバに一致する arg2 から解決する。
            RemoteCommandType.OPEN_VIEW -> {
                // Example: a blank arg3 and an arg2 of "s1", with a registered server whose id is
                // "s1", gives sid "s1". An arg2 of "x" that matches no server gives null, which is
                // still passed to the callback.
                val sid = cmd.arg3?.takeIf { it.isNotBlank() }
                    ?: cmd.arg2?.takeIf { aid -> cur.servers.any { it.id == aid } }
                // A false result ends this command before any navigation happens.
                if (!ensureRemoteServerSession(sid)) return
                // A missing or blank item id skips navigation, even though the session was already
                // ensured.
                cmd.arg?.takeIf { it.isNotBlank() }?.let { itemId ->
                    runCatching { navController.navigateToItems(itemId, null, true) }
                }
            }
            RemoteCommandType.OPEN_DETAILS -> {
                val sid = cmd.arg3?.takeIf { it.isNotBlank() }
                    ?: cmd.arg2?.takeIf { aid -> cur.servers.any { it.id == aid } }
                if (!ensureRemoteServerSession(sid)) return
                cmd.arg?.takeIf { it.isNotBlank() }?.let { itemId ->
                    runCatching { navController.navigate("details/$itemId") { launchSingleTop = true } }
                }
            }
            RemoteCommandType.PLAY_ITEM -> {
                val sid = cmd.arg3?.takeIf { it.isNotBlank() }
                    ?: cmd.arg2?.takeIf { aid -> cur.servers.any { it.id == aid } }
                if (!ensureRemoteServerSession(sid)) return
                if (!cmd.arg.isNullOrBlank()) {
                    // mediaSourceId は arg2（serverId と同じ値なら使わない）。無ければ空文字。
                    val msArg = cmd.arg2?.takeIf { s -> s.isNotBlank() && s != sid } ?: ""
                    runCatching {
                        // Playback always starts at zero ticks, and launchSingleTop avoids pushing
                        // a second player when that destination is already on top.
                        navController.navigate("player/${cmd.arg}?msid=$msArg&startTicks=0") { launchSingleTop = true }
                    }
                }
            }
            RemoteCommandType.PLAY_ITEM_SOURCE -> {
                // Unlike PLAY_ITEM, the server id comes only from arg3, so arg2 is always treated
                // as the media source id.
                val sid = cmd.arg3?.takeIf { it.isNotBlank() }
                if (!ensureRemoteServerSession(sid)) return
                if (!cmd.arg.isNullOrBlank()) {
                    val msArg = cmd.arg2?.takeIf { s -> s.isNotBlank() } ?: ""
                    runCatching {
                        navController.navigate("player/${cmd.arg}?msid=$msArg&startTicks=0") { launchSingleTop = true }
                    }
                }
            }
            // Volume and mute use the same key dispatch, but with no fallback when the event is
            // not handled.
            RemoteCommandType.VOLUME_UP -> dispatchRemoteKey(activity, dispatchView, KeyEvent.KEYCODE_VOLUME_UP)
            RemoteCommandType.VOLUME_DOWN -> dispatchRemoteKey(activity, dispatchView, KeyEvent.KEYCODE_VOLUME_DOWN)
            RemoteCommandType.MUTE -> dispatchRemoteKey(activity, dispatchView, KeyEvent.KEYCODE_MUTE)
            else -> {}
        }
    }
}

/** One remote command, as AppNav's collector hands it on: [RemoteCommandCollector] runs it. */
internal suspend fun handleRemoteCommand(
    command: RemoteCommand,
    settings: AppSettings,
    activity: Activity?,
    view: View,
    backDispatcherOwner: OnBackPressedDispatcherOwner?,
    scope: CoroutineScope,
    navController: NavHostController,
    container: AppContainer,
    ensureServerSession: suspend (String?) -> Boolean,
) = RemoteCommandCollector(
    mutableStateOf(settings), activity, view, backDispatcherOwner, scope, navController, container, ensureServerSession
).emit(command)

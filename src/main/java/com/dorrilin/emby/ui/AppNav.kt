/*
 * Hosts the app's screen navigation for a TV client, first waiting until settings with a non-blank
 * device id have loaded from preferences. After that it keeps three things in step with the
 * remote-control hub: it pushes each settings snapshot into the container, reports every route
 * change with a display label, and feeds each hub command to handleRemoteCommand together with the
 * latest settings. Remote commands take effect either by navigating or through the key helpers
 * here, which send synthetic key presses to the activity or the view tree. The pure AppSettings
 * functions below work out the new settings for activating a session, logging out and removing a
 * server.
 */
package com.dorrilin.emby.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.ui.components.TvxRouteTransitionOverlay
import com.dorrilin.emby.ui.tv.TvMotion
import com.dorrilin.emby.ui.tv.TvScaffold
import com.dorrilin.emby.ui.tv.LocalTvUiProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * navigateToItems writes the header title under this key on the back stack entry that is current
 * before it navigates.
 */
internal const val ITEMS_HEADER_TITLE_KEY = "items_header_title"
internal const val ITEMS_RESTORE_FOCUS_KEY = "restore_focus_item_id"
private const val HOME_RESTORE_FOCUS_KEY = "home_restore_focus"

/**
 * Builds the navigation graph and starts the long-running effects; nothing below the early return
 * runs until settings carry a device id.
 */
@Composable
fun AppNav(container: AppContainer) {
    val context = LocalContext.current
    val view = LocalView.current
    val tvProfile = LocalTvUiProfile.current
    val activity = context.findActivity()
    val backDispatcherOwner = context.findBackDispatcherOwner()
    val remoteScope = rememberCoroutineScope()
    var remotePortalInitDeferred by remember { mutableStateOf(false) }
    // The initial AppSettings has a blank deviceId, so the guard below shows an empty scaffold
    // until the stored settings arrive.
    val settings by container.prefs.settingsFlow.collectAsStateWithLifecycle(initialValue = AppSettings(""))
    // Effects that are not keyed on settings read this holder, so they always see the current
    // values rather than those captured at launch.
    val latestSettings = rememberUpdatedState(settings)

    // Returning here means no NavController is created and no effect is started before the
    // settings are real.
    if (settings.deviceId.isBlank()) {
        TvScaffold {
            // Settings not loaded yet
        }
        return
    }

    val navController = rememberNavController()
    val currentEntry by navController.currentBackStackEntryAsState()
    // If there is no back stack entry yet, this falls back to the start destination, so the hub is
    // never sent an empty route.
    val currentRoute = currentEntry?.destination?.route ?: "servers"

    // Runs after every successful recomposition, so the container's snapshot follows each settings
    // change.
    SideEffect {
        container.updateSettingsSnapshot(settings)
    }
    LaunchedEffect(currentRoute) {
        val targetRoute = currentRoute.ifBlank { "servers" }
        container.remoteControlHub.updateNavigation(targetRoute, routeLabelForRemote(targetRoute))
    }

    // Restarts whenever a remote-related setting, the active server or the number of servers
    // changes; a restart cancels the previous run, including a pending delay or sync.
    LaunchedEffect(
        settings.deviceId,
        settings.remoteControlEnabled,
        settings.remoteControlToken,
        settings.remoteControlPort,
        settings.session?.serverId,
        settings.servers.size
    ) {
        if (settings.deviceId.isBlank()) return@LaunchedEffect
        // A blank token is written through RemoteTokenSettingsUpdate before any sync; the token is
        // a key, so if a non-blank token gets stored, that change restarts this effect.
        if (settings.remoteControlToken.trim().isBlank()) {
            container.prefs.update(RemoteTokenSettingsUpdate)
            return@LaunchedEffect
        }
        // The first run is delayed once so startup is not slowed down.
        if (!remotePortalInitDeferred) {
            // The flag is remembered state but not a key, so setting it causes no restart, and
            // only the first run waits.
            remotePortalInitDeferred = true
            delay(1_200)
        }
        // The sync runs off the main thread and reads latestSettings, so it uses values written
        // after this run started.
        withContext(Dispatchers.IO) {
            AppNavSyncRemoteControl(container, latestSettings)
        }
    }

    // Keyed only on view, activity, back dispatcher owner and controller, so command collection
    // survives settings changes.
    LaunchedEffect(view, activity, backDispatcherOwner, navController) {
        // Keys go to the activity's decor view when there is one; otherwise they go to the root of
        // the composed view.
        val dispatchRoot = activity?.window?.decorView ?: view.rootView

        // Makes the given server the active one; returns false when it is unknown or a login is needed.
        suspend fun ensureRemoteServerSession(serverId: String?): Boolean {
            val current = latestSettings.value
            // A null or blank id means no switch is needed, and the result is true; " s1 " is
            // trimmed to "s1" before it is compared.
            val targetServerId = serverId?.trim()?.takeIf { it.isNotBlank() } ?: return true
            if (current.session?.serverId == targetServerId) return true
            if (current.servers.none { it.id == targetServerId }) return false
            val targetSession = current.sessionsByServer[targetServerId]
            // The server is known but has no stored session, so the login screen is opened
            // instead; single-top keeps repeated commands from stacking login screens, and false
            // tells the caller to stop.
            if (targetSession == null) {
                runCatching {
                    navController.navigate("login/$targetServerId") {
                        launchSingleTop = true
                    }
                }
                return false
            }
            // A failed preferences write is swallowed here, and the function still reports true.
            runCatching {
                container.prefs.update(ActivateSessionAction(targetSession))
            }
            return true
        }

        // Commands are handled one at a time; because this effect's scope is passed, work launched
        // for a command is cancelled when the keys change.
        container.remoteControlHub.commands.collect { command ->
            handleRemoteCommand(
                command = command,
                settings = latestSettings.value,
                activity = activity,
                view = dispatchRoot,
                backDispatcherOwner = backDispatcherOwner,
                scope = this,
                navController = navController,
                container = container,
                ensureServerSession = ::ensureRemoteServerSession
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Every route animation comes from TvMotion and follows the profile's reduced-motion flag.
        NavHost(
            navController = navController,
            startDestination = "servers",
            enterTransition = { TvMotion.routeEnter(tvProfile.reducedMotion) },
            exitTransition = { TvMotion.routeExit(tvProfile.reducedMotion) },
            popEnterTransition = { TvMotion.routePopEnter(tvProfile.reducedMotion) },
            popExitTransition = { TvMotion.routePopExit(tvProfile.reducedMotion) }
        ) {
            composable("servers") {
                serversRoute(
                    settings = settings,
                    navController = navController,
                    remoteScope = remoteScope,
                    container = container
                )
            }
            composable("servers/add") { addServerRoute(container = container, navController = navController) }
            // Path arguments are read as strings, so server and item ids are never parsed as
            // numbers.
            composable("servers/edit/{serverId}", arguments = listOf(androidx.navigation.navArgument("serverId") { type = androidx.navigation.NavType.StringType })) {
                editServerRoute(container = container, navController = navController)
            }
            composable("login/{serverId}", arguments = listOf(androidx.navigation.navArgument("serverId") { type = androidx.navigation.NavType.StringType })) {
                loginRoute(container = container, settings = settings, navController = navController)
            }
            composable("home") {
                homeRoute(
                    container = container,
                    settings = settings,
                    navController = navController,
                    remoteScope = remoteScope
                )
            }
            composable("search") {
                searchRoute(container = container, settings = settings, navController = navController)
            }
            composable("settings") {
                settingsRoute(container = container, settings = settings, navController = navController)
            }
            composable("views") {
                viewsRoute(
                    container = container,
                    settings = settings,
                    navController = navController,
                    remoteScope = remoteScope
                )
            }
            composable("items/{parentId}", arguments = listOf(androidx.navigation.navArgument("parentId") { type = androidx.navigation.NavType.StringType })) {
                itemsRoute(
                    container = container,
                    settings = settings,
                    navController = navController
                )
            }
            composable("details/{itemId}", arguments = listOf(androidx.navigation.navArgument("itemId") { type = androidx.navigation.NavType.StringType })) {
                detailsRoute(container = container, settings = settings, navController = navController)
            }
            // msid and startTicks are optional query parameters, while the item id is a required
            // path segment.
            composable(
                "player/{itemId}?msid={msid}&startTicks={startTicks}",
                arguments = listOf(
                    androidx.navigation.navArgument("itemId") { type = androidx.navigation.NavType.StringType },
                    androidx.navigation.navArgument("msid") { type = androidx.navigation.NavType.StringType },
                    androidx.navigation.navArgument("startTicks") { type = androidx.navigation.NavType.StringType }
                )
            ) {
                playerRoute(container = container, settings = settings, navController = navController)
            }
        }

        // The overlay is drawn above the NavHost and keyed on the entry id, so it reacts to each
        // new back stack entry and not only to route changes.
        TvxRouteTransitionOverlay(
            transitionKey = currentEntry?.id,
            label = routeLabelForRemote(currentRoute),
            reducedMotion = tvProfile.reducedMotion,
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * The title goes on the entry being left, not on the new items entry; null becomes "", and "
 * Movies " is stored as "Movies".
 */
internal fun NavHostController.navigateToItems(
    parentId: String,
    headerTitle: String? = null,
    singleTop: Boolean = false
) {
    currentBackStackEntry?.savedStateHandle?.set(ITEMS_HEADER_TITLE_KEY, headerTitle?.trim().orEmpty())
    navigate("items/$parentId") {
        launchSingleTop = singleTop
    }
}

/**
 * Focus is requested first so the keys have a target; the down and up events share one down time,
 * and true means either event was handled.
 */
internal fun dispatchRemoteKey(activity: Activity?, view: View, keyCode: Int): Boolean {
    view.runCatching { requestFocus() }
    val now = SystemClock.uptimeMillis()
    val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0)
    val up = KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0)
    val downHandled = dispatchSingleKey(activity, view, down)
    val upHandled = dispatchSingleKey(activity, view, up)
    return downHandled || upHandled
}

/**
 * Three targets are tried in turn and the first one to handle the event wins: the activity, then
 * the root view, then the view itself. A thrown exception counts as not handled.
 */
private fun dispatchSingleKey(activity: Activity?, view: View, event: KeyEvent): Boolean {
    if (
        activity?.runCatching { dispatchKeyEvent(event) }?.getOrDefault(false) == true
    ) {
        return true
    }
    if (
        (view.rootView ?: view).runCatching { dispatchKeyEvent(event) }.getOrDefault(false)
    ) {
        return true
    }
    return view.runCatching { dispatchKeyEvent(event) }.getOrDefault(false)
}

/**
 * Each keycode sends a full down/up pair, and later keycodes are tried only when the earlier ones
 * go unhandled.
 */
internal fun dispatchCenterKey(activity: Activity?, view: View): Boolean =
    dispatchRemoteKey(activity, view, KeyEvent.KEYCODE_DPAD_CENTER) ||
        dispatchRemoteKey(activity, view, KeyEvent.KEYCODE_ENTER) ||
        dispatchRemoteKey(activity, view, KeyEvent.KEYCODE_NUMPAD_ENTER)

/**
 * Order matters: "servers/add" and "servers/edit" must be tested before the bare "servers" prefix.
 * An unknown non-blank route is returned as it is.
 */
fun routeLabelForRemote(route: String): String =
    when {
        route.startsWith("servers/add") -> "添加服务器"
        route.startsWith("servers/edit") -> "编辑服务器"
        route.startsWith("login") -> "登录"
        route.startsWith("servers") -> "服务器"
        route.startsWith("home") -> "首页"
        route.startsWith("views") -> "媒体库"
        route.startsWith("items") -> "媒体项"
        route.startsWith("details") -> "详情"
        route.startsWith("player") -> "播放"
        route.startsWith("search") -> "搜索"
        route.startsWith("settings") -> "设置"
        else -> route.ifBlank { "未知页面" }
    }

/**
 * The same instance is returned only when the active session and the stored entry for that server
 * both match on user and token. Otherwise the session becomes active and the map entry for its
 * server is replaced, and other servers' entries are kept.
 */
fun activateSession(settings: AppSettings, session: StoredSession): AppSettings {
    val alreadyActive = settings.session?.let {
        it.serverId == session.serverId &&
            it.userId == session.userId &&
            it.accessToken == session.accessToken
    } == true
    val mappedSessionUnchanged = settings.sessionsByServer[session.serverId]?.let {
        it.userId == session.userId && it.accessToken == session.accessToken
    } == true
    if (alreadyActive && mappedSessionUnchanged) return settings
    return settings.copy(
        session = session,
        sessionsByServer = settings.sessionsByServer + (session.serverId to session)
    )
}

/**
 * With no active session the settings come back unchanged; otherwise only the active server's
 * stored session is dropped.
 */
fun clearActiveSession(settings: AppSettings): AppSettings {
    val serverId = settings.session?.serverId
    if (serverId == null) return settings
    return settings.copy(session = null, sessionsByServer = settings.sessionsByServer - serverId)
}

/**
 * Sort keys are removed by the "serverId|" prefix, so removing "s1" drops "s1|movies" but keeps
 * "s10|movies".
 */
fun removeServerFromSettings(settings: AppSettings, serverId: String): AppSettings =
    settings.copy(
        servers = settings.servers.filterNot { it.id == serverId },
        session = settings.session?.takeIf { it.serverId != serverId },
        sessionsByServer = settings.sessionsByServer - serverId,
        carouselDisabledViewsByServer = settings.carouselDisabledViewsByServer - serverId,
        librarySortByKey = settings.librarySortByKey.filterKeys { !it.startsWith("$serverId|") }
    )

/**
 * The search walks the baseContext chain and returns null if no wrapper in it is an Activity.
 */
private fun Context.findActivity(): Activity? {
    var cursor = this
    while (cursor is ContextWrapper) {
        if (cursor is Activity) return cursor
        cursor = cursor.baseContext
    }
    return null
}

/**
 * Unlike findActivity, this also checks the last context in the chain, which is not a
 * ContextWrapper.
 */
private fun Context.findBackDispatcherOwner(): OnBackPressedDispatcherOwner? {
    var cursor = this
    while (cursor is ContextWrapper) {
        if (cursor is OnBackPressedDispatcherOwner) return cursor
        cursor = cursor.baseContext
    }
    return cursor as? OnBackPressedDispatcherOwner
}

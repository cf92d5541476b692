package com.dorrilin.emby.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.ui.screens.ItemsScreen
import com.dorrilin.emby.ui.screens.ViewsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The NavHost provides each destination's own back stack entry as the lifecycle owner, so a
// route reads its arguments and saved state from the entry it is drawn for, even while another
// entry is on top during a transition.
@Composable
private fun currentRouteEntry(): NavBackStackEntry = LocalLifecycleOwner.current as NavBackStackEntry

@Composable
internal fun viewsRoute(
    container: AppContainer,
    settings: AppSettings,
    navController: NavHostController,
    remoteScope: CoroutineScope
) {
    ViewsScreen(
        container = container,
        settings = settings,
        onOpenView = { viewId, title -> navController.navigateToItems(viewId, title) },
        onLogout = {
            remoteScope.launch {
                // The session is cleared before leaving, so the servers list shows no active login.
                container.prefs.update(::clearActiveSession)
                navController.navigate("servers") {
                    popUpTo("servers") { inclusive = true }
                }
            }
        }
    )
}

@Composable
internal fun itemsRoute(
    container: AppContainer,
    settings: AppSettings,
    navController: NavHostController
) {
    val entry = currentRouteEntry()
    val parentId = entry.arguments?.getString("parentId").orEmpty()
    // navigateToItems wrote the title on the entry that opened this one.
    val headerTitle = remember(entry.id) {
        navController.previousBackStackEntry?.savedStateHandle?.get<String>(ITEMS_HEADER_TITLE_KEY)
    }
    val restoreFocusItemId = entry.savedStateHandle.get<String>(ITEMS_RESTORE_FOCUS_KEY)
    ItemsScreen(
        container = container,
        settings = settings,
        parentId = parentId,
        initialHeaderTitle = headerTitle,
        restoreFocusItemId = restoreFocusItemId,
        onRestoreFocusConsumed = { entry.savedStateHandle.remove<String>(ITEMS_RESTORE_FOCUS_KEY) },
        onOpenDetails = { itemId ->
            // Kept on this entry, so focus returns to the item when Details is left.
            entry.savedStateHandle[ITEMS_RESTORE_FOCUS_KEY] = itemId
            navController.navigate("details/$itemId")
        },
        onOpenFolder = { folderId, title ->
            entry.savedStateHandle[ITEMS_RESTORE_FOCUS_KEY] = folderId
            navController.navigateToItems(folderId, title)
        },
        onBack = { navController.popBackStack() }
    )
}

@Composable
internal fun AnimatedContentScope.searchRoute(
    container: AppContainer,
    settings: AppSettings,
    navController: NavHostController
) {
    val entry = currentRouteEntry()
    val latestSettings = rememberUpdatedState(settings)
    val route = remember(container, navController) {
        AppNavSearchRoute(container, latestSettings, navController)
    }
    route(this, entry)
}

package com.dorrilin.emby.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.ui.screens.PlayerScreen

// player/{itemId}?msid={msid}&startTicks={startTicks}: plays the item, from startTicks when given,
// with the media source msid when given; leaving the player pops it off the back stack.
@Composable
internal fun playerRoute(container: AppContainer, settings: AppSettings, navController: NavHostController) {
    // Inside a NavHost destination the view-model store owner is that destination's back-stack entry.
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry ?: navController.currentBackStackEntry
    val args = entry?.arguments
    val itemId = args?.getString("itemId").orEmpty()
    val msid = args?.getString("msid")?.takeIf { it.isNotBlank() }
    val startTicks = args?.getString("startTicks")?.toLongOrNull() ?: 0L
    PlayerScreen(
        container = container,
        settings = settings,
        itemId = itemId,
        initialMediaSourceId = msid,
        initialStartTicks = startTicks,
        onExit = { navController.popBackStack() },
    )
}

package com.dorrilin.emby.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.ui.screens.DetailsScreen

/**
 * Destination details/{itemId}: the details screen, playing through the player route, opening other
 * items' details and popping on back.
 */
@Composable
internal fun detailsRoute(container: AppContainer, settings: AppSettings, navController: NavHostController) {
    // Inside a NavHost destination the view-model store owner is that destination's back-stack entry.
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry ?: navController.currentBackStackEntry
    val itemId = entry?.arguments?.getString("itemId").orEmpty()
    DetailsScreen(
        container = container,
        settings = settings,
        itemId = itemId,
        onPlay = { id, msid, startTicks -> navController.navigate("player/$id?msid=$msid&startTicks=$startTicks") },
        onOpenDetails = AppNavSearchOpenDetails(navController),
        onBack = AppNavSearchBack(navController),
    )
}
